/*
 * Ties a ConnectionId to a ConnectionStateDetails object and forwards nearly every query and
 * update to it, so the details object holds the actual polling, availability, seen-id and radio
 * master state. Several ConnectionState objects can point at one details object, and then all of
 * them read and change the same state. Identity is the connection id alone: equals and hashCode
 * ignore the details.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ConnectionState {

	private final ConnectionId connId;
	/**
	 * Not final: setConnectionStateDetails and buildConnectStateDetailsReferences can replace it
	 * after construction.
	 */
	private ConnectionStateDetails connectionStateDetails;

	/**
	 * Stores the given details without registering this state or any master with them.
	 */
	public ConnectionState(ConnectionId connId, ConnectionStateDetails connectionStateDetails) {
		this.connId = connId;
		this.connectionStateDetails = connectionStateDetails;
	}

	/**
	 * Builds a fresh details object from the configuration, schedule, radio type and id, then
	 * registers this state and the master with it through the constructor below.
	 */
	public ConnectionState(ConnectionId connId, Device master, DlinkDeviceConfiguration props,
			MasterSchedule sched, DLinkRadioType radioType) {
		this(connId, master, new ConnectionStateDetails(props, sched, radioType, connId));
	}

	public ConnectionState(ConnectionId connId, Device master, ConnectionStateDetails connectionStateDetails) {
		// connId is assigned before this object is handed to the details, so hashCode and equals
		// already work there.
		this.connId = connId;
		buildConnectStateDetailsReferences(connectionStateDetails, master);
	}

	/**
	 * Besides storing the reference, tells the details about this state and adds the master, which
	 * is how one details object gathers every state and master of a cluster.
	 */
	public void buildConnectStateDetailsReferences(ConnectionStateDetails connectionStateDetails, Device master) {
		this.connectionStateDetails = connectionStateDetails;
		connectionStateDetails.addConnectionState(this);
		connectionStateDetails.addMaster(master);
	}

	/**
	 * Only swaps the reference; unlike buildConnectStateDetailsReferences it does not register
	 * this state or a master with the new details.
	 */
	public void setConnectionStateDetails(ConnectionStateDetails connectionStateDetails) {
		this.connectionStateDetails = connectionStateDetails;
	}

	/**
	 * @return the connId
	 */
	public ConnectionId getConnectionId() {
		return connId;
	}

	public Collection<String> getMasterSerialNumbers() {
		return connectionStateDetails.getMasterSerialNumbers();
	}

	public boolean hasMasterWithSerialNumber(String serialNumber) {
		return connectionStateDetails.hasMasterWithSerialNumber(serialNumber);
	}

	public boolean hasMasterWithUnitId(String unitId) {
		return connectionStateDetails.hasMasterWithUnitId(unitId);
	}

	/**
	 * Returns the <i>only</i> master with the specified unitId.
	 * 
	 * @param unitId
	 * @return
	 */
	public Device findOnlyAuthorizedMasterByUnitId(String unitId) {
		return connectionStateDetails.findOnlyAuthorizedMasterByUnitId(unitId);
	}

	/**
	 * Returns all authorized masters with the specified unitId.
	 * 
	 * @param unitId
	 * @return
	 */
	public Collection<Device> findAuthorizedMastersByUnitId(String unitId) {
		return connectionStateDetails.findAuthorizedMastersByUnitId(unitId);
	}

	public Device findAuthorizedMasterBySerialNumber(String serialNumber) {
		return connectionStateDetails.findAuthorizedMasterBySerialNumber(serialNumber);
	}

	/**
	 * @return the connectionStateDetails
	 */
	public ConnectionStateDetails getConnectionStateDetails() {
		return connectionStateDetails;
	}

	int getNextRegister(long now) {
		return connectionStateDetails.getNextRegister(now);
	}

	public long getPassiveResponseGap() {
		return connectionStateDetails.getPassiveResponseGap();
	}

	/**
	 * Forwards to resetAvailabilityMap on the details despite the list in its name.
	 */
	public void resetAvailabilityList(int forgiveMissedResponses) {
		connectionStateDetails.resetAvailabilityMap(forgiveMissedResponses);
	}

	/**
	 * Because the flag lives in the details, suspending one state suspends every state that shares
	 * the same details.
	 */
	public void setSuspended(boolean suspend) {
		connectionStateDetails.setSuspended(suspend);
	}

	public long getCollectionPassiveRepeatTrendingInterval() {
		return connectionStateDetails.getCollectionPassiveRepeatTrendingInterval();
	}

	public boolean isPollReceivedFromFirstRemote() {
		return connectionStateDetails.isPollReceivedFromFirstRemote();
	}

	public void setPollReceivedFromFirstRemote(boolean isPollReceivedFromFirstRemote) {
		connectionStateDetails.setPollReceivedFromFirstRemote(isPollReceivedFromFirstRemote);
	}

	/**
	 * returns true if the unitId was added, false if it was already available.
	 * 
	 * @param unitId
	 */
	public boolean addSeenUnitId(String unitId) {
		// The seen set is held by the details, so an id added through one state of a cluster
		// counts as already seen for the others.
		return connectionStateDetails.addSeenUnitId(unitId);
	}

	protected void resetSeenUnitIds() {
		connectionStateDetails.resetSeenUnitIds();
	}

	/**
	 * returns true if the serialNumber was added, false if it was already
	 * available.
	 * 
	 * @param serialNumber
	 */
	public boolean addSeenSerialNumber(String serialNumber) {
		return connectionStateDetails.addSeenSerialNumber(serialNumber);
	}

	/**
	 * Dependant Serial Numbers which have been seen during polling.
	 * 
	 * @return
	 */
	public Set<String> getAlreadySeenSerialNumbers() {
		return connectionStateDetails.getAlreadySeenSerialNumbers();
	}

	public void resetTimedOutTime(int whichTimer) {
		connectionStateDetails.resetTimedOutTime(whichTimer);
	}

	public int getLastRegister() {
		return connectionStateDetails.getLastRegister();
	}

	public Set<String> getAlreadySeenUID() {
		return connectionStateDetails.getAlreadySeenUID();
	}

	public int getAvailableDeviceCount() {
		return connectionStateDetails.getAvailableDeviceCount();
	}

	public int getCollectionTimedOutCount() {
		return connectionStateDetails.getCollectionTimedOutCount();
	}

	public boolean isPassivePollerTimedOut(long now) {
		return connectionStateDetails.isPassivePollerTimedOut(now);
	}

	public boolean isContinousCollectionTimedOut(long now) {
		return connectionStateDetails.isContinousCollectionTimedOut(now);
	}

	// ----------------------- setters and getters - pulled up
	// from hitting the ConnectionStateDetails directly ----------------
	public boolean isSuspended() {
		return connectionStateDetails.isSuspended();
	}

	/**
	 * @param collectionTimedOutCount
	 */
	public void setCollectionTimedOutCount(int collectionTimedOutCount) {
		connectionStateDetails.setCollectionTimedOutCount(collectionTimedOutCount);
	}

	/**
	 * @param lastRegister
	 */
	public void setLastRegister(int lastRegister) {
		connectionStateDetails.setLastRegister(lastRegister);
	}

	public boolean isMasterReportingUnexpectedSerialNumber() {
		return connectionStateDetails.isMasterReportingUnexpectedSerialNumber();
	}

	public void clearMasterAvailability() {
		connectionStateDetails.clearMasterAvailability();
	}

	public PnSdRadioCache getRemotesToSubmit() {
		return connectionStateDetails.getRemotesToSubmit();
	}

	public DLinkRadioType getRadioType() {
		return connectionStateDetails.getRadioType();
	}

	public int getForgiveMissedResponses() {
		return connectionStateDetails.getForgiveMissedResponses();
	}

	public void resetMasterAvailability() {
		connectionStateDetails.resetMasterAvailability();
	}

	/**
	 * @param serialNumber
	 */
	public void resetRemoteAvailability(String serialNumber) {
		connectionStateDetails.resetRemoteAvailability(serialNumber);
	}

	public boolean isMasterAvailable() {
		return connectionStateDetails.isMasterAvailable();
	}

	public DeviceResponseCounter getMasterResponseCounter() {
		return connectionStateDetails.getMasterResponseCounter();
	}

	public Map<String, DeviceResponseCounter> getRemoteAvailabilityMap() {
		return connectionStateDetails.getRemoteAvailabilityMap();
	}

	public long getLastPollTime() {
		return connectionStateDetails.getLastPollTime();
	}

	public boolean isLimited() {
		return connectionStateDetails.isLimited();
	}

	public long getLastConfigPollTime() {
		return connectionStateDetails.getLastConfigPollTime();
	}

	public long getDiscoveryPassiveRepeatTrendingInterval() {
		return connectionStateDetails.getDiscoveryPassiveRepeatTrendingInterval();
	}

	public long getPassivePollTimeout() {
		return connectionStateDetails.getPassivePollTimeout();
	}

	// methods for config polling.
	public boolean hasConfigPollStarted() {
		return connectionStateDetails.hasConfigPollStarted();
	}

	public boolean isConfigPollFinished() {
		return connectionStateDetails.isConfigPollFinished();
	}

	public Device getRadioMaster(ConnectionStateDetails.RadioMasterIndex index) {
		return connectionStateDetails.getRadioMaster(index);
	}

	public void resetRadioMaster(ConnectionStateDetails.RadioMasterIndex index) {
		connectionStateDetails.resetRadioMaster(index);
	}

	public void resetRadioMasters() {
		connectionStateDetails.resetRadioMasters();
	}

	/**
	 * The master which we are currently collecting on. Will change for cluster
	 * connections.
	 * 
	 * @return the currentMaster
	 */
	public Device getCurrentMaster() {
		// Read from the shared details, so every state of a cluster reports the same current
		// master.
		return connectionStateDetails.getCurrentMaster();
	}

	// ----------------------- overrides ----------------------------------

	@Override
	public int hashCode() {
		// Consistent with equals, which compares only connId.
		return connId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class comparison, so an instance of a subclass never equals a plain
		// ConnectionState even with the same id.
		if (obj == null || (getClass() != obj.getClass())) {
			return false;
		}
		ConnectionState other = (ConnectionState) obj;
		if (connId == null) {
			if (other.connId != null) {
				return false;
			}
		} else if (!connId.equals(other.connId)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Includes the full details text, which is the same for every state sharing those details.
		return "ConnectionState [id=" + connId + ", masterSerialNumber=" + connectionStateDetails.getMasterSerialNumbers()
				+ ", connectionStateDetails=" + connectionStateDetails + "]";
	}

}
