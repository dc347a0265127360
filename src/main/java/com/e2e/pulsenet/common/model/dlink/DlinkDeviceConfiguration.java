/*
 * Mutable bean of boxed settings for one master: every field but collectionSchedule and
 * connectionType starts with a non-null initializer. The setters store whatever they get, null
 * included, so a default holds only until a setter replaces it. Getters return the stored object
 * as is, except getConfigScheduleEnabled, which hands back the canonical Boolean. The numbers fall
 * into active, passive and sleepy groups by name prefix, and nothing here checks them against each
 * other or for zero or negative values.
 */
package com.e2e.pulsenet.common.model.dlink;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import java.io.Serializable;

/**
 * Per-master collection properties (device configuration of a master). Times are in milliseconds. Every
 * number has a default, since callers unbox them; null flags mean false. Defaults marked "console" are the
 * DLinkConsole option defaults, "built-in" ConnectionManager's own values.
 */
public class DlinkDeviceConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 30000 ms is 30 s; DlinkServiceConfiguration carries the same default under the same name.
     */
    private Integer activeCollectionTimeout = 30000;                 // built-in directed timeout
    private Integer activeCollectionInterval = 1000;                 // built-in directed gap
    /**
     * A count rather than milliseconds; zero or a negative value is stored without a check.
     */
    private Integer activeCollectionRetryCount = 3;                  // console -retries
    /**
     * The setters for this and for collectionSize accept null, which leaves no poll type or no
     * size at all.
     */
    private DlinkPollType collectionPollType = DlinkPollType.ACTIVE; // poll actively
    private CollectionSize collectionSize = CollectionSize.EXTENDED; // the full register set
    private CollectionSchedule collectionSchedule;                   // null: no scheduled collection
    private Boolean configScheduleEnabled = Boolean.FALSE;           // configuration collection off
    private DlinkConnectionType connectionType;                      // null: seeded master's, then global type
    private Integer passiveAutoDiscoveryTimeout = 30000;             // built-in trending gap
    private Integer passiveCollectionForgiveMissedPolls = 0;         // the connection state's own initial value
    private Integer passiveCollectionPollTimeout = 30000;            // built-in trending gap
    private Integer passiveCollectionRepeatInterval = 1000;          // console -repeatTrendingInterval
    private Integer passiveCollectionResponseInterval = 30000;       // built-in trending gap
    /**
     * 655350 ms is just under 11 minutes; the same default appears as sleepyDiscoverySleepInhibit
     * in DlinkServiceConfiguration.
     */
    private Integer sleepyCollectionSleepInhibit = 655350;           // console -sleepInhibitTimeout
    /**
     * With the 44 iterations below, wakeups 500 ms apart would span 22000 ms, or 22 s; the
     * service-wide sleepy discovery settings use the same pair.
     */
    private Integer sleepyCollectionWakeupInterval = 500;            // console -keepAwakeDelay
    private Integer sleepyCollectionWakeupIterations = 44;           // console -keepAwakeIterations
    /**
     * The only sleepy setting with no counterpart in DlinkServiceConfiguration.
     */
    private Integer sleepyRssiCollectionWaitTime = 1000;
    /**
     * isAutoDiscovery and isSleepMode return the stored Boolean, so after a set to null they
     * return null, and unboxing that directly throws NullPointerException.
     */
    private Boolean autoDiscovery = Boolean.FALSE;
    private Boolean sleepMode = Boolean.FALSE;

    public Integer getActiveCollectionTimeout() { return activeCollectionTimeout; }
    public void setActiveCollectionTimeout(Integer v) { this.activeCollectionTimeout = v; }
    public Integer getActiveCollectionInterval() { return activeCollectionInterval; }
    public void setActiveCollectionInterval(Integer v) { this.activeCollectionInterval = v; }
    public Integer getActiveCollectionRetryCount() { return activeCollectionRetryCount; }
    public void setActiveCollectionRetryCount(Integer v) { this.activeCollectionRetryCount = v; }
    public DlinkPollType getCollectionPollType() { return collectionPollType; }
    public void setCollectionPollType(DlinkPollType collectionPollType) { this.collectionPollType = collectionPollType; }
    public CollectionSize getCollectionSize() { return collectionSize; }
    public void setCollectionSize(CollectionSize collectionSize) { this.collectionSize = collectionSize; }
    public CollectionSchedule getCollectionSchedule() { return collectionSchedule; }
    public void setCollectionSchedule(CollectionSchedule collectionSchedule) { this.collectionSchedule = collectionSchedule; }
    /** Always the canonical Boolean instance (callers compare it with == Boolean.TRUE). */
    public Boolean getConfigScheduleEnabled() {
        // Boolean.valueOf yields Boolean.TRUE or Boolean.FALSE, so even a separate Boolean
        // instance passed to the setter compares == Boolean.TRUE here; null is passed through
        // rather than turned into FALSE.
        return configScheduleEnabled == null ? null : Boolean.valueOf(configScheduleEnabled.booleanValue());
    }
    /**
     * Stores the given instance unchanged; only the getter maps it to the canonical one.
     */
    public void setConfigScheduleEnabled(Boolean configScheduleEnabled) { this.configScheduleEnabled = configScheduleEnabled; }
    public DlinkConnectionType getConnectionType() { return connectionType; }
    public void setConnectionType(DlinkConnectionType connectionType) { this.connectionType = connectionType; }
    public Integer getPassiveAutoDiscoveryTimeout() { return passiveAutoDiscoveryTimeout; }
    public void setPassiveAutoDiscoveryTimeout(Integer v) { this.passiveAutoDiscoveryTimeout = v; }
    public Integer getPassiveCollectionForgiveMissedPolls() { return passiveCollectionForgiveMissedPolls; }
    public void setPassiveCollectionForgiveMissedPolls(Integer v) { this.passiveCollectionForgiveMissedPolls = v; }
    public Integer getPassiveCollectionPollTimeout() { return passiveCollectionPollTimeout; }
    public void setPassiveCollectionPollTimeout(Integer v) { this.passiveCollectionPollTimeout = v; }
    public Integer getPassiveCollectionRepeatInterval() { return passiveCollectionRepeatInterval; }
    public void setPassiveCollectionRepeatInterval(Integer v) { this.passiveCollectionRepeatInterval = v; }
    public Integer getPassiveCollectionResponseInterval() { return passiveCollectionResponseInterval; }
    public void setPassiveCollectionResponseInterval(Integer v) { this.passiveCollectionResponseInterval = v; }
    public Integer getSleepyCollectionSleepInhibit() { return sleepyCollectionSleepInhibit; }
    public void setSleepyCollectionSleepInhibit(Integer v) { this.sleepyCollectionSleepInhibit = v; }
    public Integer getSleepyCollectionWakeupInterval() { return sleepyCollectionWakeupInterval; }
    public void setSleepyCollectionWakeupInterval(Integer v) { this.sleepyCollectionWakeupInterval = v; }
    public Integer getSleepyCollectionWakeupIterations() { return sleepyCollectionWakeupIterations; }
    public void setSleepyCollectionWakeupIterations(Integer v) { this.sleepyCollectionWakeupIterations = v; }
    public Integer getSleepyRssiCollectionWaitTime() { return sleepyRssiCollectionWaitTime; }
    public void setSleepyRssiCollectionWaitTime(Integer v) { this.sleepyRssiCollectionWaitTime = v; }
    public Boolean isAutoDiscovery() { return autoDiscovery; }
    public void setAutoDiscovery(Boolean autoDiscovery) { this.autoDiscovery = autoDiscovery; }
    public Boolean isSleepMode() { return sleepMode; }
    public void setSleepMode(Boolean sleepMode) { this.sleepMode = sleepMode; }
}
