/*
 * Pairs a device id with one platform ConfigChange; both start null and nothing here checks them.
 * toString prints both in brackets using the change's own toString, so a new request prints
 * DlinkConfigurationRequest[null, null].
 */
package com.e2e.pulsenet.common.model.dlink;

import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import java.io.Serializable;

/**
 * A request to change one configuration item of one radio, named by its serial number.
 */
public class DlinkConfigurationRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The serial number of the radio. */
    private String deviceId;
    private ConfigChange configChange;

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public ConfigChange getConfigChange() { return configChange; }
    public void setConfigChange(ConfigChange configChange) { this.configChange = configChange; }

    @Override
    public String toString() {
        return "DlinkConfigurationRequest[" + deviceId + ", " + configChange + "]";
    }
}
