/*
 * Holds one host and port pair for reaching a DLink device over IP. Every public factory method
 * ends in getConnectionId(String, int), which builds a "host:port" string and looks it up in a
 * static Guava LoadingCache. On first use the cache loader parses that string back into a new
 * instance, so later calls with the same pair get the same object. Instances are immutable and
 * compare by value, so they also work as map keys when two equal instances are not the same
 * object.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.NetworkSerialNumbers;
import com.e2e.pulsenet.common.model.dlink.UnitAddresses;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that abstracts the IP address & port combination needed to communicate with a DLink device by an IP-based
 * connection.
 * <p>
 * NOTE: Equality testing supports its use as a map key.
 */
public class ConnectionId {
    private static final String CONNECTION_KEY_SEPARATOR = ":";

    private static final LoadingCache<String, ConnectionId> connectionIdCache = CacheBuilder.newBuilder().build(
            new CacheLoader<String, ConnectionId>() {
                @Override
                public ConnectionId load(String connectionKey) throws Exception {
                    // A key without ':' (including null) is rejected here; getUnchecked then
                    // rethrows the failure wrapped in an UncheckedExecutionException.
                    Preconditions.checkArgument(StringUtils.contains(connectionKey, CONNECTION_KEY_SEPARATOR),
                            "Connection key is null or not valid");

                    String[] connTokens = connectionKey.split(CONNECTION_KEY_SEPARATOR);
                    Preconditions.checkArgument(connTokens.length == 2, "Connection key must have host and port");

                    return new ConnectionId(StringUtils.trimToEmpty(connTokens[0]),
                            Integer.parseInt(StringUtils.trimToEmpty(connTokens[1])));
                }
            });

    private final String ipAddress;
    private final int port;

    private ConnectionId(final String ipAddress, final int port) {
        Preconditions.checkArgument((ipAddress != null) && (port >= 0), "IpAddress & port must be valid");

        this.ipAddress = ipAddress;
        this.port = port;
    }

    public static ConnectionId getConnectionId(final String host, final int port) {
        Preconditions.checkArgument(host != null, "Host must be valid");

        return connectionIdCache.getUnchecked(host + CONNECTION_KEY_SEPARATOR + port);
    }

    public static ConnectionId getConnectionId(final String host, final String port) {
        Preconditions.checkArgument((host != null) && (port != null), "Host and port must be valid");

        // The port string is parsed before the cache is reached, so "abc" throws
        // NumberFormatException here.
        return getConnectionId(host, Integer.parseInt(port));
    }

    public static ConnectionId getConnectionId(final UnitAddresses unitAddress) {
        Preconditions.checkArgument(unitAddress != null, "UnitAddress must not be null");

        return getConnectionId(unitAddress.getIpAddress(), Integer.toString(unitAddress.getPort()));
    }

    public static ConnectionId getConnectionId(final NetworkSerialNumbers networkSerialNumbers) {
        Preconditions.checkArgument(networkSerialNumbers != null, "networkSerialNumbers must not be null");

        return getConnectionId(networkSerialNumbers.getIpAddress(), Integer.toString(networkSerialNumbers.getPort()));
    }

    public static ConnectionId getConnectionId(final Device device) {
        Preconditions.checkArgument(device != null, "Device must not be null");

        return getConnectionId(device.getDataAsString(CoreDeviceData.IP_ADDRESS),
                device.getDataAsInteger(CoreDeviceData.PORT).intValue());
    }

    public static ConnectionId getConnectionId(final DLinkMasterContext context) {
        Preconditions.checkArgument(context != null, "DLink master context must not be null");

        return getConnectionId(context.getHostAddress(), context.getDLinkTCPPort());
    }

    @Override
    public int hashCode() {
        // This uses the same two fields as equals, so equal instances hash alike.
        return ipAddress.hashCode() ^ port;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ConnectionId)) {
            return false;
        }
        ConnectionId other = (ConnectionId) obj;
        return (port == other.port) && (other.ipAddress.equals(ipAddress));
    }

    @Override
    public String toString() {
        // This prints '/' rather than ':', so the output is not a valid cache key.
        return ipAddress + "/" + port;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }
}
