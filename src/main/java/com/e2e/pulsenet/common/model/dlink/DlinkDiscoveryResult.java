/*
 * Collects a discovery's progress and findings. The scalar fields are plain, unsynchronized
 * values, while the four lists are synchronized wrappers created once and never replaced, since no
 * setters exist for them. Getters return the wrappers themselves, so single calls such as add are
 * atomic, but iterating a list needs a synchronized block on that list. toString holds the devices
 * lock, which keeps devices.size() steady while the string is built; each other list prints under
 * its own lock, so the string is not one snapshot of all four.
 */
package com.e2e.pulsenet.common.model.dlink;

import com.e2e.stingray.core.data.model.device.Device;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The (interim or final) result of a discovery request: progress, the devices found and the ids of the
 * masters and remotes that were ineligible or had problems. The device list is synchronized, since the
 * continuous collection adds to a result that is being submitted.
 */
public class DlinkDiscoveryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String requestId;
    /**
     * Kept apart from dlinkProgress, so a reader sees two percentages, not one combined figure.
     */
    private double icmpProgress;
    private double dlinkProgress;
    /**
     * Set by callers, not derived from devices.size(), so the two can differ.
     */
    private int eligibleDeviceCount;
    private boolean cancelled;
    private boolean complete;
    /**
     * Dates are mutable and stored by reference, so changing a passed Date changes this result.
     */
    private Date startTime;
    private Date endTime;
    private List<Device> devices = Collections.synchronizedList(new ArrayList<>());
    private List<String> ineligibleAPs = Collections.synchronizedList(new ArrayList<>());
    private List<String> problemAPs = Collections.synchronizedList(new ArrayList<>());
    private List<String> problemRemotes = Collections.synchronizedList(new ArrayList<>());

    /**
     * Leaves requestId null until setRequestId is called.
     */
    public DlinkDiscoveryResult() {
    }

    public DlinkDiscoveryResult(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    /** Percent, 0-100. */
    public double getIcmpProgress() { return icmpProgress; }
    public void setIcmpProgress(double icmpProgress) { this.icmpProgress = icmpProgress; }
    /** Percent, 0-100. */
    public double getDlinkProgress() { return dlinkProgress; }
    public void setDlinkProgress(double dlinkProgress) { this.dlinkProgress = dlinkProgress; }
    public int getEligibleDeviceCount() { return eligibleDeviceCount; }
    public void setEligibleDeviceCount(int eligibleDeviceCount) { this.eligibleDeviceCount = eligibleDeviceCount; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public boolean isComplete() { return complete; }
    public void setComplete(boolean complete) { this.complete = complete; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public List<Device> getDevices() { return devices; }
    public List<String> getIneligibleAPs() { return ineligibleAPs; }
    public List<String> getProblemAPs() { return problemAPs; }
    public List<String> getProblemRemotes() { return problemRemotes; }

    @Override
    public String toString() {
        // Additions through the devices wrapper lock the same object, so none lands while this
        // block runs.
        synchronized (devices) {
            return "DlinkDiscoveryResult[" + requestId + ", icmp=" + icmpProgress + "%, dlink=" + dlinkProgress
                    + "%, eligible=" + eligibleDeviceCount + ", complete=" + complete + ", cancelled=" + cancelled
                    + ", devices=" + devices.size() + ", ineligibleAPs=" + ineligibleAPs + ", problemAPs="
                    + problemAPs + ", problemRemotes=" + problemRemotes + "]";
        }
    }
}
