/*
 * Holds one device's collection settings: a fixed device id plus a collection type, a
 * configuration schedule, a performance interval and a continuous flag, each replaceable through
 * its setter. Until set, the type and schedule are null, the interval is 0 and the flag is false.
 * No setter checks its value.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.stingray.core.data.model.collection.CollectionType;
import com.e2e.stingray.core.data.model.schedule.Schedule;

public class DlinkCollector {

    /**
     * Final and set only by the constructor, so it identifies the collector for its whole life.
     */
    private final String deviceId;
    
    private CollectionType collectionType;
    private Schedule configSchedule;
    private int performanceInterval;
    private boolean continuous;
    
    public DlinkCollector(String deviceId) {
        this.deviceId = deviceId;
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    
    public CollectionType getCollectionType() {
        return collectionType;
    }
    
    public void setCollectionType(CollectionType type) {
        this.collectionType = type;
    }
 
    public Schedule getConfigSchedule() {
        return configSchedule;
    }
    
    public void setConfigSchedule(Schedule configSchedule) {
        this.configSchedule = configSchedule;
    }
        
    public int getPerformanceInterval() {
        return performanceInterval;
    }

    public void setPerformanceInterval(int performanceInterval) {
        this.performanceInterval = performanceInterval;
        
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }
}
