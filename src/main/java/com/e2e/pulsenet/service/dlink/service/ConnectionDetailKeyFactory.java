package com.e2e.pulsenet.service.dlink.service;

import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

/**
 * Factory that provides key instances
 */
public class ConnectionDetailKeyFactory {

    /**
     * Unbounded and never evicted, so one key per equal Cluster lives as long as the class.
     * Lookups use Cluster equals/hashCode, so changing those fields after caching yields a
     * different key.
     */
    private final static LoadingCache<Cluster, ConnectionDetailKey> clusterKeyCache =
            CacheBuilder.newBuilder().build(new CacheLoader<Cluster, ConnectionDetailKey>() {
                @Override
                public ConnectionDetailKey load(Cluster cluster) throws Exception {
                    return new ClusterKey(cluster);
                }
            });

    private final static LoadingCache<ConnectionId, ConnectionDetailKey> masterKeyCache =
            CacheBuilder.newBuilder().build(new CacheLoader<ConnectionId, ConnectionDetailKey>() {
                @Override
                public ConnectionDetailKey load(ConnectionId connectionId) throws Exception {
                    return new MasterKey(connectionId);
                }
            });

    /**
     * Gets the key instance for the specified cluster.
     * <p>
     * NOTE: equal clusters share the same key instance - this way we don't have to manage equality comparison.
     *
     * @param cluster
     *            the key's associated cluster
     * @return the key instance for the specified cluster
     */
    public static ConnectionDetailKey getKey(Cluster cluster) {
        // Null returns null because LoadingCache does not accept null keys.
        return cluster == null ? null : clusterKeyCache.getUnchecked(cluster);
    }

    /**
     * Gets the key instance for the specified master network.
     * <p>
     * NOTE: all master networks with the same connection id share the same key instance - this way we don't have to
     * manage equality comparison.
     *
     * @param connectionId
     *            the id of the master network
     * @return the key instance for the specified connection id
     */
    public static ConnectionDetailKey getKey(ConnectionId connectionId) {
        // Matching uses ConnectionId equality, so equal host and port always map to the same key
        // instance.
        return connectionId == null ? null : masterKeyCache.getUnchecked(connectionId);
    }
}
