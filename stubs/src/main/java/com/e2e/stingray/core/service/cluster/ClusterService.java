// Stand-in for the platform's cluster store: clusters/<id>.json of the data folder; updates are merged into the stored file.
package com.e2e.stingray.core.service.cluster;

import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.service.DataFolder;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Default
@CoreClusterService
@ApplicationScoped
public class ClusterService {

	public Iterable<Cluster> retrieveClusters() {
		return DataFolder.readAll("clusters", Cluster.class);
	}

	/** The stored cluster, or null when unknown. */
	public Cluster retrieveCluster(String id) {
		return DataFolder.read("clusters", id, Cluster.class);
	}

	/** Merges the cluster's data into the stored cluster (stored when new); type and other stored fields are kept. */
	public void updateCluster(Cluster cluster) {
		DataFolder.update("clusters", cluster.getId(), Cluster.class, stored -> {
			if (stored == null) {
				return cluster;
			}
			cluster.getData().forEach(stored::setData);
			return stored;
		});
	}
}
