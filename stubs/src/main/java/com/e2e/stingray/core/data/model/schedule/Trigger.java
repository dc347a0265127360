// Stand-in for the platform schedule trigger: one cron expression; equal when the expressions are equal.
package com.e2e.stingray.core.data.model.schedule;

import java.io.Serializable;
import java.util.Objects;

public class Trigger implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cronExpr;

    public Trigger() {
    }

    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Trigger && Objects.equals(cronExpr, ((Trigger) obj).cronExpr);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(cronExpr);
    }

    @Override
    public String toString() {
        return "Trigger[" + cronExpr + "]";
    }
}
