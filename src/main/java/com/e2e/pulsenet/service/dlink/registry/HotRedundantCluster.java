/*
 * Models a hot redundant cluster built from direct master networks plus nested cold redundant
 * clusters, and each aggregate query gathers from both. Validation checks the HRC group first (the
 * member-size rule and the parent rule on nested cold clusters), then the default group. Equality
 * and hash extend the base class with the set of cold clusters.
 */
package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.HRCConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.constraints.HRCMemberSizeConstraint;
import com.e2e.pulsenet.service.dlink.validation.constraints.ParentMonitoredNetworkConstraint;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.validation.GroupSequence;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@GroupSequence({HRCConstraintGroup.class, HotRedundantCluster.class})
@HRCMemberSizeConstraint(groups = HRCConstraintGroup.class)
public class HotRedundantCluster extends RedundantCluster {

  @ParentMonitoredNetworkConstraint(message = "Cold cluster in a hot cluster must have its parent set to the hot cluster",
      groups = HRCConstraintGroup.class)
  private final Set<ColdRedundantCluster> coldRedundantClusters = Sets.newHashSet();

  public HotRedundantCluster(Cluster cluster, Set<MasterNetwork> masterNetworkMembers, Set<ColdRedundantCluster> coldRedundantClusterMembers) {
    super(cluster, masterNetworkMembers);
    // A null member set is treated as empty.
    if (coldRedundantClusterMembers != null) {
      coldRedundantClusters.addAll(coldRedundantClusterMembers);
    }
    // Runs after the copy, so it receives this cluster's own set.
    setParent(coldRedundantClusters);
  }

  @Override
  public Set<ConnectionId> getConnectionIds() {
    Set<ConnectionId> connectionIds = Sets.newHashSet();
    // Union of every cold cluster's ids and each direct master's id; the set drops ids the two
    // sources share.
    for (RedundantCluster crc : getColdRedundantClusters()) {
      connectionIds.addAll(crc.getConnectionIds());
    }

    for (MasterNetwork master : getMasterNetworkMembers()) {
      connectionIds.add(master.getConnectionId());
    }
    return connectionIds;
  }

  public Set<ColdRedundantCluster> getColdRedundantClusters() {
    return Collections.unmodifiableSet(coldRedundantClusters);
  }

  @Override
  public boolean equals(Object obj) {
    // super.equals first
    if (!super.equals(obj)) {
      return false;
    }

    HotRedundantCluster cluster = (HotRedundantCluster) obj;
    // Cold clusters are compared as sets, so their order does not matter.
    return coldRedundantClusters.equals(cluster.coldRedundantClusters);
  }

  @Override
  public int hashCode() {
    // super.hashCode first
    int hashCode = super.hashCode();
    // Combines the same values that equals compares: the parent's hash and the cold-cluster set.
    return new HashCodeBuilder(17, 37).append(hashCode).append(coldRedundantClusters).build();
  }

  @Override
  public MasterNetwork findAMaster() {
    // Prefers a direct master; only when there is none does it fall back to the first cold
    // cluster's master, and it returns null if no cold cluster is found.
    if (CollectionUtils.isNotEmpty(getMasterNetworkMembers())) {
      return ListUtils.getFirst(getMasterNetworkMembers());
    } else {
      ColdRedundantCluster crc = ListUtils.getFirst(getColdRedundantClusters());
      return crc != null ? crc.findAMaster() : null;
    }
  }

  @Override
  public Collection<Device> getAllRemotes() {
    Collection<Device> remotes = Lists.newArrayList();
    for (MasterNetwork masterNetwork : getMasterNetworkMembers()) {
      remotes.addAll(masterNetwork.getRemotes());
    }
    for (ColdRedundantCluster coldRedundantCluster : getColdRedundantClusters()) {
      remotes.addAll(coldRedundantCluster.getAllRemotes());
    }
    return Collections.unmodifiableCollection(remotes);
  }

  @Override
  public boolean remove(MonitoredNetworkMember member){
    // Removes from the cold clusters only when the parent's remove returned false.
    return super.remove(member) ? true : this.coldRedundantClusters.remove(member);
  }

  @Override
  public Map<String, Device> getAllSerialNumberRemoteMap() {
    Map<String, Device> returnedMap = Maps.newHashMap();
    for (MasterNetwork masterNetwork : getMasterNetworkMembers()) {
      returnedMap.putAll(masterNetwork.getAllSerialNumberRemoteMap());
    }
    for (ColdRedundantCluster coldRedundantCluster : getColdRedundantClusters()) {
      // Cold clusters are merged after direct masters, so a serial present in both ends up
      // pointing at the cold cluster's device.
      returnedMap.putAll(coldRedundantCluster.getAllSerialNumberRemoteMap());
    }
    return Collections.unmodifiableMap(returnedMap);
  }
}
