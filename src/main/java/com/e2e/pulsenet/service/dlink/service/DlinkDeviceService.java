/*
 * Declares the device registry that DlinkServiceImpl reads and rewrites: it supplies the DLink
 * device list, clusters, and live and persistent connection state. DlinkServiceImpl revalidates
 * the device network and hands the result to clearAndUpdate. Because the interface extends
 * AspChangeListener, implementations also receive ASP change events once registered with
 * PropertyChangeProcessor.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.registry.AspChangeListener;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.Collection;
import java.util.List;

/**
 * DlinkServiceImpl registers the implementation as a PropertyChangeProcessor listener in
 * startService and removes all listeners in stopService.
 */
public interface DlinkDeviceService extends AspChangeListener {
	List<Device> getDlinkDevices();
	/**
	 * For device database events other than inserts, DlinkServiceImpl treats a non-null result
	 * here as proof that the event concerns a DLink device.
	 */
	Device findDeviceBySerial(String serialId);
	Device findDeviceByIpAndPort(String ip, Integer port);
	boolean containsDevice(String id);
	/**
	 * DlinkServiceImpl calls this only after validation returned a non-null network, passing the
	 * same device list it validated.
	 */
	void clearAndUpdate(MonitoredNetwork network, List<Device> devices);
	Cluster findClusterForDevice(Device device);
	Cluster getCluster(String id);
	Collection<Device> getNotBlackedoutAuthorizedDevices();
	Collection<Device> getAllAuthorizedDevices();
	ConnectionState getConnectionState(Device device);
	ConnectionState getConnectionState(ConnectionId connectionId);
	void addPersistentConnectionStateDetails(ConnectionDetailKey connectionKey, AbstractPersistentConnectionStateDetails connectionDetails);
	void removePersistentConnectionStateDetails(ConnectionDetailKey connectionKey);
    /**
     * When this collection is empty, DlinkServiceImpl validates with FaultToleranceStrategy;
     * otherwise it uses FailFastStrategy.
     */
    Collection<AbstractPersistentConnectionStateDetails> getAllPersistentConnectionStateDetails();
	AbstractPersistentConnectionStateDetails getPersistentConnectionStateDetails(ConnectionDetailKey key);
	Collection<AbstractPersistentConnectionStateDetails> getAllActivePersistentConnectionStateDetails();
	ConnectionStateDetails getConnectionStateDetails(Device device);
	ConnectionStateDetails getConnectionStateDetails(ConnectionId connectionId);
	ConnectionStateDetails getConnectionStateDetails(DLinkMasterContext context);
	Iterable<ConnectionState> getConnectionStates();
	Iterable<ConnectionState> getActiveConnectionStates();
	Collection<ConnectionId> getConnectionIds();
    Collection<ConnectionStateDetails> getConnectionStateDetails();
	void removeConnectionState(ConnectionId connectionId);
	ConnectionDetailKey findConnectionDetailKeyWithClusterId(String clusterId);
	AbstractPersistentConnectionStateDetails findConnectionDetailsWithClusterId(String clusterId);
}
