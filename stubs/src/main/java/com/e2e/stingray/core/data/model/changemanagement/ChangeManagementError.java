// Stand-in for the platform change-management error codes, each with a readable message.
package com.e2e.stingray.core.data.model.changemanagement;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum ChangeManagementError {
    AP_NOT_FOUND("No access point found for the device"),
    DEVICE_IN_MAINTENANCE("The device is in maintenance"),
    DEVICE_NOT_FOUND("Device not found"),
    INIT_ERROR("The change could not be initialized"),
    FIRMWARE_SERVER_ERROR("Firmware server not found"),
    REPROGRAM_ERROR("The device refused the reprogramming request"),
    REPROGRAM_RPC_ERROR("The reprogramming request could not be sent"),
    UNKNOWN_HOST("Unknown host"),
    RUN_ERROR("The change failed"),
    VALUE_NOT_CHANGED("The value was not changed");

    private final String message;

    ChangeManagementError(String message) {
        this.message = message;
    }

    /** The message of this error, followed by the arguments (if any) as details. */
    public String buildMessage(Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        return message + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
