/*
 * Tracks one master connection or a cold-redundant cluster of masters. It holds the masters keyed
 * by serial number in insertion order, the index of the current one, availability, and whether the
 * device reports an unexpected serial number. The current master is chosen by position in that
 * order, and most lookups lock on the masters map. Serial verification goes over the persistent
 * connection found through the current master's connection id. It marks the master available,
 * picks the active master on a first register request, and submits a cold cluster failover when
 * another member answers later.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.DLinkPersistentConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.monitoring.UnableToGetMasterSerialNumberException;
import com.e2e.pulsenet.service.dlink.util.TopologyUtils;
import com.e2e.stingray.common.util.IteratorUtils;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionStateDetails extends AbstractPersistentConnectionStateDetails {

  private static final Logger logger = LoggerFactory.getLogger(ConnectionStateDetails.class);

  /**
   * Position in the insertion order of masters. getMaster reduces it modulo the map size, and
   * setActiveMaster only assigns indexes found by findMasterIndex.
   */
  private int currentMaster = 0;
  /**
   * Reset by resetMasterAvailability to the forgive-missed-responses value and exposed through
   * getMasterResponseCounter.
   */
  private final DeviceResponseCounter masterAvailability = new DeviceResponseCounter();
  /**
   * Keyed by serial number. The linked order gives each master the position that currentMaster
   * refers to. Writers and most readers synchronize on this map.
   */
  private final Map<String, Device> masters = Maps.newLinkedHashMap();
  /**
   * Three states: null means unknown (see isMasterAvailableStatusKnown), and true or false are set
   * by setMasterAvailable and setMasterUnavailable.
   */
  private Boolean isMasterAvailable;
  private boolean isMasterReportingUnexpectedSerialNumber = false;
  private boolean clusterUpdateEventNeeded = true;
  /**
   * Starts at the epoch so that any real discovery time found by updateClusterCreateTime is later
   * and replaces it.
   */
  private LocalDateTime clusterCreateTime = LocalDateTime.ofInstant(Instant.EPOCH, ZoneId.systemDefault());
  private boolean isPollReceivedFromFirstRemote = false;

  public Collection<ConnectionState> getConnStates() {
    return connStates;
  }

  /**
   * Written under a lock on itself. merge adds one entry per absorbed set of details.
   */
  private final Collection<ConnectionState> connStates = Sets.newHashSetWithExpectedSize(2);
  /**
   * Two cached radio devices, one per RadioMasterIndex slot (0 active, 1 passive).
   * getPopulatedRadioMaster and the reset methods replace them.
   */
  private Device[] radioMaster = new Device[] { TopologyUtils.createSdRadio(), TopologyUtils.createSdRadio() };
  /**
   * Set by setActiveMaster. Until it is true, sendColdClusterFailoverIfRequired does nothing.
   */
  private boolean firstSerialNumberFound = false;

  /**
   * Names the two slots of radioMaster by their array positions.
   */
  public enum RadioMasterIndex {
    ACTIVE(0),
    PASSIVE(1);

    private final int index;

    private RadioMasterIndex(int index) {
      this.index = index;
    }
  }

  public ConnectionStateDetails(final DlinkDeviceConfiguration props, final MasterSchedule sched, final DLinkRadioType radioType,
      final ConnectionId connId) {
    super(props, sched, radioType);
    this.setConnectionDetailKey(ConnectionDetailKeyFactory.getKey(connId));
  }

  Logger getLogger() {
    return logger;
  }

  /**
   * Null devices and serial numbers already present are ignored, so the first device stored for a
   * serial is kept. The creation time only changes once two or more masters exist.
   */
  public void addMaster(final Device master) {
    if (master != null) {
      synchronized (masters) {
        if (!masters.containsKey(master.getDataAsString(CoreDeviceData.SERIAL_NUMBER))) {
          masters.put(master.getDataAsString(CoreDeviceData.SERIAL_NUMBER), master);
          updateClusterCreateTime();
        }
      }
    }
  }

  public void addConnectionState(final ConnectionState connState) {
    synchronized (connStates) {
      connStates.add(connState);
    }
  }

  @Override
  public AbstractPersistentConnectionStateDetails findChildConnectionStateDetailsByKey(final ConnectionDetailKey key) {
    // No child details exist for a single connection, so every key yields null.
    return null;
  }

  @Override
  public Set<String> getMasterSerialNumbers() {
    // Read-only view of the live key set, read without the masters lock.
    return Collections.unmodifiableSet(masters.keySet());
  }

  @Override
  public boolean hasMasterWithSerialNumber(String serialNumber) {
    return masters.containsKey(serialNumber);
  }

  @Override
  public Set<Device> getActiveMasters() {
    final Device master = getCurrentMaster();
    // Empty set when there are no masters.
    return (master != null) ? Sets.newHashSet(master) : Collections.emptySet();
  }

  public boolean hasMasterWithConnectionId(ConnectionId connId) {
    // Checks the connection ids of every connection state, not just the current master's.
    return getConnectionIds().contains(connId);
  }

  public boolean hasMasterWithUnitId(final String unitId) {
    return findOnlyAuthorizedMasterByUnitId(unitId) != null;
  }

  @Override
  public LinkedHashSet<Integer> getMasterUnitIds() {
    // Maps each master to its unit id in insertion order; masters sharing a unit id collapse into
    // one entry.
    return Sets.newLinkedHashSet(Collections2.transform(masters.values(), DLinkUtils.getUnitIdAsIntegerFunction()));
  }

  public Device findOnlyAuthorizedMasterByUnitId(final String unitId) {
    synchronized (masters) {
      // Null means no master matched; hasMasterWithUnitId relies on that.
      return IteratorUtils.find(masters.values(), DLinkUtils.findByUnitIdPredicate(unitId));
    }
  }

  public Collection<Device> findAuthorizedMastersByUnitId(final String unitId) {
    synchronized (masters) {
      // Collections2.filter returns a live view, so the lock only covers building it. Later
      // iteration reads the map unlocked and sees masters added afterwards. StringUtils.equals is
      // null-safe, so a null unitId matches access points without a unit id.
      return Collections.unmodifiableCollection(Collections2.filter(masters.values(), new Predicate<Device>() {
        public boolean apply(Device master) {
          return DLinkUtils.isAccessPoint(master) && StringUtils.equals(master.getDataAsString(CoreDeviceData.UNIT_ID), unitId);
        }
      }));
    }
  }

  public Device findAuthorizedMasterBySerialNumber(final String serialNumber) {
    synchronized (masters) {
      return IteratorUtils.find(masters.values(), DLinkUtils.findBySerialNumberPredicate(serialNumber));
    }
  }

  public boolean isBlackedOut() {
    synchronized (masters) {
      // Blacked out as soon as one master matches the predicate.
      return IteratorUtils.find(masters.values(), DLinkUtils.isBlackedOutPredicate) != null;
    }
  }

  public boolean isLicenseExpired() {
    synchronized (masters) {
      // Expired only when every master is unlicensed. With no masters, 0 equals 0, so an empty map
      // counts as expired and isValid returns false.
      return Collections2.filter(masters.values(), DLinkUtils.isNotLicensedPredicate).size() == masters.size();
    }
  }

  @Override
  public boolean isValid() {
    return !isBlackedOut() && !isLicenseExpired();
  }

  /**
   * This calculates the next master device in round-robin fashion. When the last master on the list is reached, it will wrap around
   * to the first master.
   *
   * @return the next master device
   */
  public Device getNextMaster() {
    synchronized (masters) {
      // Reads ahead without moving currentMaster. With three masters and currentMaster 2, index 3
      // mod 3 selects the first master.
      return getMaster(currentMaster + 1);
    }
  }

  public Device getCurrentMaster() {
    synchronized (masters) {
      return getMaster(currentMaster);
    }
  }

  private int findMasterIndex(final String serialNumber) {
    synchronized (masters) {
      // Gives -1 when no master has the serial number.
      return Iterables.indexOf(masters.values(), DLinkUtils.findBySerialNumberPredicate(serialNumber));
    }
  }

  public void setActiveMaster(final String serialNumber) {
    synchronized (masters) {
      final int newMaster = findMasterIndex(serialNumber);
      // An unknown serial keeps the current index, yet the next line still marks the first serial
      // as found.
      currentMaster = (newMaster > -1) ? newMaster : currentMaster;
      this.firstSerialNumberFound = true;
    }
  }

  private Device getMaster(final int idx) {
    synchronized (masters) {
      // Copies the values into a list on each call. With two masters, index 5 gives 5 % 2 = 1, the
      // second master. Returns null when the map is empty.
      return (!masters.isEmpty()) ? Lists.newArrayList(masters.values()).get(idx % masters.size()) : null;
    }
  }

  public Collection<Device> getMasters() {
    return Collections.unmodifiableCollection(masters.values());
  }

  public boolean isCluster() {
    return masters.size() > 1;
  }

  public static Device getRadioMaster(final Device master) {
    // A new device carrying only the master's id and serial number, with no other data.
    final Device device = new Device(master.getId());
    device.setData(CoreDeviceData.SERIAL_NUMBER, master.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
    return device;
  }

  /**
   * Starts from the master's id and serial, takes the cached slot's data through copyData, then
   * sets device id and serial again so they describe this master. It stores the result back into
   * the slot. A null master leaves the slot unchanged.
   */
  private Device getPopulatedRadioMaster(Device master, final RadioMasterIndex index) {
    if (master != null) {
      Device tempMaster = getRadioMaster(master);
      tempMaster.copyData(radioMaster[index.index]);
      tempMaster.setData(CoreDeviceData.DEVICE_ID, master.getId());
      tempMaster.setData(CoreDeviceData.SERIAL_NUMBER, master.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
      radioMaster[index.index] = tempMaster;
    }
    return radioMaster[index.index];
  }

  public Device getRadioMaster(final RadioMasterIndex index) {
    return getPopulatedRadioMaster(getCurrentMaster(), index);
  }

  @Override
  public Set<Device> getSortedMasterRadioSet(final RadioMasterIndex index) {
    synchronized (masters) {
      final Set<Device> sortedMasters = getSortedMasterSet();
      if (CollectionUtils.isEmpty(sortedMasters)) {
        return Collections.emptySet();
      }
      final Set<Device> sortedPnSdRadios = Sets.newLinkedHashSetWithExpectedSize(sortedMasters.size());
      final Iterator<Device> sortedMastersIter = sortedMasters.iterator();
      // The first entry is the current master, so only it gets the cached slot data.
      sortedPnSdRadios.add(getPopulatedRadioMaster(sortedMastersIter.next(), index));
      while (sortedMastersIter.hasNext()) {
        // Every other member gets a fresh device marked unavailable.
        final Device radio = getRadioMaster(sortedMastersIter.next());
        radio.setData(CoreDeviceData.AVAILABILITY, DeviceResponseCounter.UNAVAILABLE);
        radio.setData(CoreDeviceData.AVAILABLE, false);
        sortedPnSdRadios.add(radio);
      }
      return Collections.unmodifiableSet(sortedPnSdRadios);
    }
  }

  /**
   * Walks the ring from currentMaster until it returns to the starting device. Masters A, B, C
   * with currentMaster 1 give B, C, A. The identity check works because getMaster returns the
   * map's own value objects.
   */
  public Set<Device> getSortedMasterSet() {
    synchronized (masters) {
      final Set<Device> masterSet = Sets.newLinkedHashSetWithExpectedSize(masters.size());
      int currMaster = currentMaster;
      Device nextMaster;
      final Device firstMaster = (nextMaster = getMaster(currMaster));
      if (nextMaster != null) {
        do {
          masterSet.add(nextMaster);
          nextMaster = getMaster(++currMaster);
        } while (nextMaster != firstMaster);
      }
      return masterSet;
    }
  }

  @Override
  public void resetRadioMaster(final RadioMasterIndex index) {
    // Puts a fresh radio device back in the slot, dropping cached data.
    radioMaster[index.index] = TopologyUtils.createSdRadio();
  }

  @Override
  public void resetRadioMasters() {
    radioMaster = new Device[] { TopologyUtils.createSdRadio(), TopologyUtils.createSdRadio() };
  }

  public String getActualMasterSerialNumber() {
    // Returns the empty string when the lookup throws. Unlike getActualMasterSerialNumbers, it
    // neither checks for a null connection nor updates availability or the active master.
    String sn = "";
    try {
      DLinkPersistentConnection conn = getExistingPersistentConnection();
      sn = DLinkUtils.getMasterSerialNumber(conn, DLinkConstants.MAX_SERIAL_VERIFICATION_ATTEMPTS_PASSIVE);
    } catch (final UnableToGetMasterSerialNumberException e) {
      logger.warn(
          "Master/ColdRedundantCluster: {} (Serial={}) Halting data collection for master and downstream remotes because of failure to retrieve master serial number for verification (cause={})",
          ArrayUtils.toArray(getActiveConnectionIds(), getMasterSerialNumbers(), e.getMessage()));
    }
    return sn;
  }

  @Override
  public Set<String> getActualMasterSerialNumbers() {
    try {
      DLinkPersistentConnection conn = getExistingPersistentConnection();
      if (conn != null) {
        final String sn = DLinkUtils.getMasterSerialNumber(conn, DLinkConstants.MAX_SERIAL_VERIFICATION_ATTEMPTS_PASSIVE);
        // An empty serial falls through to the empty result without marking the master available.
        if (StringUtils.isNotEmpty(sn)) {
          setMasterAvailable();
          if (isCluster()) {
            // The first register request picks the active master outright; later answers are
            // checked for a failover instead.
            if (isFirstRegisterRequest()) {
              setActiveMaster(sn);
            } else {
              sendColdClusterFailoverIfRequired(sn);
            }
          }
          // Returns whatever serial the device reported, known or not;
          // updateMasterReportingUnexpectedSerialNumber compares it with the known masters.
          return Sets.newHashSet(sn);
        }
      }
    } catch (final UnableToGetMasterSerialNumberException e) {
      logger.warn(
          "Master/ColdRedundantCluster: {} (Serial={}) Halting data collection for master and downstream remotes because of failure to retrieve master serial number for verification (cause={})",
          ArrayUtils.toArray(getActiveConnectionIds(), getMasterSerialNumbers(), e.getMessage()));
    }
    // Reached when there is no connection, the serial is empty, or the lookup threw.
    return Collections.emptySet();
  }

  public void sendColdClusterFailoverIfRequired(String masterSerialNumber) {
    // if the reporting master differs from the current active master, a cold cluster failover has occurred
    if (isFirstSerialNumberFound() && !masterSerialNumber.equals(getCurrentMaster().getDataAsString(CoreDeviceData.SERIAL_NUMBER))) {
      // The active master is switched before submitting, so the submitter sees the new current
      // master.
      setActiveMaster(masterSerialNumber);
      DlinkServiceLocator.getDataSubmitter().submitColdClusterFailover(this);
      logger.debug("Setting Active Master Serial Number to {}", masterSerialNumber);
    }
  }

  @Override
  public Collection<ConnectionId> getConnectionIds() {
    // Live view over connStates, built and read without the connStates lock.
    return Collections2.transform(connStates, new Function<ConnectionState, ConnectionId>() {
      public ConnectionId apply(ConnectionState connState) {
        return connState.getConnectionId();
      }
    });
  }

  @Override
  public Collection<ConnectionId> getActiveConnectionIds() {
    // Holds only the current master's connection id, unlike getConnectionIds.
    return new ImmutableList.Builder<ConnectionId>().add(ConnectionId.getConnectionId(getCurrentMaster())).build();
  }

  @Override
  public boolean hasPersistentConnections() {
    return (getExistingPersistentConnection() != null);
  }

  private DLinkPersistentConnection getExistingPersistentConnection() {
    // Looked up by the current master's connection id, so after setActiveMaster switches masters
    // the lookup uses the new master's id.
    return DlinkServiceLocator.getConnectionManager().getPersistentConnectionForCluster(ConnectionId.getConnectionId(getCurrentMaster()));
  }

  @Override
  public void stopTrendingSenderThreadAndWaitForCompletion() {
    DLinkPersistentConnection conn = getExistingPersistentConnection();
    if (conn != null) {
      // Copies this object's passive intervals and poll timeout onto the connection before asking
      // it to stop.
      conn.setCollectionPassiveRepeatTrendingInterval(getCollectionPassiveRepeatTrendingInterval());
      conn.setDiscoveryPassiveRepeatTrendingInterval(getDiscoveryPassiveRepeatTrendingInterval());
      conn.setPassivePollTimeout(getPassivePollTimeout());
      conn.stopTrendingSenderThreadAndWaitForCompletion();
    }
  }

  @Override
  public boolean isTrendingSenderThreadAlive() {
    DLinkPersistentConnection conn = getExistingPersistentConnection();
    // Reports false when no connection exists.
    return (conn != null) ? conn.isTrendingSenderThreadAlive() : false;
  }

  @Override
  public void stopTrendingSenderThread() {
    DLinkPersistentConnection conn = getExistingPersistentConnection();
    if (conn != null) {
      conn.stopTrendingSenderThread();
    }
  }

  @Override
  public void sendContinuousTrending(final int reg) throws IOException {
    final DLinkPersistentConnection conn = getExistingPersistentConnection();
    // Does nothing without a connection; an IOException from the send propagates to the caller.
    if (conn != null) {
      conn.sendContinuousTrending(reg);
    }
  }

  public ConnectionStateDetails merge(final ConnectionStateDetails connectionStateDetails) {
    synchronized (masters) {
      // Masters with the same serial number are overwritten by the other object's devices.
      masters.putAll(connectionStateDetails.masters);
      updateClusterCreateTime();
    }
    super.shareAuthorizedRemoteDeviceDetails(connectionStateDetails);
    super.shareContinuousRemoteDeviceDetails(connectionStateDetails);
    synchronized (connStates) {
      // The other details must hold at least one connection state, or next() throws. Its set is a
      // HashSet, so with several states the chosen one is arbitrary. The new state points at this
      // object.
      final ConnectionState state = new ConnectionState(connectionStateDetails.connStates.iterator().next().getConnectionId(), this);
      connStates.add(state);
    }
    return this;
  }

  @Override
  public boolean isPollReceivedFromFirstRemote() {
    return isPollReceivedFromFirstRemote;
  }

  @Override
  public void setPollReceivedFromFirstRemote(boolean isPollReceivedFromFirstRemote) {
    this.isPollReceivedFromFirstRemote = isPollReceivedFromFirstRemote;
  }

  public boolean isClusterUpdateEventNeeded() {
    return clusterUpdateEventNeeded;
  }

  public void setClusterUpdateEventNeeded(boolean clusterUpdateEventNeeded) {
    this.clusterUpdateEventNeeded = clusterUpdateEventNeeded;
  }

  @Override
  public void resetMasterAvailability() {
    if (masterAvailability != null) {
      // Loading the forgive value makes getAvailableState report AVAILABLE until a miss is
      // counted.
      masterAvailability.resetCounter(getForgiveMissedResponses());
    }
  }

  public DeviceResponseCounter getMasterResponseCounter() {
    return masterAvailability;
  }

  @Override
  public void updateMasterReportingUnexpectedSerialNumber(final Set<String> actualMasterSerialNumber) {
    // Unexpected only when a serial was actually reported and none of the reported serials is a
    // known master; an empty set counts as expected.
    final boolean masterReportingUnexpectedSerialNumber = (!actualMasterSerialNumber.isEmpty()
        && CollectionUtils.isEmpty(Sets.intersection(getMasterSerialNumbers(), actualMasterSerialNumber)));
    setMasterReportingUnexpectedSerialNumber(masterReportingUnexpectedSerialNumber);
  }

  @Override
  public Collection<? extends AbstractPersistentConnectionStateDetails> getSerialNumberMatchedMembers() {
    // This object goes into exactly one of the matched and unmatched lists, chosen by the flag.
    return isMasterReportingUnexpectedSerialNumber() ? Collections.<ConnectionStateDetails> emptyList()
        : Lists.newArrayList(this);
  }

  @Override
  public Collection<? extends AbstractPersistentConnectionStateDetails> getSerialNumberUnmatchedMembers() {
    return isMasterReportingUnexpectedSerialNumber() ? Lists.newArrayList(this)
        : Collections.<ConnectionStateDetails> emptyList();
  }

  @Override
  public boolean isMasterAvailable() {
    // An unknown (null) status reads as unavailable.
    return BooleanUtils.isTrue(isMasterAvailable);
  }

  public boolean isMasterAvailableStatusKnown() {
    return isMasterAvailable != null;
  }

  public void setMasterAvailable() {
    logger.debug("Thread({}) set isMasterAvailable as true.", Thread.currentThread().getName());
    this.isMasterAvailable = true;
  }

  public void clearMasterAvailability() {
    logger.debug("Thread({}) set isMasterAvailable as null.", Thread.currentThread().getName());
    this.isMasterAvailable = null;
  }

  public void setMasterUnavailable() {
    // Acts only when moving from available or unknown, so repeated calls while unavailable submit
    // nothing more.
    if (isMasterAvailable == null || isMasterAvailable()) {
      this.isMasterAvailable = false;
      // A cluster reports through a cold cluster update and a possible failover event. A single
      // master instead submits a new radio device marked unavailable, which needs a current master
      // to exist.
      if (isCluster()) {
        DlinkServiceLocator.getDataSubmitter().submitColdClusterUpdate(this);
        submitHRCFailoverEventIfRequired();
      } else {
        final Device radio = getRadioMaster(getCurrentMaster());
        radio.setData(CoreDeviceData.AVAILABILITY, DeviceResponseCounter.UNAVAILABLE);
        radio.setData(CoreDeviceData.AVAILABLE, false);
        DlinkServiceLocator.getDataSubmitter().submit(radio);
      }
    }
  }

  public Collection<Device> getMastersByConnectionId(final ConnectionId connectionId) {
    // Live filtered view, read without the masters lock.
    return Collections2.filter(masters.values(), new Predicate<Device>() {
      @Override
      public boolean apply(Device master) {
        return ConnectionId.getConnectionId(master).equals(connectionId);
      }
    });
  }

  @Override
  public void setMasterReportingUnexpectedSerialNumber(boolean isMasterReportingUnexpectedSerialNumber) {
    this.isMasterReportingUnexpectedSerialNumber = isMasterReportingUnexpectedSerialNumber;
  }

  @Override
  public boolean isMasterReportingUnexpectedSerialNumber() {
    return isMasterReportingUnexpectedSerialNumber;
  }

  @Override
  public Device findDeviceBySerialNumber(String serialNumber) {
    // Masters are matched by key first; only then are downstream devices searched.
    final Device master = masters.get(serialNumber);
    return (master != null) ? master : DLinkUtils.findDeviceBySerialNumber(getDownstreamDevices(), serialNumber);
  }

  public boolean isFirstSerialNumberFound() {
    return firstSerialNumberFound;
  }

  public LocalDateTime getClusterCreateTime() {
    return clusterCreateTime;
  }

  private void updateClusterCreateTime() {
    // Only clusters get a creation time, and it only moves forward. With discovery times T1 < T2,
    // the time becomes T2; masters without a discovery time are skipped.
    if (isCluster()) {
      synchronized (masters) {
        final LocalDateTime max = masters.values().stream().map(d -> d.getDataAsLocalDateTime(CoreDeviceData.DISCOVERY_TIME))
            .filter(Objects::nonNull).max(LocalDateTime::compareTo).orElse(null);
        if (max != null && max.isAfter(clusterCreateTime)) {
          clusterCreateTime = max;
        }
      }
    }
  }

  @Override
  public String toString() {
    return "ConnectionStateDetails [currentMaster=" + currentMaster + ", masters=" + masters.keySet() + ", isMasterAvailable="
        + isMasterAvailable + ", isMasterReportingUnexpectedSerialNumber=" + isMasterReportingUnexpectedSerialNumber
        + ", failoverUpdateEventNeeded=" + clusterUpdateEventNeeded + ", isPollReceivedFromFirstRemote="
        + isPollReceivedFromFirstRemote + ", firstSerialNumberFound=" + firstSerialNumberFound + ", " + super.toString() + "]";
  }

}
