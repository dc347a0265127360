// Stand-in for the platform change request: a named change of one type applied to the listed devices until its stop time.
package com.e2e.stingray.core.data.model.changemanagement;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class", defaultImpl = ChangeRequest.class)
public class ChangeRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private ChangeType type;
    private LocalDateTime stopTime;
    private List<String> deviceIds = new ArrayList<>();
    private ChangeTemplate changeTemplate;

    public ChangeRequest() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ChangeType getType() {
        return type;
    }

    public void setType(ChangeType type) {
        this.type = type;
    }

    /** Devices not reached by this time are not changed. ISO text in JSON. */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime getStopTime() {
        return stopTime;
    }

    public void setStopTime(LocalDateTime stopTime) {
        this.stopTime = stopTime;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds == null ? new ArrayList<>() : deviceIds;
    }

    public ChangeTemplate getChangeTemplate() {
        return changeTemplate;
    }

    public void setChangeTemplate(ChangeTemplate changeTemplate) {
        this.changeTemplate = changeTemplate;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + name + ", type=" + type + ", stopTime=" + stopTime + ", deviceIds="
                + deviceIds + ", changeTemplate=" + changeTemplate + "]";
    }
}
