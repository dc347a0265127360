// Stand-in for the platform schedule: a name and its cron triggers; equal when name and triggers are equal.
package com.e2e.stingray.core.data.model.schedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Schedule implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private List<Trigger> triggers = new ArrayList<>();

    public Schedule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<Trigger> triggers) {
        this.triggers = triggers == null ? new ArrayList<>() : triggers;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Schedule)) {
            return false;
        }
        Schedule other = (Schedule) obj;
        return Objects.equals(name, other.name) && Objects.equals(triggers, other.triggers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, triggers);
    }

    @Override
    public String toString() {
        return "Schedule[name=" + name + ", triggers=" + triggers + "]";
    }
}
