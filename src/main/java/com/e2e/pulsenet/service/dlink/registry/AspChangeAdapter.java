/*
 * Abstract base for change listeners that redeclares every listener method as abstract without a
 * throws clause. Subclasses therefore cannot throw the checked MasterNetworkDeleteException from
 * the delete callbacks, and callers holding this type need not catch it.
 */
package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;

import java.util.Map;

public abstract class AspChangeAdapter implements AspChangeListener {
  @Override
  public abstract void masterNetworkDelete(MasterNetwork masterNetwork);

  @Override
  public abstract void masterNetworkAdd(MasterNetwork masterNetwork);

  @Override
  public abstract void redundantClusterDelete(RedundantCluster redundantCluster);

  @Override
  public abstract void redundantClusterAdd(RedundantCluster redundantCluster);

  @Override
  public abstract void updateMasterScheduleAndCollectionProperties(Map<String, MasterSchedule> masterSchedules,
                                                                   Map<String, DlinkDeviceConfiguration> collectionProperties);
}
