/*
 * Represents one scheduled collection for a connection. The collection type picks the operation, a
 * DlinkSchedule decides when it is due, and the attached connection state details supply the
 * downstream devices and blackout status. Instances order by next run time, so a priority queue of
 * them yields the soonest run first. setConnectionStateDetails must be called before isReady on an
 * unconfigured schedule, and before getDownstreamDevices or isBlackedOut, since these read it.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.CollectionSize;
import com.e2e.pulsenet.service.dlink.state.Operation;
import com.e2e.pulsenet.service.dlink.util.DlinkSchedule;
import com.e2e.stingray.core.data.model.collection.CollectionType;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.schedule.Schedule;

import java.text.ParseException;
import java.util.Collection;

public class ScheduledCollection implements Comparable<ScheduledCollection> {

	private DlinkSchedule schedule;	
	private final Operation collectionId;	
	private CollectionSize collectionSize;
	private ConnectionStateDetails connStateDetails;

	/**
	 * Types other than configuration and performance leave the operation null, and validate then
	 * returns false.
	 */
	public ScheduledCollection(CollectionType collectionType) {	
		if(collectionType.equals(CollectionType.CONFIGURATION)) {
			this.collectionId = Operation.CONFIG_COLLECTION;
		} else if(collectionType.equals(CollectionType.PERFORMANCE)) {
			this.collectionId = Operation.PERFORMANCE_COLLECTION;
		} else {
			this.collectionId = null;
		}
		this.schedule = new DlinkSchedule();
	}
	
	public void setCollectionSize(CollectionSize collectionSize) {
		this.collectionSize = collectionSize;
	}
	
	public CollectionSize getCollectionSize() {
		return collectionSize;
	}
	
	public boolean isLimited() {
		return this.collectionSize == CollectionSize.LIMITED;
	}

	public Operation getCollectionId() {
		return collectionId;
	}
	
	public void setSchedule(Schedule schedule, Integer interval) throws ParseException {		
		this.schedule.setSchedule(schedule, interval);		
	}

	/**
	 * Without a configured schedule, the collection counts as ready whenever a downstream device
	 * collection exists, even an empty one. Otherwise the schedule decides from the current time.
	 */
	public boolean isReady(long currentTime) {		
		if(!this.schedule.isConfigured()) {
			return getDownstreamDevices() != null;
		} else {
			return this.schedule.isReady(currentTime);
		}
	}

	public void updateLastRunTime(long currentTime) {
		this.schedule.updateLastRunTime(currentTime);
	}

	public long getNextRunTime() {
		return this.schedule.getNextRunTime();
	}
	
	public Collection<Device> getDownstreamDevices() {
		return this.connStateDetails.getDownstreamDevices();
	}

	/**
	 * One collection due at 1000 sorts before one due at 2000.
	 */
	@Override
	public int compareTo(ScheduledCollection other) {
		return Long.compare(this.schedule.getNextRunTime(), other.schedule.getNextRunTime());
	}

	public boolean validate() {
		return this.collectionId != null;
	}
	
	public boolean isBlackedOut() {
		return this.connStateDetails.isBlackedOut();
	}
	
	public void skipScheduledCollection(long currentTime) {
		this.schedule.skipSchedule(currentTime);
	}

	public void setConnectionStateDetails(ConnectionStateDetails connStateDetails) {
		this.connStateDetails = connStateDetails;		
	}

	public ConnectionStateDetails getConnectionStateDetails() {
		return this.connStateDetails;
	}

	@Override
	public String toString() {
		return "ScheduledCollection [schedule=" + schedule + ", collectionId=" + collectionId + ", collectionSize="
				+ collectionSize + ", connStateDetails=" + connStateDetails + "]";
	}
	
}
