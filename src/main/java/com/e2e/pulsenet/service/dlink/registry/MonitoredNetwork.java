/*
 * Keeps one snapshot of the monitored network: master networks, cold and hot redundant clusters
 * keyed by cluster id, and orphan remote devices. The constructor fills these stores, indexes the
 * master networks in three multimaps (by cluster id, connection id and serial number), and then
 * points every master network and cluster back at this object. The remove methods keep the set,
 * both cluster maps and the three multimaps in step and detach each removed member from its
 * parent; removing a hot cluster also removes its cold clusters and master networks. The retrieve
 * and getAll methods only read these stores.
 */
package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.MonitoredNetworkConstraintGroup;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.validation.GroupSequence;
import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean Validation checks the MonitoredNetworkConstraintGroup constraints first and checks this
 * class's own default constraints only if that first group passes.
 */
@GroupSequence({MonitoredNetworkConstraintGroup.class, MonitoredNetwork.class})
public class MonitoredNetwork {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final Logger logger = LoggerFactory.getLogger(MonitoredNetwork.class);
    @Valid
    private final Set<MasterNetwork> masterNetworks = Sets.newHashSet();
    @Valid
    private final Map<String, ColdRedundantCluster> coldRedundantClusterMap = Maps.newHashMap();
    @Valid
    private final Map<String, HotRedundantCluster> hotRedundantClusterMap = Maps.newHashMap();
    // A network with any orphan remote fails the first validation group, and its default-group
    // constraints are then not checked.
    @Size(message = "Orphan remote list must be empty", min = 0, max = 0, groups = {MonitoredNetworkConstraintGroup.class})
    private final Set<Device> orphanRemotes = Sets.newHashSet();
    // HashMultimap lets several master networks share one key while storing each key and value
    // pair once; populateMasterNetworkMaps fills these three maps and remove(Collection) empties
    // them.
    private final Multimap<ConnectionId, MasterNetwork> connIdMasterNetworkMap = HashMultimap.create();
    private final Multimap<String, MasterNetwork> clusterIdMasterNetworkMap = HashMultimap.create();
    private final Multimap<String, MasterNetwork> serialNumberMasterNetworkMap = HashMultimap.create();

    // The order matters: the master network maps and the back references read the sets and maps
    // filled by the lines before them, so they must run last; orphan remotes get no back reference
    // because they are plain devices.
    public MonitoredNetwork(Set<MasterNetwork> masterNetworks, Set<ColdRedundantCluster> coldRedundantClusters, Set<HotRedundantCluster> hotRedundantClusters, Set<Device> orphanRemotes) {
        ListUtils.addAllIgnoreNull(this.masterNetworks, masterNetworks);
        populateMap(coldRedundantClusters, this.coldRedundantClusterMap);
        populateMap(hotRedundantClusters, this.hotRedundantClusterMap);
        ListUtils.addAllIgnoreNull(this.orphanRemotes, orphanRemotes);
        populateMasterNetworkMaps();
        setMonitoredNetworkReference();
    }

    private void setMonitoredNetworkReference() {
        // The commons union merges master networks, cold clusters and hot clusters into one
        // collection, so each member gets this network as its reference.
        Collection<MonitoredNetworkMember> members = CollectionUtils.union(getMasterNetworks(), CollectionUtils.union(getColdRedundantClusters(), getHotRedundantClusters()));
        for (MonitoredNetworkMember member : members) {
            member.setMonitoredNetworkReference(this);
        }
    }

    // Clusters whose id is null or empty are skipped and never reach the map, so retrieveCluster
    // cannot find them.
    private <T extends RedundantCluster> void populateMap(Set<T> clusterSet, Map<String, T> clusterMap) {
        Preconditions.checkNotNull(clusterMap);
        if (CollectionUtils.isNotEmpty(clusterSet)) {
            for (T cluster : clusterSet) {
                String clusterId = cluster.getClusterId();
                if (StringUtils.isNotEmpty(clusterId)) {
                    // Map.put returns the cluster it replaced, so with two clusters both using id
                    // "A" the one met later in the set's unspecified order is kept and a warning
                    // is logged.
                    T existing = clusterMap.put(clusterId, cluster);
                    if (existing != null) {
                        logger.warn("Found two clusters={},{} with the same clusterId={}", cluster, existing, cluster.getClusterId());
                    }
                }
            }
        }
    }

