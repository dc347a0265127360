// Stand-in for the platform change-request job: loads a request by name, runs one RunChangeRequest per target device (or what a subclass submits) and records every result.
package com.e2e.stingray.core.data.model.changemanagement;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.changemanagement.ChangeRequestService;
import com.e2e.stingray.core.service.device.DeviceService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Dependent
public class ChangeRequestJob {
    private static final Logger logger = LoggerFactory.getLogger(ChangeRequestJob.class);
    /** Runs of one job that execute at the same time. */
    private static final int THREADS = 4;

    @Inject
    private ChangeRequestService changeRequestService;
    @Inject
    private DeviceService deviceService;

    protected ChangeRequest changeRequest;
    protected ChangeTemplate changeTemplate;
    protected String runId;
    protected Map<String, Device> devices;
    protected CompletionService<ChangeResultDetail> completionService;
    protected int numRequests;

    private String requestName;
    private Instance<? extends RunChangeRequest> runChangeRequestInstance;

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public void setRunChangeRequestInstance(Instance<? extends RunChangeRequest> runChangeRequestInstance) {
        this.runChangeRequestInstance = runChangeRequestInstance;
    }

    /** Runs the whole request on the caller's thread and returns once every submitted run has reported. */
    public void execute() {
        changeRequest = changeRequestService.retrieveChangeRequest(requestName);
        if (changeRequest == null) {
            logger.warn("change request {} not found", requestName);
            return;
        }
        changeTemplate = changeRequest.getChangeTemplate();
        runId = UUID.randomUUID().toString();
        devices = new LinkedHashMap<>();
        List<String> deviceIds = new ArrayList<>();
        for (String id : changeRequest.getDeviceIds()) {
            Device device = deviceService.retrieveDevice(id);
            if (device == null) {
                ChangeResultDetail detail = new ChangeResultDetail(id, null);
                detail.setStatus(ChangeResultDetail.Status.FAILED);
                detail.setError(new ChangeRequestError(ChangeManagementError.DEVICE_NOT_FOUND,
                        ChangeManagementError.DEVICE_NOT_FOUND.buildMessage(id)));
                processResultDetail(detail);
            } else if (devices.put(id, device) == null) {
                deviceIds.add(id);
            }
        }
        logger.info("BEGIN change request {} ({}) for {} [{}]", requestName, changeRequest.getType(), deviceIds, runId);
        ExecutorService executor = Executors.newFixedThreadPool(THREADS,
                new ThreadFactoryBuilder().setNameFormat("change-request-%d").setDaemon(true).build());
        completionService = new ExecutorCompletionService<>(executor);
        numRequests = 0;
        try {
            try {
                submitChangeRequests(deviceIds);
            } catch (RuntimeException e) {
                // The runs already submitted still complete and report.
                logger.error("change request {} stopped submitting after {} runs [{}]", requestName, numRequests, runId, e);
            }
            for (int i = 0; i < numRequests; i++) {
                ChangeResultDetail detail = null;
                try {
                    detail = completionService.take().get();
                } catch (ExecutionException e) {
                    logger.error("change request run failed [{}]", runId, e.getCause());
                }
                processResultDetail(detail);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("change request {} interrupted [{}]", requestName, runId);
        } finally {
            executor.shutdownNow();
        }
        logger.info("END change request {} [{}]", requestName, runId);
    }

    /** Submits one run per device, from the instance given by setRunChangeRequestInstance. */
    protected void submitChangeRequests(List<String> deviceIds) {
        if (runChangeRequestInstance == null) {
            throw new IllegalStateException("no RunChangeRequest instance for change request " + requestName);
        }
        for (String id : deviceIds) {
            RunChangeRequest request = runChangeRequestInstance.get();
            request.setDevice(devices.get(id));
            request.setChangeRequest(changeRequest);
            request.setChangeTemplate(changeTemplate);
            request.setRunId(runId);
            completionService.submit(request);
            numRequests++;
        }
    }

    /** Records one device's result; null (a run without a result) is skipped. Called from several threads. */
    public void processResultDetail(ChangeResultDetail detail) {
        if (detail == null) {
            return;
        }
        logger.info("change request {} [{}]: {}", requestName, runId, detail);
        synchronized (this) {
            changeRequestService.recordResult(requestName, detail);
        }
    }
}
