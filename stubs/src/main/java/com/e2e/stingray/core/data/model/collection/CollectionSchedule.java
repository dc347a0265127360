// Stand-in for the platform collection schedule of a device: configuration schedule, performance interval, continuous flag.
package com.e2e.stingray.core.data.model.collection;

import com.e2e.stingray.core.data.model.schedule.Schedule;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class CollectionSchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    private Schedule configSchedule;
    private Integer performanceInterval;
    private Boolean continuous;

    public CollectionSchedule() {
    }

    public Schedule getConfigSchedule() {
        return configSchedule;
    }

    public void setConfigSchedule(Schedule configSchedule) {
        this.configSchedule = configSchedule;
    }

    public Integer getPerformanceInterval() {
        return performanceInterval;
    }

    public void setPerformanceInterval(Integer performanceInterval) {
        this.performanceInterval = performanceInterval;
    }

    @JsonProperty("continuous")
    public Boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(Boolean continuous) {
        this.continuous = continuous;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CollectionSchedule)) {
            return false;
        }
        CollectionSchedule other = (CollectionSchedule) obj;
        return Objects.equals(configSchedule, other.configSchedule)
                && Objects.equals(performanceInterval, other.performanceInterval)
                && Objects.equals(continuous, other.continuous);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configSchedule, performanceInterval, continuous);
    }

    @Override
    public String toString() {
        return "CollectionSchedule[configSchedule=" + configSchedule + ", performanceInterval=" + performanceInterval
                + ", continuous=" + continuous + "]";
    }
}
