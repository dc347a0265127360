// Stand-in for the platform per-device result of a change request: device, status and error.
package com.e2e.stingray.core.data.model.changemanagement;

import java.io.Serializable;

public class ChangeResultDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        UPDATED, FAILED, DID_NOT_RUN
    }

    private String deviceId;
    private String serialNumber;
    private Status status;
    private ChangeRequestError error;

    public ChangeResultDetail() {
    }

    public ChangeResultDetail(String deviceId, String serialNumber) {
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ChangeRequestError getError() {
        return error;
    }

    public void setError(ChangeRequestError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "ChangeResultDetail[deviceId=" + deviceId + ", serialNumber=" + serialNumber + ", status=" + status
                + (error == null ? "" : ", error=" + error) + "]";
    }
}
