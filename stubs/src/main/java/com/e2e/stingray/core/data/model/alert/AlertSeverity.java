// Stand-in for the platform alert severity (the constant the service raises).
package com.e2e.stingray.core.data.model.alert;

public enum AlertSeverity {
    WARNING
}
