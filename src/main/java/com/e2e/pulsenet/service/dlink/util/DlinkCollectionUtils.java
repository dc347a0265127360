/*
 * Finds the parent device for a remote device from the cluster of its authorized master. It looks
 * up that cluster through the DLink device service and returns the top entry of the cluster's
 * topology. When no cluster is found, it builds a device with TopologyUtils.createEmptyPnSdRadio
 * from the master device instead.
 */
package com.e2e.pulsenet.service.dlink.util;

import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.device.Device;

public class DlinkCollectionUtils {

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static DlinkCollectionUtils _this = new DlinkCollectionUtils();

	private DlinkCollectionUtils() {
	}

	public static DlinkCollectionUtils getInstance() {
		return _this;
	}

	public Device findParentForRemote(Device masterDevice,
			Device authorizedMasterDevice) {
		Cluster cluster = findClusterForDevice(authorizedMasterDevice);
		// A null authorized master also gives a null cluster here.
		if (cluster == null) {
			return TopologyUtils.createEmptyPnSdRadio(masterDevice);
		}
		return TopologyUtils.retrieveTopCluster(TopologyUtils
				.createClusterTopology(cluster));
	}

	/**
	 * Package-private so the lookup can be called or overridden apart from findParentForRemote. It
	 * returns null without calling the service when the master is null.
	 */
	Cluster findClusterForDevice(Device authorizedMasterDevice) {
		return authorizedMasterDevice != null ? DlinkServiceLocator
				.getDlinkDeviceService().findClusterForDevice(
						authorizedMasterDevice) : null;
	}
}
