/*
 * Only the two delete callbacks declare the checked MasterNetworkDeleteException, so an
 * implementation may reject a removal but never an addition. Schedule and collection-property
 * updates arrive in one call as two String-keyed maps.
 */
package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.registry.exception.MasterNetworkDeleteException;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;

import java.util.Map;

/**
 * Listener for changes to master networks, redundant clusters, master schedules and collection properties
 */
public interface AspChangeListener {
  void masterNetworkDelete(MasterNetwork masterNetwork) throws MasterNetworkDeleteException;

  void masterNetworkAdd(MasterNetwork masterNetwork);

  void redundantClusterDelete(RedundantCluster redundantCluster) throws MasterNetworkDeleteException;

  void redundantClusterAdd(RedundantCluster redundantCluster);

  void updateMasterScheduleAndCollectionProperties(Map<String, MasterSchedule> masterSchedules, Map<String, DlinkDeviceConfiguration> collectionProperties);
}
