/*
 * Keeps one DLinkPersistentConnection object per cluster of masters, and every ConnectionId that
 * the device service lists for that cluster shares it. Exclusive use of the object is handed out
 * through its ReentrantLock. connect and connectToCluster return with that lock still held on
 * success, so each successful call must be paired with disconnect on the same thread, which
 * releases it; on failure they release it themselves. Ids marked persistent keep their connection
 * open across disconnect calls until removePersistentConnection drops them. The connection map and
 * the persistent id set are both guarded by the monitor of connections. A new object's connection
 * type comes from per-device configuration, then seeded masters, then the global setting.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.DlinkConnectionType;
import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.pulsenet.common.model.dlink.SeededMaster;
import com.e2e.pulsenet.service.dlink.common.DLinkPersistentConnection;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.configuration.DeviceConfigurationService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ConnectionManager {
	private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

	@Inject private ConfigurationService configurationService;
	@Inject private DeviceConfigurationService deviceConfigurationService;
	@Inject private DlinkDeviceService dlinkDeviceService;
	@Inject private DataSubmitter dataSubmitter;

	/**
	 * Only the id that first created an object is a key here; other ids of the same cluster reach
	 * that object through findExistingConnectionForCluster.
	 */
	private final Map<ConnectionId, DLinkPersistentConnection> connections = Maps.newHashMap();
	/**
	 * Ids whose cluster connection is to be kept open; every write happens under the monitor of
	 * connections.
	 */
	private final Set<ConnectionId> persistentConnections = Sets.newHashSet();

	/**
	 * Global fallback used by getConnectionType(ConnectionId); it stays null until
	 * setConnectionType is called.
	 */
	private DlinkConnectionType connectionType;
	/**
	 * These four values are passed to each DLinkPersistentConnection when it is constructed, so
	 * changing them later affects only objects created afterwards.
	 */
	private int maxConnectionRetries = 3;
	private int directedTimeoutMillis = 30000;
	private int minDirectedRequestGapMillis = 1000;
	private int maxTrendingRequestGapMillis = 30000;


	/**
	 * On success this returns with the connection lock still held for the caller, who gives it up
	 * through disconnect. The lock is taken before the try because an InterruptedException from
	 * lockInterruptibly means nothing was acquired and nothing must be unlocked.
	 */
	private IDLinkConnection connect(DLinkPersistentConnection conn, ConnectionId connId)
			throws SocketException, IOException, InterruptedException {
		logger.debug("Starting connect to : " + connId + "...");
		// Set only on failure, so the finally block unlocks only when connecting failed and leaves
		// the lock held on success.
		Throwable exception = null;
		final Lock lock = conn.getLock();
		lock.lockInterruptibly();

		try {
			doConnect(connId, conn);
			return conn;
		} catch (SocketException e) {
			exception = e;
			throw e;
		} catch (IOException e) {
			exception = e;
			throw e;
		} catch (RuntimeException e) {
			exception = e;
			throw e;
		}
		finally {
			if(exception != null) {
				lock.unlock();
				logger.warn("Master {} - Unable to connect to terminal server (exception= {})", connId.toString(), exception.getClass().getName());
			}
		}
	}

	/**
	 * Going through the cluster lookup first means any id of a cluster ends up on the same object
	 * and the same lock.
	 */
	public IDLinkConnection connect(ConnectionId connId) throws SocketException, IOException, InterruptedException {
		return connect(getOrCreateConnectionForCluster(connId), connId);
	}

	/**
	 * Makes at most one attempt per master listed in connStateDetails: doConnect first, then
	 * reconnect on the same object for each later attempt.
	 */
	public IDLinkConnection connectToCluster(ConnectionId connId, ConnectionStateDetails connStateDetails)
			throws SocketException, IOException, InterruptedException {
		logger.debug("Starting cluster connect to : " + connId + "...");
		final int numMastersInCluster = connStateDetails.getMasters().size();

		final DLinkPersistentConnection conn = getOrCreateConnectionForCluster(connId);

		Throwable exception = null;
		final Lock lock = conn.getLock();
		lock.lockInterruptibly();
		try {
			SocketException lastSocketException = null;
			IOException lastIoException = null;
			// With three masters where attempt 1 fails with IOException, attempt 2 with
			// SocketException and attempt 3 with IOException, the loop ends and the
			// SocketException from attempt 2 is thrown.
			for(int i = 0; i < numMastersInCluster; ++i) {
				try {
					if(i == 0) {
						doConnect(connId, conn);
					}
					else {
						conn.reconnect();
					}
					return conn;
				} catch (SocketException e) {
					// SocketException is caught before IOException because it is a subclass of it;
					// either way the loop moves on to the next master.
					lastSocketException = e;
				} catch (IOException e) {
					lastIoException = e;
				}
			}

			// A SocketException from any attempt is thrown in preference to a plain IOException,
			// even a later one.
			if(lastSocketException != null) {
				throw lastSocketException;
			}
			else if(lastIoException != null) {
				throw lastIoException;
			}

			return null;
		} catch (SocketException e) {
			// Exceptions rethrown from the loop land in these outer catches, so the lock is
			// released when every attempt has failed.
			exception = e;
			throw e;
		} catch (IOException e) {
			exception = e;
			throw e;
		} catch (RuntimeException e) {
			exception = e;
			throw e;
		}
		finally {
			if(exception != null) {
				lock.unlock();
				logger.warn("Master {} - Unable to connect to terminal server (exception= {})", connId.toString(), exception.getClass().getName());
			}
		}
	}

	/**
	 * A pipeline context disconnect never destroys the connection object.
	 */
	public void disconnect(DLinkMasterContext context) throws IOException {
		disconnect(ConnectionId.getConnectionId(context), false);
	}

	/**
	 * Must run on the thread that got the lock from connect or connectToCluster, and it releases
	 * that lock once. If no object exists yet, one is created, and because its lock is not held
	 * the method returns early.
	 */
	public void disconnect(ConnectionId connId, boolean destroyConnection) throws IOException {
		logger.debug("Starting disconnect from: " + connId + "...");
		final DLinkPersistentConnection conn = getOrCreateConnectionForCluster(connId);
		// synchronize the connection to ensure we are not in the middle of a
		// reconnect from a fail-over.
		synchronized (conn) {
			ReentrantLock lock = conn.getLock();
			if (!lock.isHeldByCurrentThread()) {
				// the lock is not held by this thread, so there is nothing more to do.
				logger.error("Attempting to disconnect from a host to which a connection was not made: " + connId);
				return;
			}

			try {
				// if there is no persistent connection open to this master, go
				// ahead and disconnect.
				final boolean persistent = isPersistentConnectionOpen(connId);
				// A connection that is already closed is left alone, as is any connection whose
				// cluster is marked persistent.
				if (!persistent && conn.isConnected()) {
					logger.debug("No persistent connection open to " + connId + ", dropping connection");
					conn.disconnect();
					if (destroyConnection) {
						// The object is dropped only when no thread is queued on its lock, so a
						// waiting thread does not later lock an object that was closed and removed
						// from the map.
						if (lock.getQueueLength() == 0) {
							logger.debug("No other threads waiting for connection lock, removing connection");
							removeAllConnections(connId);
						}
						else {
							logger.debug("Another thread is waiting for connection lock, not removing connection");
						}
					}
				}
				else {
					logger.debug("Persistent connection open to " + connId + ", will not disconnect");
				}
			}
			finally {
				lock.unlock();
			}
		}
	}

	public boolean isPersistentConnectionOpen(DLinkMasterContext context) {
		return isPersistentConnectionOpen(ConnectionId.getConnectionId(context));
	}

	public boolean isPersistentConnectionOpen(ConnectionId connId) {
		// Check for persistent connections.

		return getPersistentConnectionForCluster(connId) != null;
	}

	/**
	 * Returns null when the cluster has no object or when the id keying it is not marked
	 * persistent; a null lookup result is never in the set.
	 */
	public DLinkPersistentConnection getPersistentConnectionForCluster(ConnectionId connId) {
		final ConnectionId clusterConnectionId = findExistingConnectionForCluster(connId);

		final DLinkPersistentConnection connection;
		synchronized(connections) {
			connection = persistentConnections.contains(clusterConnectionId) ? connections.get(clusterConnectionId) : null;
		}
		return connection;
	}

	/**
	 * The cluster is marked persistent before connecting, and the mark stays even when the connect
	 * throws an IOException, which is only logged. The lock covers just the connect and is
	 * released afterwards; the connection stays open because disconnect skips persistent clusters.
	 */
	public void establishPersistentConnection(ConnectionId connId) {

		if (isPersistentConnectionOpen(connId)) {
			return;
		}

		logger.debug("Establishing persistent connection for: " + connId);

		final DLinkPersistentConnection conn = getOrCreateConnectionForCluster(connId);

		final Lock lock = conn.getLock();
		// Uses lock() rather than lockInterruptibly, so this waits through interrupts.
		lock.lock();

		try {
			synchronized (connections) {
				// Marks the id that keys the connection object, which may be another id of the
				// same cluster.
				final ConnectionId clusterConnId = findExistingConnectionForCluster(connId);
				persistentConnections.add(clusterConnId != null ? clusterConnId : connId);
			}

			// connect
			doConnect(connId, conn);
		} catch (IOException e) {
			logger.debug("Exception during establishPersistentConnection, continuing", e);
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * A null id, or a cluster that is not persistent, does nothing. Under the connection lock it
	 * removes every id of the cluster from the map, closing each removed object, and from the
	 * persistent set. It then disconnects the object if it is still connected; an IOException is
	 * logged, not thrown.
	 */
	public void removePersistentConnection(ConnectionId connId) {
		final DLinkPersistentConnection conn = connId != null ? getPersistentConnectionForCluster(connId) : null;

		if (conn != null) {
			logger.debug("Removing persistent connection for: " + connId);

			final Lock lock = conn.getLock();
			lock.lock();
			try {
				// remove persistent connections from this cluster
				removeAllPersistentConnections(connId);

				//if there is a conflict with other threads, they will ultimately take care of the connection.
				synchronized (conn) {
					if (conn.isConnected()) {
						conn.disconnect();
					}
				}

				logger.debug("disconnect persistent connection for: " + connId + " succeeded.");
			} catch (IOException e) {
				logger.error("got io exception while removing persistent connection", e);
			} finally {
				lock.unlock();
			}
		}
	}

	public void removeAllPersistentConnections() {
		final List<ConnectionId> connIds;
		synchronized (connections) {
			connIds = Lists.newArrayList(persistentConnections);
		}
		// Iterates over a copy because removePersistentConnection removes ids from
		// persistentConnections while the loop runs. The monitor of connections is not held here,
		// as removePersistentConnection takes a connection lock, and a thread holding that lock
		// takes the monitor in disconnect.
		for (ConnectionId connId : connIds) {
			removePersistentConnection(connId);
		}
	}

	/**
	 * Comes from the device service's state details for the cluster; it is empty when the service
	 * has none for connId.
	 */
	Collection<ConnectionId/* each potentially pointing to same client */> getAllConnIds(ConnectionId connId) {
		final ConnectionStateDetails connStateDetails = dlinkDeviceService.getConnectionStateDetails(connId);
		return connStateDetails != null ? connStateDetails.getConnectionIds() : Collections.emptyList();
	}

	/**
	 * Closes and drops each cluster id's object but leaves persistent marks in place.
	 */
	void removeAllConnections(ConnectionId connId) {
		synchronized (connections) {
			for (ConnectionId clusterConnId : getAllConnIds(connId)) {
				removePooledConnection(clusterConnId);
			}
		}
	}

	/**
	 * Same as removeAllConnections but also clears the persistent mark of every cluster id.
	 */
	void removeAllPersistentConnections(ConnectionId connId) {
		synchronized (connections) {
			for (ConnectionId clusterConnId : getAllConnIds(connId)) {
				removePooledConnection(clusterConnId);
				persistentConnections.remove(clusterConnId);
			}
		}
	}

	/**
	 * Returns connId if it keys an object, otherwise the first other cluster id in iteration order
	 * that does, or null. For example, if ids A and B share a cluster and B keys the object, a
	 * lookup for A returns B.
	 */
	ConnectionId findExistingConnectionForCluster(ConnectionId connId) {
		ConnectionId detailConnId;
		synchronized (connections) {
			if (connections.containsKey(connId)) {
				return connId;
			}

			// The device service is queried while the monitor of connections is held.
			final Collection<ConnectionId> connIds = getAllConnIds(connId);
			for (Iterator<ConnectionId> iterator = connIds.iterator(); iterator.hasNext();) {
				detailConnId = iterator.next();
				// for cluster masters, one or more will point to the same client/connection.
				if (!detailConnId.equals(connId) && connections.containsKey(detailConnId)) {
					return detailConnId;
				}
			}

			return null;
		}

	}

	/**
	 * Lookup and creation share one monitor block, so two threads asking with ids of the same
	 * cluster cannot both create an object. A new object is keyed by the requested id, and its
	 * connection type is resolved once, here.
	 */
	DLinkPersistentConnection getOrCreateConnectionForCluster(ConnectionId connId) {
		synchronized (connections) {
			final ConnectionId clusterConnId = findExistingConnectionForCluster(connId);
			DLinkPersistentConnection conn = clusterConnId != null ? connections.get(clusterConnId) : null;
			if (conn != null) {
				logger.debug("found existing connection object for: " + connId);
				return conn;
			}
			else {
				logger.debug("creating new connection object for: " + connId);

				conn = new DLinkPersistentConnection(maxConnectionRetries, directedTimeoutMillis,
						minDirectedRequestGapMillis, maxTrendingRequestGapMillis, getConnectionType(connId), dataSubmitter);

				connections.put(connId, conn);
			}

			return conn;
		}
	}

	/**
	 * Callers hold the monitor of connections. A missing key removes null, which closeQuietly
	 * ignores, and close errors are suppressed.
	 */
	private void removePooledConnection(ConnectionId connId) {
		IOUtils.closeQuietly(connections.remove(connId));
	}

	/**
	 * A null conn does nothing. Under the object's monitor, which disconnect also takes, an open
	 * connection is reconnected and a closed one is connected to connId; the callers shown hold
	 * the connection lock while calling this.
	 */
	void doConnect(ConnectionId connId, DLinkPersistentConnection conn)
			throws SocketException, IOException {

		if (conn == null) {
			return;
		}

		synchronized (conn) {
			if (conn.isConnected()) {
				conn.reconnect();
			}
			else {
				conn.connect(connId);
			}
		}
	}

	/**
	 * @return the connectionType
	 */
	public DlinkConnectionType getConnectionType() {
		return connectionType;
	}

	/**
	 * @return the maxConnectionRetries
	 */
	public int getMaxConnectionRetries() {
		return maxConnectionRetries;
	}

	/**
	 * @param maxConnectionRetries
	 *            the maxConnectionRetries to set
	 */
	public void setMaxConnectionRetries(int maxConnectionRetries) {
		this.maxConnectionRetries = maxConnectionRetries;
	}

	/**
	 * @return the directedTimeoutMillis
	 */
	public int getDirectedTimeoutMillis() {
		return directedTimeoutMillis;
	}

	/**
	 * @param directedTimeoutMillis
	 *            the directedTimeoutMillis to set
	 */
	public void setDirectedTimeoutMillis(int directedTimeoutMillis) {
		this.directedTimeoutMillis = directedTimeoutMillis;
	}

	/**
	 * @return the minDirectedRequestGapMillis
	 */
	public int getMinDirectedRequestGapMillis() {
		return minDirectedRequestGapMillis;
	}

	/**
	 * @param minDirectedRequestGapMillis
	 *            the minDirectedRequestGapMillis to set
	 */
	public void setMinDirectedRequestGapMillis(int minDirectedRequestGapMillis) {
		this.minDirectedRequestGapMillis = minDirectedRequestGapMillis;
	}

	/**
	 * @return the maxTrendingRequestGapMillis
	 */
	public int getMaxTrendingRequestGapMillis() {
		return maxTrendingRequestGapMillis;
	}

	/**
	 * @param maxTrendingRequestGapMillis
	 *            the maxTrendingRequestGapMillis to set
	 */
	public void setMaxTrendingRequestGapMillis(int maxTrendingRequestGapMillis) {
		this.maxTrendingRequestGapMillis = maxTrendingRequestGapMillis;
	}

	/**
	 * Returns null when no authorized master matches the ip and port, or when that master has no
	 * DlinkDeviceConfiguration.
	 */
	private DlinkConnectionType getConnectionTypeFromAuthorizedDevices(ConnectionId connId) {
		// pull from DlinkDeviceConfiguration
		final Device master = DLinkUtils.findMasterByIpAddressAndPort(dlinkDeviceService.getAllAuthorizedDevices(),
				connId.getIpAddress(), connId.getPort());

		DlinkDeviceConfiguration dlinkConfiguration = null;

		logger.debug("getConnectionTypeFromAuthorizedDevices: master=" + master);
		if (master != null) {
			dlinkConfiguration = deviceConfigurationService.retrieveConfiguration(master.getId(), DlinkDeviceConfiguration.class);
			if (dlinkConfiguration != null) {
				logger.debug("getConnectionTypeFromAuthorizedDevices: dlinkConnectionType=" + dlinkConfiguration.getConnectionType());
			}
		}
		return master != null && dlinkConfiguration != null ? dlinkConfiguration.getConnectionType() : null;
	}

	private DlinkConnectionType getConnectionTypeFromSeededMasters(ConnectionId connId) {
		DlinkConnectionType connType = null;
		final DlinkServiceConfiguration dlinkServiceConfiguration = configurationService
				.retrieveConfiguration(DlinkServiceConfiguration.class);
		if (dlinkServiceConfiguration == null) {
			return null;
		}

		// Ports are compared as values. With several matches the last one wins because the loop
		// does not stop.
		for (SeededMaster sm : dlinkServiceConfiguration.getSeededMasters()) {
			if (connId.getIpAddress().equals(sm.getIpAddress())
					&& Integer.valueOf(connId.getPort()).equals(sm.getPort())) {
				connType = sm.getConnectionType();
			}
		}
		logger.debug("getConnectionTypeFromSeededMasters: dlinkConnectionType=" + connType);
		return connType;
	}

	/*
	 * Will get ConnectionType from either DlinkDeviceConfiguration's per master
	 * device configuration, ConfigurationService's seeded masters
	 * configuration, or the global connection type
	 *
	 * @param connId - ConnectionId
	 *
	 * @return the connectionType
	 */
	DlinkConnectionType getConnectionType(ConnectionId connId) {
		// Example: a master with device configuration uses its type. With no such master but a
		// seeded master at the same ip and port, the seeded type is used. Otherwise the global
		// type is used, which is null if it was never set.
		DlinkConnectionType connType = getConnectionTypeFromAuthorizedDevices(connId);
		if (connType == null) {
			connType = getConnectionTypeFromSeededMasters(connId);
			if (connType == null) {
				connType = getConnectionType();
				logger.debug("getConnectionType: using global dlinkConnectionType=" + connType);
			}
		}

		logger.debug("getConnectionType: " + connType);

		return connType;
	}

	/**
	 * @param connectionType
	 *            the connectionType to set
	 */
	public void setConnectionType(DlinkConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	public DataSubmitter getDataSubmitter() {
		return dataSubmitter;
	}

	/**
	 * The device's own TLS passphrase data wins; the seeded masters are consulted only when it is
	 * absent, and null is returned when neither yields one.
	 */
	public String getTlsPassphrase(String ipAddress, Integer port) {
		String passphrase = null;

		final Device device = dlinkDeviceService.findDeviceByIpAndPort(ipAddress, port);
		if (device != null) {
			passphrase = device.getDataAsString(CoreDeviceData.TLS_PASSPHRASE);
		}

		// If the device is null or does not have a configured passphrase
		// then hit the SeededMasters list in the DlinkServiceConfiguration
		if (passphrase == null) {
			final DlinkServiceConfiguration dlinkServiceConfiguration = configurationService
					.retrieveConfiguration(DlinkServiceConfiguration.class);
			if (dlinkServiceConfiguration == null) {
				return null;
			}

			// Same port value match as for seeded connection types, with the last match winning.
			for (SeededMaster sm : dlinkServiceConfiguration.getSeededMasters()) {
				// ipAddress must be non-null when this fallback runs since equals is called on it;
				// a null port never matches.
				if (ipAddress.equals(sm.getIpAddress()) && port != null && port.equals(sm.getPort())) {
					passphrase = sm.getTlsPassphrase();
				}
			}
		}

		return passphrase;
	}

	@Override
	public String toString() {
		return "ConnectionManager [persistentConnections=" + persistentConnections + ", connections=" + connections
				+ "]";
	}


}
