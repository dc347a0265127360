// Stand-in for the platform change-management exception: an unchecked exception carrying an error code and its message.
package com.e2e.stingray.core.data.model.changemanagement;

public class ChangeManagementServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ChangeManagementError error;

    public ChangeManagementServiceException(ChangeManagementError error, Object... args) {
        super(error.buildMessage(args));
        this.error = error;
    }

    public ChangeManagementError getError() {
        return error;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