    // A master network is listed under its cluster id, its connection id and its serial number, so
    // one object shows up in all three maps.
    private void populateMasterNetworkMaps() {
        for (MasterNetwork masterNetwork : this.masterNetworks) {
            this.clusterIdMasterNetworkMap.put(masterNetwork.getClusterId(), masterNetwork);
            this.connIdMasterNetworkMap.put(masterNetwork.getConnectionId(), masterNetwork);
            this.serialNumberMasterNetworkMap.put(masterNetwork.getSerialNumber(), masterNetwork);
        }
    }

    // These getters return read-only views of the live stores, so later removals show through
    // them.
    public Set<MasterNetwork> getMasterNetworks() {
        return Collections.unmodifiableSet(this.masterNetworks);
    }

    public Collection<ColdRedundantCluster> getColdRedundantClusters() {
        return Collections.unmodifiableCollection(this.coldRedundantClusterMap.values());
    }

    public Collection<HotRedundantCluster> getHotRedundantClusters() {
        return Collections.unmodifiableCollection(this.hotRedundantClusterMap.values());
    }

    public Collection<Device> getOrphanRemotes() {
        return Collections.unmodifiableCollection(this.orphanRemotes);
    }

    // Each network is dropped from the set, detached from its parent cluster and taken out of the
    // three multimaps; a null or empty collection does nothing.
    public void remove(Collection<MasterNetwork> masterNetworks) {
        if (CollectionUtils.isNotEmpty(masterNetworks)) {
            this.masterNetworks.removeAll(masterNetworks);
            // A null element makes removeMemberFromParent throw IllegalArgumentException after
            // removeAll has already run and earlier elements have been handled.
            for (MasterNetwork masterNetwork : masterNetworks) {
                removeMemberFromParent(masterNetwork);
                // remove(key, value) drops only this key and value pair, so other master networks
                // that share the same cluster id, connection id or serial number stay indexed.
                this.clusterIdMasterNetworkMap.remove(masterNetwork.getClusterId(), masterNetwork);
                this.connIdMasterNetworkMap.remove(masterNetwork.getConnectionId(), masterNetwork);
                this.serialNumberMasterNetworkMap.remove(masterNetwork.getSerialNumber(), masterNetwork);
            }
        }
    }

    private void removeMemberFromParent(MonitoredNetworkMember member) {
        Preconditions.checkArgument(member != null, "Member to be removed must not be null");
        MonitoredNetworkMember parent = member.getParent();
        if (parent != null) {
            parent.remove(member);
        }
    }

    // Wraps the single network in a list and defers to the collection form, so a null argument
    // ends in the same IllegalArgumentException.
    public void remove(MasterNetwork masterNetwork) {
        remove(Lists.newArrayList(masterNetwork));
    }

    // Returns nothing; the per-cluster results of the overload below are not collected.
    public void removeClusterAndAllMembers(Collection<RedundantCluster> clusters) {
        if (CollectionUtils.isNotEmpty(clusters)) {
            for (RedundantCluster cluster : clusters) {
                removeClusterAndAllMembers(cluster);
            }
        }
    }

    // Dispatches on the cluster's own cold and hot flags and casts to match, checking cold first;
    // a cluster that reports neither is left alone and false is returned.
    public boolean removeClusterAndAllMembers(RedundantCluster cluster) {
        Preconditions.checkArgument(cluster != null, "Cluster to be removed must not be null");
        if (cluster.isColdCluster()) {
            return removeClusterAndAllMembers((ColdRedundantCluster) cluster);
        } else if (cluster.isHotCluster()) {
            return removeClusterAndAllMembers((HotRedundantCluster) cluster);
        }
        return false;
    }

    public void removeColdClustersAndAllMembers(Collection<ColdRedundantCluster> clusters) {
        if (CollectionUtils.isNotEmpty(clusters)) {
            for (ColdRedundantCluster cluster : clusters) {
                removeClusterAndAllMembers(cluster);
            }
        }
    }

    public boolean removeClusterAndAllMembers(ColdRedundantCluster cluster) {
        Preconditions.checkArgument(cluster != null, "Cluster to be removed must not be null");
        // Removal goes by cluster id, so whatever cluster the map holds under that id is dropped;
        // the result is true only if that id was present, while detaching and member removal run
        // either way.
        boolean removed = this.coldRedundantClusterMap.remove(cluster.getClusterId()) != null;
        removeMemberFromParent(cluster);
        remove(cluster.getMasterNetworkMembers());
        return removed;
    }

    public void removeHotClustersAndAllMembers(Collection<HotRedundantCluster> clusters) {
        if (CollectionUtils.isNotEmpty(clusters)) {
            for (HotRedundantCluster cluster : clusters) {
                removeClusterAndAllMembers(cluster);
            }
        }
    }

