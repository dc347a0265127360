// Stand-in for the platform request that cancels the running discovery with the given request id.
package com.e2e.stingray.core.data.model.discovery;

import java.io.Serializable;

public class CancelDiscoveryRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String requestId;

    public CancelDiscoveryRequest() {
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "CancelDiscoveryRequest[requestId=" + requestId + "]";
    }
}
