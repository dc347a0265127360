/*
 * Key that wraps a Cluster and reports that cluster's id as its own id; it defines no equals, so
 * ConnectionDetailKeyFactory caches one instance per equal cluster.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.stingray.core.data.model.cluster.Cluster;

/**
 * Class that represents the key for {@link com.e2e.pulsenet.service.dlink.registry.RedundantCluster}.
 * 
 */
public class ClusterKey extends ConnectionDetailKey {
    private Cluster cluster;

    public ClusterKey(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public String getId() {
        return getCluster().getId();
    }

    public Cluster getCluster() {
        return cluster;
    }
}