    // Also removes every cold cluster the hot cluster holds, each with its own master networks,
    // before removing the hot cluster's direct master networks.
    public boolean removeClusterAndAllMembers(HotRedundantCluster cluster) {
        Preconditions.checkArgument(cluster != null, "Cluster to be removed must not be null");
        boolean removed = this.hotRedundantClusterMap.remove(cluster.getClusterId()) != null;
        removeMemberFromParent(cluster);
        removeColdClustersAndAllMembers(cluster.getColdRedundantClusters());
        remove(cluster.getMasterNetworkMembers());
        return removed;
    }

    // Builds a new set on each call, so changing it leaves the stored clusters as they are.
    public Set<RedundantCluster> getAllClusters() {
        Set<RedundantCluster> allClusterSet = Sets.newHashSetWithExpectedSize(this.hotRedundantClusterMap.size() + this.coldRedundantClusterMap.size());
        allClusterSet.addAll(this.hotRedundantClusterMap.values());
        allClusterSet.addAll(this.coldRedundantClusterMap.values());
        return allClusterSet;
    }

    public Map<String, RedundantCluster> getAllRedundantClusterMap() {
        Map<String, RedundantCluster> allClusterMap = Maps.newHashMapWithExpectedSize(this.hotRedundantClusterMap.size() + this.coldRedundantClusterMap.size());
        // Cold clusters go in first, so if a hot and a cold cluster share id "A", the hot one is
        // kept here.
        allClusterMap.putAll(this.coldRedundantClusterMap);
        allClusterMap.putAll(this.hotRedundantClusterMap);
        return allClusterMap;
    }

    // Keeps the same precedence as above: hot entries are written last, so the underlying Cluster
    // of a hot cluster wins when an id is shared.
    public Map<String, Cluster> getAllClusterMap() {
        Map<String, Cluster> allClusterMap = Maps.newHashMapWithExpectedSize(this.hotRedundantClusterMap.size() + this.coldRedundantClusterMap.size());
        for (Map.Entry<String, ColdRedundantCluster> entry : coldRedundantClusterMap.entrySet()) {
            allClusterMap.put(entry.getKey(), entry.getValue().getCluster());
        }
        for (Map.Entry<String, HotRedundantCluster> entry : hotRedundantClusterMap.entrySet()) {
            allClusterMap.put(entry.getKey(), entry.getValue().getCluster());
        }
        return allClusterMap;
    }

    // Returns the internal multimap itself rather than a read-only view.
    public Multimap<String, MasterNetwork> getClusterIdMasterNetworkMap() {
        return this.clusterIdMasterNetworkMap;
    }

    // A HashMultimap lookup for an absent key returns an empty collection rather than null.
    public Collection<MasterNetwork> retrieveMasterNetworkUsingSerialNumber(String serialNumber) {
        return this.serialNumberMasterNetworkMap.get(serialNumber);
    }

    public Collection<MasterNetwork> retrieveMasterNetworkUsingClusterId(String clusterId) {
        return this.clusterIdMasterNetworkMap.get(clusterId);
    }

    public Collection<MasterNetwork> retrieveMasterNetwork(ConnectionId connId) {
        return this.connIdMasterNetworkMap.get(connId);
    }

    // Cold clusters are checked first, so for an id held by both maps this returns the cold one,
    // unlike getAllRedundantClusterMap.
    public RedundantCluster retrieveCluster(String clusterId) {
        final RedundantCluster cluster = this.coldRedundantClusterMap.get(clusterId);
        return cluster != null ? cluster : this.hotRedundantClusterMap.get(clusterId);
    }

    @Override
    public String toString() {
        // Each section title is followed by the line separator and then the contents of that
        // store.
        return new StringBuilder()
                .append("Hot clusters:").append(LINE_SEPARATOR).append(this.hotRedundantClusterMap).append(LINE_SEPARATOR)
                .append("Cold clusters:").append(LINE_SEPARATOR).append(this.coldRedundantClusterMap).append(LINE_SEPARATOR)
                .append("Master networks:").append(LINE_SEPARATOR).append(this.masterNetworks.toString()).append(LINE_SEPARATOR)
                .append("Orphan remotes:").append(LINE_SEPARATOR).append(this.orphanRemotes.toString())
                .append("<ConnectionId:MasterNetwork> map:").append(LINE_SEPARATOR).append(this.connIdMasterNetworkMap).append(LINE_SEPARATOR)
                .append("<ClusterId:MasterNetwork> map:").append(LINE_SEPARATOR).append(this.clusterIdMasterNetworkMap).append(LINE_SEPARATOR)
                .append("<SerialNumber:MasterNetwork> map:").append(LINE_SEPARATOR).append(this.serialNumberMasterNetworkMap)
                .toString();
    }

}
