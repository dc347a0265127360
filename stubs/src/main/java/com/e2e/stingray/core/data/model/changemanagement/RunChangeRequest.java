// Stand-in for the platform per-device change run: builds the device's result, runs processRequest() and records a failure.
package com.e2e.stingray.core.data.model.changemanagement;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunChangeRequest implements Callable<ChangeResultDetail> {
    private static final Logger logger = LoggerFactory.getLogger(RunChangeRequest.class);

    protected ChangeResultDetail changeResult;
    protected ChangeTemplate changeTemplate;
    protected String runId;
    private ChangeRequest changeRequest;
    private Device device;

    @Override
    public ChangeResultDetail call() {
        String deviceId = device == null ? null : device.getId();
        changeResult = new ChangeResultDetail(deviceId,
                device == null ? null : device.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
        try {
            processRequest();
        } catch (Exception e) {
            logger.error("change request failed for device {} [{}]", deviceId, runId, e);
            ChangeManagementServiceException cmse = getWrappedException(e);
            changeResult.setStatus(ChangeResultDetail.Status.FAILED);
            changeResult.setError(new ChangeRequestError(cmse.getError(), cmse.getErrorMessage()));
        }
        return changeResult;
    }

    /** Applies the change to the device; changeResult exists while it runs. */
    public abstract void processRequest();

    protected abstract ChangeManagementServiceException getWrappedException(Exception e);

    public ChangeRequest getChangeRequest() {
        return changeRequest;
    }

    public void setChangeRequest(ChangeRequest changeRequest) {
        this.changeRequest = changeRequest;
    }

    public ChangeTemplate getChangeTemplate() {
        return changeTemplate;
    }

    public void setChangeTemplate(ChangeTemplate changeTemplate) {
        this.changeTemplate = changeTemplate;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
