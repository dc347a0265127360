/*
 * Applies a template's configuration changes to every device behind one master in a single call to
 * DlinkConfigurationServiceImpl.changeConfig. DlinkConfigChangeJob must set the job, master and
 * devices, along with the inherited request, template and run id, before submitting the task; call
 * reads them unchecked. On any exception it sends a FAILED detail for each device in the group
 * straight to the job.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.service.dlink.service.ServiceExceptionHandler;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeRequestError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunDlinkConfigChange extends RunChangeRequest {

    private static final Logger logger = LoggerFactory.getLogger(RunDlinkConfigChange.class);

    @Inject
    private DlinkConfigurationServiceImpl dlinkConfigurationServiceImpl;

    /**
     * Receives the failure details for this group's devices.
     */
    private DlinkConfigChangeJob job;

    private Device master;
    /**
     * Holds the job's grouping list itself, not a copy.
     */
    private List<Device> devices;

    @Override
    public ChangeResultDetail call() {
        try {
            // Passes this task as the run request, so the controller gets the run context along
            // with the changes.
            dlinkConfigurationServiceImpl.changeConfig(this, getChangeRequest().getType(), master,
                    devices, changeTemplate.getConfigChanges());
        } catch (Exception e) {
            logger.error("change request failed for master {} [{}]", master.getId(), runId, e);
            // A run that failed before its devices were handled reports the failure for each of them.
            ChangeManagementServiceException cmse = getWrappedException(e);
            for (Device device : devices) {
                ChangeResultDetail result = new ChangeResultDetail(device.getId(), device.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
                result.setStatus(ChangeResultDetail.Status.FAILED);
                result.setError(new ChangeRequestError(cmse.getError(), cmse.getErrorMessage()));
                job.processResultDetail(result);
            }
        }
        // Always null, and the job drops null details: per-device results reach the job directly.
        return null;
    }

    @Override
    public void processRequest() {

    }

    @Override
    protected ChangeManagementServiceException getWrappedException(Exception e) {
        // Uses the same wrapping as RunDlinkChangeRequest, with RUN_ERROR as the error.
        return ServiceExceptionHandler.getWrappedException(e, ChangeManagementError.RUN_ERROR);
    }

    public DlinkConfigChangeJob getJob() {
        return job;
    }

    public void setJob(DlinkConfigChangeJob job) {
        this.job = job;
    }

    public Device getMaster() {
        return master;
    }

    public void setMaster(Device master) {
        this.master = master;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

}
