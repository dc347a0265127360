/*
 * Keeps an in-memory registry for D-Link collection: authorized devices by serial number, a
 * ConnectionState for each connection id, and persistent connection-state detail structures
 * (standalone masters, cold and hot redundant clusters) by ConnectionDetailKey. clearAndUpdate
 * takes the write lock, swaps in the cluster map, passes the monitored network's master networks
 * and redundant clusters to PropertyChangeProcessor, then refreshes already-known devices. The
 * overridden add and delete callbacks build or tear down the three maps together. Hot clusters
 * register their HRC structure before adding members and cold children, so those can find and link
 * to it by cluster id. Lookups read the maps under the read lock or through concurrent maps.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.registry.AspChangeAdapter;
import com.e2e.pulsenet.service.dlink.registry.HotRedundantCluster;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.registry.PropertyChangeProcessor;
import com.e2e.pulsenet.service.dlink.registry.RedundantCluster;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.cluster.ClusterType;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.device.DeviceService;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-scoped, so one instance is shared by every caller; the plain HashMaps are read under
 * rwLock, while the two connection maps are ConcurrentHashMaps.
 */
@ApplicationScoped
public class DlinkDeviceServiceImpl extends AspChangeAdapter implements DlinkDeviceService {
    
    /** logger. */
    private static final Logger logger = LoggerFactory.getLogger(DlinkDeviceServiceImpl.class);
    
    /**
     * Only getDlinkDevices uses the injected service; the registry maps are filled by the add
     * callbacks, not from it.
     */
    @Inject
    private DeviceService deviceService;
    
    /**
     * Guards devicesBySerialNumber and clusterIdToCluster; clearAndUpdate holds the write lock,
     * and lookups hold the read lock.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * A map of all devices, accessed by serial number, that have passed authorization.
     */
    private final Map<String, Device> devicesBySerialNumber = Maps.newHashMap();

    /**
     * The corresponding map of ConnectionStates, keyed by connection id.
     */
    private final Map<ConnectionId, ConnectionState> connectionStateMap = new ConcurrentHashMap<ConnectionId, ConnectionState>();

    /**
     * The corresponding map of of persistentConnectionState Detail's attached to
     * d-link master.
     */
    private final Map<ConnectionDetailKey, AbstractPersistentConnectionStateDetails> persistentConnectionStateDetailsMap =
            new ConcurrentHashMap<ConnectionDetailKey, AbstractPersistentConnectionStateDetails>();

    /**
     * Key'ed by Cluster Id, Cluster.
     */
    private Map<String, Cluster> clusterIdToCluster = Maps.newHashMap();

    /**
     * Gets the DLink devices retrieved from the DeviceService.
     */
    @Override
    public List<Device> getDlinkDevices() {
        // Asks the device service for every device registered under the "dlink" service name.
        Iterable<Device> authorizedDevices = deviceService.retrieveDevicesByService("dlink");
        // Collects the Iterable sequentially into a new list, so the caller gets a List rather
        // than the service's Iterable.
        return StreamSupport.stream(authorizedDevices.spliterator(), false).collect(Collectors.toList());
    }
    
