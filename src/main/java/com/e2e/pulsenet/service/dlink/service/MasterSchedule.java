/*
 * Holds one master's collection schedule, identified by serial number and filled in from
 * collectors. A configuration collector sets the config schedule, a performance collector sets the
 * interval, and every call updates the continuous flag. Equality and hash use only the serial
 * number, while getChecksum mixes in the interval and schedule.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.service.dlink.monitoring.DlinkCollector;
import com.e2e.stingray.core.data.model.collection.CollectionType;
import com.e2e.stingray.core.data.model.schedule.Schedule;

import org.apache.commons.lang3.StringUtils;

public class MasterSchedule {
	
	private final String serialNumber;
	private Schedule configSchedule;	
	private int performanceInterval;
	private boolean continuous;
	
	public MasterSchedule(String serialNumber) {
		this.serialNumber = serialNumber;
	}	
	
	/**
	 * Collection type decides which of the two fields changes. A collector of any other type
	 * changes neither, yet continuous is still overwritten.
	 */
	public void setSchedule(DlinkCollector masterCollector) {		
		if(isConfigurationCollection(masterCollector)) {
			this.configSchedule = masterCollector.getConfigSchedule();
		} else if(isPerformanceCollection(masterCollector)) {
			this.performanceInterval = masterCollector.getPerformanceInterval();
		} 
		
		this.continuous = masterCollector.isContinuous();
	}
	
	private boolean isPerformanceCollection(DlinkCollector masterCollector) {
		return masterCollector.getCollectionType() == CollectionType.PERFORMANCE;
	}

	public boolean isConfigurationCollection(DlinkCollector masterCollector) {
		return masterCollector.getCollectionType() == CollectionType.CONFIGURATION;
	}

	private int getHashCode(Object obj) {
		return (obj != null) ? obj.hashCode() : 0;
	}
	
	/**
	 * The int boxes to an Integer whose hash is its own value, so interval 5 with no schedule
	 * gives 5 * 7 + 0 = 35.
	 */
	public int getChecksum() {
		return (getHashCode(performanceInterval) * 7) + (getHashCode(configSchedule) * 13);
	}
	
	@Override
	public int hashCode() {
		return serialNumber.hashCode();
	}	
	
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || !(object instanceof MasterSchedule)) return false;
		
		final MasterSchedule other = (MasterSchedule) object;
		return StringUtils.equals(serialNumber, other.serialNumber);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Schedule getConfigSchedule() {
		return configSchedule;
	}

	public int getPerformanceInterval() {
		return performanceInterval;
	}
	
	public boolean isContinuous() {
		return continuous;
	}

	/**
	 * Only true after both a configuration collector and a performance collector with a positive
	 * interval have been applied.
	 */
	public boolean isMasterScheduleValid() {
		return (configSchedule != null && performanceInterval > 0);
	}

	@Override
	public String toString() {
		return "MasterSchedule [serialNumber=" + serialNumber + ", performanceInterval=" + performanceInterval 
				+ ", configSchedule=" + (configSchedule != null ? configSchedule.getName() : null) + "]";
	}

}
