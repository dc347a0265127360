/*
 * Groups the target devices by the current master of their network and submits one
 * RunDlinkConfigChange per master to the inherited completion service. A device whose master
 * lookup throws or returns null gets a FAILED result at once and is never submitted. Each task
 * receives the job itself, so it can send per-device failures back through processResultDetail,
 * which ignores null details.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeRequestError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeRequestJob;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@DlinkJob
public class DlinkConfigChangeJob extends ChangeRequestJob {

    @Inject
    private DlinkConfigurationService dlinkConfigurationService;
    @Inject
    private Instance<RunDlinkConfigChange> runDlinkConfigChangeInstance;


    /**
     * numRequests counts tasks, one per distinct master rather than one per device. For example,
     * ids a and b under master M and id c under N give two submitted tasks.
     */
    protected void submitChangeRequests(List<String> deviceIds) {
        // submit all of the work to the completion service
        Map<Device, List<Device>> networks = new HashMap<>();
        for (String id : deviceIds) {
            Device device = devices.get(id);
            // getMaster throws when the network state is missing or blacked out. That fails only
            // this device, with the error thrown.
            Device master;
            try {
                master = dlinkConfigurationService.getMaster(device);
            } catch (ChangeManagementServiceException e) {
                ChangeResultDetail result = buildChangeResult(device);
                result.setStatus(ChangeResultDetail.Status.FAILED);
                result.setError(new ChangeRequestError(e.getError(), e.getErrorMessage()));
                super.processResultDetail(result);
                continue;
            }
            // The connection state exists but names no current master, so the device fails with
            // AP_NOT_FOUND.
            if (master == null) {
                ChangeResultDetail result = buildChangeResult(device);
                result.setStatus(ChangeResultDetail.Status.FAILED);
                result.setError(new ChangeRequestError(ChangeManagementError.AP_NOT_FOUND,
                        ChangeManagementError.AP_NOT_FOUND.buildMessage()));
                super.processResultDetail(result);
            } else {
                // Grouping relies on Device equals and hashCode, so devices with an equal master
                // share one list, in input order.
                networks.computeIfAbsent(master, v -> new ArrayList<>()).add(device);
            }
        }
        
        for (Device master : networks.keySet()) {
            // Every task gets the job's change request, template and run id, because
            // RunDlinkConfigChange reads them in call.
            RunDlinkConfigChange request = runDlinkConfigChangeInstance.get();
            request.setChangeRequest(changeRequest);
            request.setChangeTemplate(changeTemplate);
            request.setRunId(runId);
            request.setJob(this);
            request.setMaster(master);
            request.setDevices(networks.get(master));
            completionService.submit(request);
            numRequests++;
        }
    }

    /**
     * Null details are skipped before the base handling; RunDlinkConfigChange.call always yields
     * null.
     */
    @Override
    public void processResultDetail(ChangeResultDetail detail) {
        if (detail != null) {
            super.processResultDetail(detail);
        }
    }
    
    /**
     * Keys the detail by device id and serial number, the same way RunDlinkConfigChange does.
     */
    private ChangeResultDetail buildChangeResult(Device device) {
        return new ChangeResultDetail(device.getId(), device.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
    }
}
