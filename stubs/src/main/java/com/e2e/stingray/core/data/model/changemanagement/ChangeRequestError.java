// Stand-in for the platform error record of a change result: error code and message.
package com.e2e.stingray.core.data.model.changemanagement;

import java.io.Serializable;

public class ChangeRequestError implements Serializable {
    private static final long serialVersionUID = 1L;

    private ChangeManagementError error;
    private String message;

    public ChangeRequestError() {
    }

    public ChangeRequestError(ChangeManagementError error, String message) {
        this.error = error;
        this.message = message;
    }

    public ChangeManagementError getError() {
        return error;
    }

    public void setError(ChangeManagementError error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return error + ": " + message;
    }
}
