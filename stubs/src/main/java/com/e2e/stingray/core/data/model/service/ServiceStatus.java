// Stand-in for the platform service status reported by a service instance.
package com.e2e.stingray.core.data.model.service;

public enum ServiceStatus {
    RUNNING, NOT_RUNNING
}
