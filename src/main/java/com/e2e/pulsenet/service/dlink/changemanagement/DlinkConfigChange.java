/*
 * Holds one configuration change already resolved into a RegisterValue at construction, so an
 * unknown item or a malformed value throws when the change is built, before anything is sent.
 * Subclasses override getRegisterValue when the value depends on the target device.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.common.model.dlink.DlinkConfigurationItem;
import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.device.Device;

public class DlinkConfigChange {

    private final RegisterValue registerValue;

    public DlinkConfigChange(ConfigChange configChange) {
        DlinkConfigurationItem configurationItem = parseConfigurationItem(configChange.getData());
        this.registerValue = ConfigurationValueParser.parse(configurationItem, configChange.getValue());
    }

    /**
     * Matches the exact, case-sensitive constant name. A null name makes valueOf throw
     * NullPointerException, which is not caught here.
     */
    public static DlinkConfigurationItem parseConfigurationItem(String configurationItem) {
        try {
            return DlinkConfigurationItem.valueOf(configurationItem);
        } catch (IllegalArgumentException e) {
            throw new DlinkConfigurationException("Unsupported Configuration Item: " + configurationItem);
        }
    }
    
    /**
     * Returns the value computed in the constructor, the same for every device; it is null for
     * items that parse does not handle.
     */
    public RegisterValue getRegisterValue(Device device) {
        return registerValue;
    }
}