    @Override
    public void clearAndUpdate(MonitoredNetwork monitoredNetwork, List<Device> devices) {
        // A null network fails with IllegalArgumentException before the lock is taken, so no
        // unlock is needed on that path.
        Preconditions.checkArgument(monitoredNetwork != null, "Monitored network must not be null");
        
        // The write lock blocks every read-locked lookup until the cluster map, the ASP changes
        // and the device refresh are all done.
        rwLock.writeLock().lock();
        
        try {
            logger.debug("Begin clear and update from the valid monitored network:\n{}", monitoredNetwork);

            // Update the cluster id to cluster data...
            clusterIdToCluster = monitoredNetwork.getAllClusterMap();
            
            //execute the ASP changes for top structures
            PropertyChangeProcessor.getInstance().analysisAndExecuteAspChange(monitoredNetwork.getClusterIdMasterNetworkMap(),
                    monitoredNetwork.getAllRedundantClusterMap());

            // updateDevice replaces only serials already in devicesBySerialNumber, so this step
            // refreshes known devices and registers none.
            devices.forEach(this::updateDevice);

            logger.debug("State: {}", this);
        } catch (Exception e) {
            logger.error("Error while preparing ASP change", e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }
    
    @Override
    public Cluster findClusterForDevice(Device device) {
        rwLock.readLock().lock();
        try {
            // A device with no cluster value, null or empty, has no cluster and returns null
            // without a warning.
            if (StringUtils.isEmpty(device.getDataAsString(CoreDeviceData.CLUSTER))) {
                return null;
            }

            Cluster cluster = getCluster(device.getDataAsString(CoreDeviceData.CLUSTER));

            // A non-empty cluster id missing from clusterIdToCluster is logged as a warning and
            // still returns null.
            if (cluster == null) {
                logger.warn("Device {} references non-existent cluster {}",
                        device.getId(),
                        device.getDataAsString(CoreDeviceData.CLUSTER));
            }
            return cluster;
        } finally {
            rwLock.readLock().unlock();
        }
    }
    
    @Override
    public Cluster getCluster(String deviceCluster) {
        // Takes no lock of its own; findClusterForDevice calls it while holding the read lock.
        return clusterIdToCluster.get(deviceCluster);
    }

    /**
     * Adds a master's remotes to the specified connection state details.
     *
     * @param connStateDetails
     * @param addedRemotes
     */
    private void addRemotes(ConnectionStateDetails connStateDetails, Collection<Device> addedRemotes) {
        // Does nothing for null details or a null or empty remote collection.
        if (connStateDetails != null && CollectionUtils.isNotEmpty(addedRemotes)) {
            connStateDetails.addDownstreamDevices(addedRemotes);
        }
    }
    
    @Override
    public Device findDeviceBySerial(String serialNumber) {
        // A null serial returns before the lock is taken.
        if (serialNumber == null) {
            return null;
        }
        rwLock.readLock().lock();
        try {
            return devicesBySerialNumber.get(serialNumber);
        } finally {
            rwLock.readLock().unlock();
        }
    }
    
    @Override
    public Device findDeviceByIpAndPort(String ipAddress, Integer port) {
        rwLock.readLock().lock();
        try {
            // Scans all devices linearly and returns the first one whose IP and port both match;
            // with duplicates, the winner depends on HashMap iteration order. Any device in the
            // map makes a null ipAddress or port throw NullPointerException.
            return devicesBySerialNumber.values().stream()
                    .filter(d -> ipAddress.equals(d.getDataAsString(CoreDeviceData.IP_ADDRESS))
                            && port.equals(d.getDataAsInteger(CoreDeviceData.PORT)))
                    .findFirst().orElse(null);
        } finally {
            rwLock.readLock().unlock();
        }
    }
    
    @Override
    public boolean containsDevice(String serialNumber) {
        rwLock.readLock().lock();
        try {
            return devicesBySerialNumber.containsKey(serialNumber);
        } finally {
            rwLock.readLock().unlock();
        }
    }
    
    @Override
    public Collection<Device> getNotBlackedoutAuthorizedDevices() {
        rwLock.readLock().lock();
        try {
            // DLinkUtils does the blackout filtering over the live values view while the read lock
            // is held.
            return DLinkUtils.findNotBlackedoutDevices(devicesBySerialNumber.values());
        } finally {
            rwLock.readLock().unlock();
        }
    }
    
    @Override
    public Collection<Device> getAllAuthorizedDevices() {
        rwLock.readLock().lock();
        try {
            // Copies the values into a new list, so the caller can iterate after the lock is
            // released.
            return Lists.newArrayList(devicesBySerialNumber.values());
        } finally {
            rwLock.readLock().unlock();
        }
    }


    /**
     * Get the connection state corresponding to the specified collection overlay.
     *
     * @param connId -- overlay
     * @return connection state corresponding to the overlay, null if it doesn't exist.
     */
    @Override
    public ConnectionState getConnectionState(ConnectionId connId) {
        // A null id throws IllegalArgumentException; no lock is taken because connectionStateMap
        // is a ConcurrentHashMap.
        Preconditions.checkArgument(connId != null, "Connection id must not be null");

        return connectionStateMap.get(connId);
    }

    @Override
    public ConnectionStateDetails getConnectionStateDetails(DLinkMasterContext context) {
        // Turns the context into a ConnectionId and goes through the id overload, so an unknown
        // connection yields null.
        return getConnectionStateDetails(ConnectionId.getConnectionId(context));
    }

    private ConnectionStateDetails getConnectionStateDetails(ConnectionState connState) {
        // Null-safe bridge that the public overloads share, turning a missing state into null
        // details.
        return (connState != null) ? connState.getConnectionStateDetails() : null;
    }

    /**
     * Get the connection state details corresponding to the specified collection overlay.
     *
     * @param connId -- overlay
     * @return connection state corresponding to the overlay, null if it doesn't exist.
     */
    @Override
    public ConnectionStateDetails getConnectionStateDetails(ConnectionId connId) {
        return getConnectionStateDetails(getConnectionState(connId));
    }

    /** {@inheritDoc} */
    @Override
    public ConnectionStateDetails getConnectionStateDetails(Device device) {
        return getConnectionStateDetails(getConnectionState(device));
    }

    /** {@inheritDoc} */
    @Override
    public ConnectionState getConnectionState(Device device) {
        // A null device yields null here instead of reaching the precondition in
        // getConnectionState(ConnectionId).
        return (device != null) ? getConnectionState(ConnectionId.getConnectionId(device)) : null;
    }

    /** {@inheritDoc} */
    @Override
    public Iterable<ConnectionState> getConnectionStates() {
        // Returns the live values view, so later additions and removals show through, and
        // iteration is weakly consistent.
        return connectionStateMap.values();
    }

    /**
     * This method adds a persistent connectionStateDetails to the persistentConnectionStateDetailsMap.
     *
     * @param connectionDetailKey the key
     * @param connectionStateDetails the new details
     */
    @Override
    public void addPersistentConnectionStateDetails(ConnectionDetailKey connectionDetailKey,
            AbstractPersistentConnectionStateDetails connectionStateDetails) {
        // Null details are skipped, since ConcurrentHashMap rejects null values with
        // NullPointerException.
        if (connectionStateDetails != null) {
            persistentConnectionStateDetailsMap.put(connectionDetailKey, connectionStateDetails);
        }
    }

    /**
     * This method removes a persistent connectionStateDetails from the persistentConnectionStateDetailsMap.
     *
     * @param connectionDetailKey the key
     */
    @Override
    public void removePersistentConnectionStateDetails(ConnectionDetailKey connectionDetailKey) {
        // Only the persistent entry goes; any ConnectionState for the same connection stays in
        // connectionStateMap.
        persistentConnectionStateDetailsMap.remove(connectionDetailKey);
    }

    /**
     * This method gets a persistent connectionStateDetails for the persistentConnectionStateDetailsMap.
     *
     * @param connectionDetailKey the key
     * @return the details for the key, null if the key is null or unknown
     */
    @Override
    public AbstractPersistentConnectionStateDetails getPersistentConnectionStateDetails(ConnectionDetailKey connectionDetailKey) {
        // The null guard is needed because ConcurrentHashMap.get(null) throws
        // NullPointerException.
        return (connectionDetailKey == null) ? null : this.persistentConnectionStateDetailsMap.get(connectionDetailKey);
    }
    
    @Override
    public Collection<AbstractPersistentConnectionStateDetails> getAllPersistentConnectionStateDetails() {
        // Read-only, but still a live view of the map's values.
        return Collections.unmodifiableCollection(persistentConnectionStateDetailsMap.values());
    }

    /**
     * This method gets all currently active connStates.
     *
     * @return collection of connStates that are still actively being used.
     */
    @Override
    public Iterable<ConnectionState> getActiveConnectionStates() {
        // A set, so states that resolve to the same current master appear once; a null current
        // master, or one with no registered state, adds a null entry.
        Set<ConnectionState> activeConnStates = Sets.newHashSet();

        // Loops over a snapshot list of the states taken at the start, not over the live map.
        for (ConnectionState connState: Lists.newArrayList(connectionStateMap.values())) {
            // Each state is replaced by the state of whichever master its details currently name,
            // so a standby master's state maps to the active one.
            Device currClusterDevice = connState.getConnectionStateDetails().getCurrentMaster();
            ConnectionState currConnState = getConnectionState(currClusterDevice);

            activeConnStates.add(currConnState);
        }

        return activeConnStates;
    }
    
    @Override
    public Collection<AbstractPersistentConnectionStateDetails> getAllActivePersistentConnectionStateDetails() {
        // Collections2.filter returns a live view, so isValid is checked again on every iteration,
        // not once here.
        return Collections2.filter(getAllPersistentConnectionStateDetails(), new Predicate<AbstractPersistentConnectionStateDetails>() {
            @Override
            public boolean apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                return connectionStateDetails.isValid();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public Collection<ConnectionId> getConnectionIds() {
        // Returns a snapshot of the ids, so removing states while iterating it is allowed.
        return Lists.newArrayList(connectionStateMap.keySet());
    }

    /** {@inheritDoc} */
    @Override
    public void removeConnectionState(ConnectionId connId) {
        // Removes only the ConnectionState; the persistent detail map is left as is.
        connectionStateMap.remove(connId);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<ConnectionStateDetails> getConnectionStateDetails() {
        Collection<ConnectionState> connStates = connectionStateMap.values();
        // A set, so details shared by several connection states appear once, as decided by their
        // equals and hashCode.
        Collection<ConnectionStateDetails> connStateDetails = Sets.newHashSetWithExpectedSize(connStates.size());
        for (ConnectionState connState : connStates) {
            connStateDetails.add(connState.getConnectionStateDetails());
        }
        return connStateDetails;
    }

    /**
     * This method creates a ConnectionState object that is owned by the collector's registry
     *
     * @param connId -- The connection id
     * @param master -- master device of overlay
     * @param sched -- master schedule
     * @param props -- properties for the overlay
     *
     * @return -- created ConnectionState
     */
    private ConnectionState createConnState(ConnectionId connId, Device master,
        MasterSchedule sched, DlinkDeviceConfiguration props) {
        // The MODEL string must exactly match a DLinkRadioType constant name; otherwise valueOf
        // throws IllegalArgumentException, and a null model throws NullPointerException.
        DLinkRadioType radioType = DLinkRadioType.valueOf(master.getDataAsString(CoreDeviceData.MODEL));
        return new ConnectionState(connId, master, props, sched, radioType);
    }

    @Override
    public void masterNetworkDelete(MasterNetwork masterNetwork) {
        // A master whose serial is not registered is ignored; a second delete of the same network
        // returns here because the serial is removed at the end.
        if (!devicesBySerialNumber.containsKey(masterNetwork.getSerialNumber())) {
            return;
        }

        ConnectionId connectionId = masterNetwork.getConnectionId();
        ConnectionStateDetails connStateDetails = getConnectionStateDetails(connectionId);
        // Runs before the standalone and clustered branches, so both unshare the remote-device
        // details.
        if (connStateDetails != null) {
            connStateDetails.unshareContinuousRemoteDeviceDetails();
            connStateDetails.unshareAuthorizedRemoteDeviceDetails();
        }

        // A master with no cluster id is a standalone top structure: its remotes leave the device
        // map, its details are emptied and suspended, and its top-level entry is dropped. A
        // clustered master is only detached from its HRC parent, and its remotes stay registered.
        if (StringUtils.isEmpty(masterNetwork.getClusterId())) {
            // Each remote's serial number is taken through the DLinkUtils function so that it can
            // be removed from the device map.
            Collection<String> remoteSerialNumbers = Collections2.transform(masterNetwork.getRemotes(),
                DLinkUtils.getSerialNumberFromAuthorizedDeviceFunction());
    
            for (String serialNumber : remoteSerialNumbers) {
                devicesBySerialNumber.remove(serialNumber);
            }
            if (connStateDetails != null) {
                connStateDetails.clearDownstreamDevices();
    
                // The details object is kept but marked suspended once its downstream list is
                // emptied.
                connStateDetails.setSuspended(true);
            } else {
                logger.warn("No ConnectionStateDetails found for connection " + connectionId + " of " + masterNetwork);
            }
            // Removes the entry that masterNetworkAdd registered under the key made from the same
            // connection id.
            persistentConnectionStateDetailsMap.remove(ConnectionDetailKeyFactory.getKey(connectionId));
        } else {
            ConnectionDetailKey upstreamConnectionStateDetailsKey = findConnectionDetailKeyWithClusterId(
                    masterNetwork.getClusterId());
            if (upstreamConnectionStateDetailsKey != null) {
                AbstractPersistentConnectionStateDetails persistentConnStateDetails =
                        persistentConnectionStateDetailsMap.get(upstreamConnectionStateDetailsKey);
                // instanceof is also false for a missing entry, so only an HRC parent has the
                // member's details removed from its children.
                if (persistentConnStateDetails instanceof HRCConnectionStateDetails) {
                    HRCConnectionStateDetails parentHrc = (HRCConnectionStateDetails)persistentConnStateDetails;
                    ConnectionState connState = connectionStateMap.get(connectionId);
                    if (connState != null) {
                        parentHrc.removeChildConnectionStateDetails(connState.getConnectionStateDetails());
                    }
                }
            }
        }
        
        // The serial and connection state are removed last, because the lookups above still need
        // the connection state by id.
        devicesBySerialNumber.remove(masterNetwork.getSerialNumber());
        removeConnectionState(connectionId);
    }

    /** {@inheritDoc} */
    @Override
    public void masterNetworkAdd(MasterNetwork masterNetwork) {
        // A master serial already present makes the add a no-op, so repeated adds of the same
        // network are ignored.
        if (devicesBySerialNumber.containsKey(masterNetwork.getSerialNumber())) {
            return;
        }
        devicesBySerialNumber.put(masterNetwork.getSerialNumber(), masterNetwork.getMaster());
        for (Device remote : masterNetwork.getRemotes()) {
            // Remotes are registered by their own serial, and a remote whose serial is already in
            // the map overwrites the earlier device.
            devicesBySerialNumber.put(remote.getDataAsString(CoreDeviceData.SERIAL_NUMBER), remote);
        }
        
        ConnectionState connectionState = getConnectionState(masterNetwork.getConnectionId());
        boolean connectionStateExists = connectionState != null;
        
        // An existing state for this connection id absorbs the new master and remotes, and its
        // availability map and radio masters are reset; no new registration or top-structure entry
        // is made.
        if (connectionStateExists) {
            ConnectionStateDetails existingConnectionStateDetails = connectionState.getConnectionStateDetails();
            
            existingConnectionStateDetails.addMaster(masterNetwork.getMaster());
            addRemotes(existingConnectionStateDetails, masterNetwork.getRemotes());
            // The forgive-missed-polls count from the collection properties sets how the
            // availability map is reset.
            existingConnectionStateDetails.resetAvailabilityMap(masterNetwork.getCollectionProperties()
                    .getPassiveCollectionForgiveMissedPolls());
            existingConnectionStateDetails.resetRadioMasters();
            return;
        }

        // The existence check above found no state, so getOrCreateConnState builds a new one here;
        // it does not register it, which the next line does.
        connectionState = getOrCreateConnState(masterNetwork);
        connectionStateMap.put(connectionState.getConnectionId(), connectionState);
        
        ConnectionStateDetails masterConnectionStateDetails = connectionState.getConnectionStateDetails();
        
        if (StringUtils.isEmpty(masterNetwork.getClusterId())) {
            masterConnectionStateDetails.addDownstreamDevices(masterNetwork.getRemotes());
            // a master without a cluster is registered as a top structure
            persistentConnectionStateDetailsMap
                    .put(ConnectionDetailKeyFactory.getKey(masterNetwork.getConnectionId()), masterConnectionStateDetails);
        } else {
            // the master network belongs to a cluster; link it to its parent structure if that is an HRC
            ConnectionDetailKey key = findConnectionDetailKeyWithClusterId(masterNetwork.getClusterId());
            // With no structure registered under the cluster id, the member stays unlinked; in the
            // hot path the HRC is put into the map before its members are added, so this lookup
            // finds it.
            if (key != null) {
                AbstractPersistentConnectionStateDetails upstreamStructure = getPersistentConnectionStateDetails(key);
                // Only an HRC parent is linked here; a cold cluster links its merged details later
                // in redundantClusterAdd.
                if (upstreamStructure.isHRC()) {
                    setRelationshipBetweenHRCToMember(masterConnectionStateDetails, (HRCConnectionStateDetails)upstreamStructure);
                }
            }
        }        
    }
    
    /**
     * Links both directions and copies the member's downstream devices into the HRC as they are at
     * this call; this method does not pass on later changes to the member.
     */
    private void setRelationshipBetweenHRCToMember(ConnectionStateDetails memberInHrc, HRCConnectionStateDetails hrc) {
        memberInHrc.setParentConnectionStateDetails(hrc);
        hrc.addChildConnectionStateDetails(memberInHrc);
        hrc.addDownstreamDevices(memberInHrc.getDownstreamDevices());
    }
    
    /**
     * Package-private; returns the state already registered for the id, or builds one seeded with
     * the remotes, radio masters and an availability list sized by forgive-missed-polls, without
     * putting it in connectionStateMap.
     */
    ConnectionState getOrCreateConnState(MasterNetwork masterNetwork) {
        ConnectionState connState = getConnectionState(masterNetwork.getConnectionId());
        if (connState == null) {
            connState = createConnState(masterNetwork.getConnectionId(), masterNetwork.getMaster(),
                    masterNetwork.getMasterSchedule(), masterNetwork.getCollectionProperties());
            
            addRemotes(connState.getConnectionStateDetails(), masterNetwork.getRemotes());
            connState.resetRadioMasters();
            connState.resetAvailabilityList(masterNetwork.getCollectionProperties().getPassiveCollectionForgiveMissedPolls());
            logger.debug("Created a new {}", connState);
        }
        return connState;
    }
    
    @Override
    public void redundantClusterDelete(RedundantCluster cluster) {
        // Only a cluster whose every connection id is registered is deleted; for example, ids {A,
        // B} against a map holding {A} leave difference {B}, so the method returns untouched.
        if (CollectionUtils.isNotEmpty(Sets.difference(cluster.getConnectionIds(), connectionStateMap.keySet()).immutableCopy())) {
            // A connection id of the cluster is not in our map.
            return;
        }
        
        // The cluster's detail key is looked up by cluster id before any member is deleted.
        ConnectionDetailKey crcConnectionStateDetailsKey =
                findConnectionDetailKeyWithClusterId(cluster.getClusterId());
        
        Collection<MasterNetwork> masterNetworkMembers = cluster.getMasterNetworkMembers();
        if (CollectionUtils.isNotEmpty(masterNetworkMembers)) {
            for (MasterNetwork masterNetwork : masterNetworkMembers) {
                // Each member master is deleted first, removing its serial, its connection state
                // and its link to any HRC parent.
                masterNetworkDelete(masterNetwork);
            }
        }
        
        if (crcConnectionStateDetailsKey != null) {
            // The key came from persistentConnectionStateDetailsMap a moment earlier, so its entry
            // is taken to be present.
            getPersistentConnectionStateDetails(crcConnectionStateDetailsKey).clearDownstreamDevices();
        }
        
        // For a hot cluster each cold child is deleted recursively while the HRC entry still
        // exists, because that entry is removed only at the end. Each child's COLD branch
        // therefore finds the HRC and detaches from it.
        if (ClusterType.HOT.equals(cluster.getType())) {
            // a complete structure should be deleted, we need to separate out the CRC structures and then persistent structures
            for (RedundantCluster crc : ((HotRedundantCluster) cluster).getColdRedundantClusters()) {
                redundantClusterDelete(crc);  
            }
        } else if (ClusterType.COLD.equals(cluster.getType())) {
            // A null parent id gives a null key, and getPersistentConnectionStateDetails returns
            // null for it, which leads to the else branch.
            ConnectionDetailKey hrcConnectionStateDetailKey = findConnectionDetailKeyWithClusterId(cluster.getParentId());
            AbstractPersistentConnectionStateDetails upstreamStructure = getPersistentConnectionStateDetails(hrcConnectionStateDetailKey);

            if (upstreamStructure != null) {
                ((HRCConnectionStateDetails)upstreamStructure).removeChildConnectionStateDetails(cluster.getConnectionIds());
            } else {
                // A cold cluster with no parent structure was registered as a top structure, so
                // its entry is removed directly.
                persistentConnectionStateDetailsMap.remove(crcConnectionStateDetailsKey);
            }
        }
        
        // Only the top node drops every remote serial of the structure; member master serials were
        // already removed by masterNetworkDelete.
        if (cluster.isTopNode()) {
            for (Device remote : cluster.getAllRemotes()) {
                devicesBySerialNumber.remove(remote.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
            }
        }

        // Always delete the CLUSTER persistent connection state detail!
        persistentConnectionStateDetailsMap.remove(ConnectionDetailKeyFactory.getKey(cluster.getCluster()));
    }
    
    @Override
    public ConnectionDetailKey findConnectionDetailKeyWithClusterId(String clusterId) {
        // The null guard is needed because the predicate calls clusterId.equals.
        if (clusterId == null) {
            return null;
        }

        rwLock.readLock().lock();
        try {
            // Maps.filterEntries is a lazy view, so the emptiness check and getFirst each scan the
            // map; if several keys share the id, ConcurrentHashMap iteration order picks one.
            Map<ConnectionDetailKey, AbstractPersistentConnectionStateDetails> topConnectionStateDetails = Maps
                    .filterEntries(persistentConnectionStateDetailsMap, findConnectionStateDetailsKeyPredicate(clusterId));

            return MapUtils.isEmpty(topConnectionStateDetails) ? null : ListUtils.getFirst(topConnectionStateDetails.keySet());
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public AbstractPersistentConnectionStateDetails findConnectionDetailsWithClusterId(String clusterId) {
        // There is no null check here, so a null clusterId makes the predicate throw
        // NullPointerException as soon as the map holds an entry.
        rwLock.readLock().lock();
        try {
            Map<ConnectionDetailKey, AbstractPersistentConnectionStateDetails> topConnectionStateDetails = Maps
                    .filterEntries(persistentConnectionStateDetailsMap, findConnectionStateDetailsKeyPredicate(clusterId));

            return MapUtils.isEmpty(topConnectionStateDetails) ? null : ListUtils.getFirst(topConnectionStateDetails.values());
        } finally {
            rwLock.readLock().unlock();
        }
    }

    private Predicate<Map.Entry<ConnectionDetailKey, AbstractPersistentConnectionStateDetails>> findConnectionStateDetailsKeyPredicate(
            final String clusterId) {
        return new Predicate<Map.Entry<ConnectionDetailKey, AbstractPersistentConnectionStateDetails>>() {
            @Override
            public boolean apply(Map.Entry<ConnectionDetailKey, AbstractPersistentConnectionStateDetails> entry) {
                // Matches only when the key's id equals the cluster id exactly, using
                // String.equals.
                return clusterId.equals(entry.getKey().getId());
            }
        };
    }
    
    @Override
    public void redundantClusterAdd(RedundantCluster cluster) {
        // Any overlap with already registered connection ids aborts the whole add; for example,
        // ids {A, B} against a map holding {B} intersect in {B}, so nothing is added.
        if (CollectionUtils.isNotEmpty(Sets.intersection(connectionStateMap.keySet(), cluster.getConnectionIds()).immutableCopy())) {
            return;
        }

        Set<ConnectionId> connectionIds = cluster.getConnectionIds();
        // add the crc
        if (ClusterType.COLD.equals(cluster.getType())) {
            // Members are added first so that their ConnectionStates exist in connectionStateMap
            // before the merge below looks them up.
            for (MasterNetwork masterNetwork : cluster.getMasterNetworkMembers()) {
                masterNetworkAdd(masterNetwork);
            }
            
            // Only a cluster with exactly two connection ids is merged; the two states are taken
            // in the set's iteration order, and the states returned by the merged details replace
            // their map entries.
            if (connectionIds.size() == 2) {
                ConnectionId[] connectionIdsArray = Iterables.toArray(connectionIds, ConnectionId.class);
                ConnectionStateDetails crcDetails = connectionStateMap.get(connectionIdsArray[0]).getConnectionStateDetails()
                        .merge(connectionStateMap.get(connectionIdsArray[1]).getConnectionStateDetails());
                
                crcDetails.resetAvailabilityMap(cluster.getCollectionProperties().getPassiveCollectionForgiveMissedPolls());
                crcDetails.resetRadioMasters();
                ConnectionState[] connectionStates = Iterables.toArray(crcDetails.getConnStates(), ConnectionState.class);
                connectionStateMap.put(connectionStates[0].getConnectionId(), connectionStates[0]);
                connectionStateMap.put(connectionStates[1].getConnectionId(), connectionStates[1]);
            }
            
            // findAMaster picks one member whose details stand for the CRC; they are re-keyed from
            // their connection key to the cluster key.
            ConnectionStateDetails crc =
                    connectionStateMap.get(cluster.findAMaster().getConnectionId()).getConnectionStateDetails();
            ConnectionDetailKey oldConnKey = crc.getConnectionDetailKey();
            crc.setConnectionDetailKey(ConnectionDetailKeyFactory.getKey(cluster.getCluster()));
            ConnectionDetailKey topConnectionStateDetailsKey = findConnectionDetailKeyWithClusterId(cluster.getParentId());

            // With no parent, the CRC becomes a top structure under its cluster key, and the old
            // key is removed so it is not registered twice.
            if (topConnectionStateDetailsKey == null) {
                // no parent structure: register the crc as a top structure
                persistentConnectionStateDetailsMap.put(crc.getConnectionDetailKey(), crc);
                persistentConnectionStateDetailsMap.remove(oldConnKey);
            } else {
                AbstractPersistentConnectionStateDetails upStreamStructure =
                        getPersistentConnectionStateDetails(topConnectionStateDetailsKey);
                // With a parent, the CRC is linked into that structure, which is cast to
                // HRCConnectionStateDetails, and not put into the top-level map.
                setRelationshipBetweenHRCToMember(crc, (HRCConnectionStateDetails)upStreamStructure);
            }
        }
        
        // The HRC is registered before its members and cold children are added, so
        // masterNetworkAdd and the recursive cold adds find it by cluster id and link to it; its
        // radio type comes from one member master's MODEL.
        if (ClusterType.HOT.equals(cluster.getType())) {
            // add relevant top structure
            HRCConnectionStateDetails hrc = new HRCConnectionStateDetails(cluster.getClusterId(),
                    cluster.getCollectionProperties(), cluster.getMasterSchedule(),
                    DLinkRadioType.valueOf(cluster.findAMaster().getMaster().getDataAsString(CoreDeviceData.MODEL)));
            hrc.setConnectionDetailKey(ConnectionDetailKeyFactory.getKey(cluster.getCluster()));
            persistentConnectionStateDetailsMap.put(hrc.getConnectionDetailKey(), hrc);
            
            for (MasterNetwork masterNetwork : cluster.getMasterNetworkMembers()) {
                masterNetworkAdd(masterNetwork);
            }
            
            for (RedundantCluster crc : ((HotRedundantCluster) cluster).getColdRedundantClusters()) {
                redundantClusterAdd(crc);
            }
        }
    }

    @Override
    public void updateMasterScheduleAndCollectionProperties(Map<String, MasterSchedule> masterSchedule,
                                                            Map<String, DlinkDeviceConfiguration> collectionProperties) {
        // Each structure's key, as a string, looks up its schedule and properties; a key missing
        // from either map sets null.
        for (Map.Entry<ConnectionDetailKey, AbstractPersistentConnectionStateDetails> topStructureEntry : persistentConnectionStateDetailsMap
                .entrySet()) {
            String key = topStructureEntry.getKey().toString();
            topStructureEntry.getValue().setSchedule(masterSchedule.get(key));
            topStructureEntry.getValue().setProperties(collectionProperties.get(key));
        }
    }

    /**
     * Replaces an already known device, matched by serial number, with the given device.
     *
     * @param device
     */
    private void updateDevice(Device device) {
        // A device without a serial is skipped.
        String serial = device.getDataAsString(CoreDeviceData.SERIAL_NUMBER);
        if (serial == null) {
            return;
        }
        // findDeviceBySerial takes the read lock; called from clearAndUpdate, the thread already
        // holds the write lock, and ReentrantReadWriteLock lets a write holder also take the read
        // lock.
        Device authDevice = findDeviceBySerial(serial);
        if (authDevice == null) {
            return;
        }

        // Reached only for known serials, so this replaces an entry and never adds a device.
        devicesBySerialNumber.put(serial, device);
    }

    @Override
    public String toString() {
        // Prints only the keys of the cluster and device maps but whole entries of both connection
        // maps; clearAndUpdate logs it at debug level.
        StringBuilder sb = new StringBuilder();

        sb.append("\nDLink Registry Data:")
        .append("\n\tClusterIds:").append(clusterIdToCluster.keySet())
        .append("\n\tAuthorizedDevices:").append(devicesBySerialNumber.keySet())
        .append("\n\tConnectionStateMap:").append(connectionStateMap)
        .append("\n\tpersistentConnectStateDetailMap")
        .append(persistentConnectionStateDetailsMap);

        return sb.toString();
    }
}
