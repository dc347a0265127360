// Stand-in for the platform alert: raised by a rule on an object (device), cleared later by an update carrying its id.
package com.e2e.stingray.core.data.model.alert;

import com.e2e.stingray.core.data.model.data.Timestamp;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class Alert implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String rule;
    private String objectId;
    private AlertSeverity severity;
    private Timestamp timestamp;
    private String message;
    private boolean cleared;
    private Timestamp clearedTime;

    public Alert() {
    }

    public Alert(String rule, String objectId) {
        this.rule = rule;
        this.objectId = objectId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(AlertSeverity severity) {
        this.severity = severity;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    public Timestamp getClearedTime() {
        return clearedTime;
    }

    public void setClearedTime(Timestamp clearedTime) {
        this.clearedTime = clearedTime;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("id", id).add("rule", rule).add("objectId", objectId)
                .add("severity", severity).add("timestamp", timestamp).add("message", message).add("cleared", cleared)
                .add("clearedTime", clearedTime).toString();
    }
}
