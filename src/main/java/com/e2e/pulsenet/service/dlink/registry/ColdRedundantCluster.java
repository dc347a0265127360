/*
 * Models a cold redundant cluster whose members are master networks only, and answers each query
 * by walking those members. The group sequence makes Bean Validation check the CRC group first,
 * including the 1-to-2 size rule on getConnectionIds, and checks the default constraints only if
 * that group passes.
 */
package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.CRCConstraintGroup;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.validation.GroupSequence;
import javax.validation.constraints.Size;

import org.apache.commons.collections4.CollectionUtils;

@GroupSequence({CRCConstraintGroup.class, ColdRedundantCluster.class})
public class ColdRedundantCluster extends RedundantCluster {

  public ColdRedundantCluster(Cluster cluster, Set<MasterNetwork> masterNetworkMembers) {
    super(cluster, masterNetworkMembers);
  }

  @Size(min = 1, max = 2, message = "ConnectionIds count of a cRC should be 1(same IP CRC) or 2(different IP CRC).", groups = CRCConstraintGroup.class)
  @Override
  public Set<ConnectionId> getConnectionIds() {
    // Duplicates collapse in the set, so two members with equal ConnectionIds count once toward
    // the size rule.
    return Sets.newHashSet(Collections2.transform(getMasterNetworkMembers(), new Function<MasterNetwork, ConnectionId>() {
      @Override
      public ConnectionId apply(MasterNetwork masterNetwork) {
        return masterNetwork.getConnectionId();
      }
    }));
  }

  @Override
  public MasterNetwork findAMaster() {
    // Returns the first member in iteration order, or null when there are no members.
    return CollectionUtils.isNotEmpty(getMasterNetworkMembers()) ? ListUtils.getFirst(getMasterNetworkMembers()) : null;
  }

  @Override
  public Collection<Device> getAllRemotes() {
    // Remotes are concatenated without de-duplication, and the result is a fresh read-only copy.
    Collection<Device> remotes = Lists.newArrayList();
    for (MasterNetwork masterNetwork : getMasterNetworkMembers()) {
      remotes.addAll(masterNetwork.getAllRemotes());
    }
    return Collections.unmodifiableCollection(remotes);
  }

  public String getParentClusterId(){
    return this.getCluster().getDataAsString(CoreDeviceData.PARENT);
  }


  @Override
  public Map<String, Device> getAllSerialNumberRemoteMap() {
    Map<String, Device> returnedMap = Maps.newHashMap();
    for (MasterNetwork masterNetwork : getMasterNetworkMembers()) {
      // If more than one member has a remote with the same serial number, the device from the
      // member iterated last is kept.
      returnedMap.putAll(masterNetwork.getAllSerialNumberRemoteMap());
    }
    return Collections.unmodifiableMap(returnedMap);
  }
}
