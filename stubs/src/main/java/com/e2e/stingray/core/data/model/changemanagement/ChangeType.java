// Stand-in for the platform change-request type.
package com.e2e.stingray.core.data.model.changemanagement;

public enum ChangeType {
    CONFIGURATION_CHANGE, RESTART_ACTIVE, PASSPHRASE_CHANGE, FIRMWARE_CHANGE
}
