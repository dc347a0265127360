/*
 * Contract for D-Link changes. updateDevice runs a per-device change request, the two changeConfig
 * forms apply configuration changes to devices behind a master, and getMaster finds the current
 * master of a device's network.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.common.model.dlink.DlinkConfigurationRequest;
import com.e2e.stingray.core.data.model.changemanagement.ChangeType;
import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

public interface DlinkConfigurationService {

    void updateDevice(RunChangeRequest changeRequest);

    void changeConfig(RunChangeRequest changeRequest, ChangeType changeType, Device master, 
            List<Device> devices, List<ConfigChange> configChanges);

    /**
     * The single-request form has no run context and finds the device and its master by itself.
     */
    void changeConfig(DlinkConfigurationRequest request);

    Device getMaster(Device device);

}
