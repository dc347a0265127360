/*
 * Mutable bean of service-wide settings: each field starts with a non-null initializer, and each
 * setter stores what it gets, null included, with no range check, so 0 threads or a negative
 * timeout are kept as given. Getters return the stored objects; isPassivePollingOnly and
 * isSpyStream can return null after a set to null, and unboxing that throws NullPointerException.
 * The fields fall into discovery groups (active, passive, sleepy) plus a few collection settings
 * that share names and defaults with DlinkDeviceConfiguration.
 */
package com.e2e.pulsenet.common.model.dlink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Service-wide configuration of the D-Link service (configuration id "dlinkService"). Times are in
 * milliseconds. Every number has a default, since callers unbox them; null flags mean false.
 * Defaults marked "console" are the DLinkConsole option defaults, "built-in" ConnectionManager's own values.
 */
public class DlinkServiceConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The DLink TCP port used when none is given. */
    public static final int DEFAULT_PORT = 4000;

    /**
     * A boxed field set from the constant; unlike the constant it can be replaced, even by null.
     */
    private Integer port = DEFAULT_PORT;
    /**
     * Same TCP default as SeededMaster, whereas the connection type in DlinkDeviceConfiguration
     * starts null.
     */
    private DlinkConnectionType connectionType = DlinkConnectionType.TCP;        // console
    private DlinkPollType discoveryPollType = DlinkPollType.ACTIVE;              // scan actively
    /**
     * Starts as an empty mutable list; the setter replaces it with the caller's list, which is
     * then shared rather than copied.
     */
    private List<SeededMaster> seededMasters = new ArrayList<>();
    /**
     * Stored as given; nothing here checks that it is positive.
     */
    private Integer numThreads = 10;
    private Boolean passivePollingOnly = Boolean.FALSE;
    private Boolean spyStream = Boolean.FALSE;
    /**
     * A 2500 ms timeout, a 2000 ms gap and 3 retries make up the active discovery defaults; the
     * timeout equals sleepyDiscoveryTimeout below, and both are taken from the same console
     * option.
     */
    private Integer activeDiscoveryTimeout = 2500;                               // console -requestTimeout
    private Integer activeDiscoveryInterval = 2000;                              // console -minDirectedRequestGap
    private Integer activeDiscoveryRetryCount = 3;                               // console -retries
    /**
     * These two and passiveAutoDiscoveryTimeout repeat the defaults of the same names in
     * DlinkDeviceConfiguration: 30000 ms, 1000 ms and 30000 ms.
     */
    private Integer activeCollectionTimeout = 30000;                             // built-in directed timeout
    private Integer activeCollectionInterval = 1000;                             // built-in directed gap
    private Integer passiveAutoDiscoveryTimeout = 30000;                         // built-in trending gap
    private Integer passiveDiscoveryTimeout = 30000;                             // built-in trending gap
    private Integer passiveDiscoveryRepeatInterval = 1000;                       // console -repeatTrendingInterval
    /**
     * A count rather than a time, so the class-wide milliseconds rule does not apply to it.
     */
    private Integer passiveDiscoveryRepeats = 0;                                 // a single pass
    private Integer sleepyDiscoveryTimeout = 2500;                               // console -requestTimeout
    /**
     * 655350 ms, just under 11 minutes, and the 44 wakeups 500 ms apart below match the sleepy
     * collection defaults in DlinkDeviceConfiguration.
     */
    private Integer sleepyDiscoverySleepInhibit = 655350;                        // console -sleepInhibitTimeout
    private Integer sleepyDiscoveryWakeupIterations = 44;                        // console -keepAwakeIterations
    private Integer sleepyDiscoveryWakeupInterval = 500;                         // console -keepAwakeDelay

    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public DlinkConnectionType getConnectionType() { return connectionType; }
    public void setConnectionType(DlinkConnectionType connectionType) { this.connectionType = connectionType; }
    public DlinkPollType getDiscoveryPollType() { return discoveryPollType; }
    public void setDiscoveryPollType(DlinkPollType discoveryPollType) { this.discoveryPollType = discoveryPollType; }
    public List<SeededMaster> getSeededMasters() { return seededMasters; }
    public void setSeededMasters(List<SeededMaster> seededMasters) { this.seededMasters = seededMasters; }
    public Integer getNumThreads() { return numThreads; }
    public void setNumThreads(Integer numThreads) { this.numThreads = numThreads; }
    public Boolean isPassivePollingOnly() { return passivePollingOnly; }
    public void setPassivePollingOnly(Boolean passivePollingOnly) { this.passivePollingOnly = passivePollingOnly; }
    public Boolean isSpyStream() { return spyStream; }
    public void setSpyStream(Boolean spyStream) { this.spyStream = spyStream; }
    public Integer getActiveDiscoveryTimeout() { return activeDiscoveryTimeout; }
    public void setActiveDiscoveryTimeout(Integer v) { this.activeDiscoveryTimeout = v; }
    public Integer getActiveDiscoveryInterval() { return activeDiscoveryInterval; }
    public void setActiveDiscoveryInterval(Integer v) { this.activeDiscoveryInterval = v; }
    public Integer getActiveDiscoveryRetryCount() { return activeDiscoveryRetryCount; }
    public void setActiveDiscoveryRetryCount(Integer v) { this.activeDiscoveryRetryCount = v; }
    public Integer getActiveCollectionTimeout() { return activeCollectionTimeout; }
    public void setActiveCollectionTimeout(Integer v) { this.activeCollectionTimeout = v; }
    public Integer getActiveCollectionInterval() { return activeCollectionInterval; }
    public void setActiveCollectionInterval(Integer v) { this.activeCollectionInterval = v; }
    public Integer getPassiveAutoDiscoveryTimeout() { return passiveAutoDiscoveryTimeout; }
    public void setPassiveAutoDiscoveryTimeout(Integer v) { this.passiveAutoDiscoveryTimeout = v; }
    public Integer getPassiveDiscoveryTimeout() { return passiveDiscoveryTimeout; }
    public void setPassiveDiscoveryTimeout(Integer v) { this.passiveDiscoveryTimeout = v; }
    public Integer getPassiveDiscoveryRepeatInterval() { return passiveDiscoveryRepeatInterval; }
    public void setPassiveDiscoveryRepeatInterval(Integer v) { this.passiveDiscoveryRepeatInterval = v; }
    public Integer getPassiveDiscoveryRepeats() { return passiveDiscoveryRepeats; }
    public void setPassiveDiscoveryRepeats(Integer v) { this.passiveDiscoveryRepeats = v; }
    public Integer getSleepyDiscoveryTimeout() { return sleepyDiscoveryTimeout; }
    public void setSleepyDiscoveryTimeout(Integer v) { this.sleepyDiscoveryTimeout = v; }
    public Integer getSleepyDiscoverySleepInhibit() { return sleepyDiscoverySleepInhibit; }
    public void setSleepyDiscoverySleepInhibit(Integer v) { this.sleepyDiscoverySleepInhibit = v; }
    public Integer getSleepyDiscoveryWakeupIterations() { return sleepyDiscoveryWakeupIterations; }
    public void setSleepyDiscoveryWakeupIterations(Integer v) { this.sleepyDiscoveryWakeupIterations = v; }
    public Integer getSleepyDiscoveryWakeupInterval() { return sleepyDiscoveryWakeupInterval; }
    public void setSleepyDiscoveryWakeupInterval(Integer v) { this.sleepyDiscoveryWakeupInterval = v; }
}
