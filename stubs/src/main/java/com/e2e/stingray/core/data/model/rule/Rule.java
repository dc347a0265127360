// Stand-in for the platform alert rule: alerts raised under its name are handled only while it is enabled and not blacked out.
package com.e2e.stingray.core.data.model.rule;

import java.io.Serializable;

public class Rule implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean enabled = true;
    private boolean blackedOut;

    public Rule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isBlackedOut() {
        return blackedOut;
    }

    public void setBlackedOut(boolean blackedOut) {
        this.blackedOut = blackedOut;
    }

    @Override
    public String toString() {
        return "Rule[name=" + name + ", enabled=" + enabled + ", blackedOut=" + blackedOut + "]";
    }
}
