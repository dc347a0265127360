/*
 * IP change whose register value combines the target device's own IP address with the subnet mask
 * and gateway taken from the change value, so one change gives a different value for each device.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

public class DlinkIpConfigChange extends DlinkConfigChange {

    private final String subnetMask;
    private final String gateway;
    
    public DlinkIpConfigChange(ConfigChange configChange) {
        super(configChange);
        // Expects "mask,gateway"; a value without a comma throws ArrayIndexOutOfBoundsException.
        // The base constructor stores null, because parse has no case for IP_INFO.
        String[] ipInfo = configChange.getValue().split(",");
        this.subnetMask = ipInfo[0];
        this.gateway = ipInfo[1];
    }

    @Override
    public RegisterValue getRegisterValue(Device device) {
        // The IP is read from the device when the value is requested, not when the change is
        // built.
        String ip = device.getDataAsString(CoreDeviceData.IP_ADDRESS);
        return ConfigurationValueParser.registerValue(2339, ip, subnetMask, gateway);
    }

}
