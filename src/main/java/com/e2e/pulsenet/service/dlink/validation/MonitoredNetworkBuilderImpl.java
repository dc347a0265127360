/*
 * Assembles a MonitoredNetwork from a flat device list plus all clusters retrieved from the
 * cluster service. Devices are first grouped into master networks keyed by access point serial
 * number, and groups without an access point are collected as orphan remotes. Cold clusters then
 * take the master networks that belong to them, and hot clusters take both their master networks
 * and the cold clusters whose parent they are. Hot clusters refer to the built cold clusters, so
 * the cold ones must be built first. Each master's configuration and collection schedule are
 * looked up from injected services while the master networks are built.
 */
package com.e2e.pulsenet.service.dlink.validation;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.registry.ColdRedundantCluster;
import com.e2e.pulsenet.service.dlink.registry.HotRedundantCluster;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;
import com.e2e.pulsenet.service.dlink.service.configuration.DlinkServiceProperties;
import com.e2e.stingray.common.util.IteratorUtils;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.cluster.ClusterType;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.cluster.ClusterService;
import com.e2e.stingray.core.service.cluster.CoreClusterService;
import com.e2e.stingray.core.service.configuration.DeviceConfigurationService;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class MonitoredNetworkBuilderImpl implements MonitoredNetworkBuilder {

    private static final Logger logger = LoggerFactory.getLogger(MonitoredNetworkBuilderImpl.class);

    @Inject
    private DeviceConfigurationService deviceConfigurationService;

    @Inject
    private DlinkServiceProperties serviceProperties;

    @Inject
    @CoreClusterService
    private ClusterService clusterService;

    @Override
    public MonitoredNetwork build(List<Device> devices) {
        // Filled as a side effect of buildMasterNetworks and passed unchanged into the result.
        Set<Device> orphanRemotes = Sets.newHashSet();
        Collection<Cluster> clusters = Lists.newArrayList(clusterService.retrieveClusters());
        Multimap<ClusterType, Cluster> clusterTypeToClusterMap = getClusterTypeToClusterMap(clusters);

        Set<MasterNetwork> masterNetworks = buildMasterNetworks(devices, orphanRemotes);
        // Multimap.get returns an empty collection when no cluster of that type exists, so a
        // missing type yields an empty set rather than null.
        Set<ColdRedundantCluster> coldRedundantClusters = buildColdRedundantClusters(clusterTypeToClusterMap.get(ClusterType.COLD), masterNetworks);
        // Must run after the cold clusters are built, since each hot cluster embeds the cold
        // clusters whose parent id matches it.
        Set<HotRedundantCluster> hotRedundantClusters = buildHotRedundantClusters(clusterTypeToClusterMap.get(ClusterType.HOT),
                masterNetworks, coldRedundantClusters);

        return new MonitoredNetwork(masterNetworks, coldRedundantClusters, hotRedundantClusters, orphanRemotes);
    }

    Set<MasterNetwork> buildMasterNetworks(Collection<Device> authorizedDevices, Set<Device> orphanRemotes) {
        Set<MasterNetwork> masterNetworks = Sets.newHashSet();
        Multimap<String, Device> masterSerialNumberToListOfMasterAndRemotesMap = getMasterSerialNumberToListOfMasterAndRemotesMap(authorizedDevices);

        // Each key is one access point serial number, whether or not that access point itself is
        // among the devices; for example, an access point with serial A1 and two remotes naming A1
        // form one group of three, while a remote naming B2 with no access point B2 present forms
        // a group with no master.
        for (String masterSerialNumber : masterSerialNumberToListOfMasterAndRemotesMap.keySet()) {
            // Copied into a mutable set because the master is removed from it below, and the lists
            // returned by a Multimaps.index result cannot be changed.
            Set<Device> remotes = Sets.newHashSet(masterSerialNumberToListOfMasterAndRemotesMap.get(masterSerialNumber));
            Device master = IteratorUtils.find(remotes, DLinkUtils.findAccessPointByRolePredicate());
            // The whole group, every device sharing that key, becomes orphan remotes.
            if (master == null) {
                orphanRemotes.addAll(remotes);
            } else {
                // Leaves only the remotes in the set so the master is not counted twice.
                remotes.remove(master);
                DlinkDeviceConfiguration dlinkConfiguration = deviceConfigurationService.retrieveConfiguration(master.getId(),
                        DlinkDeviceConfiguration.class);
                MasterSchedule masterSchedule = serviceProperties.getCollectionSchedule(master.getId());
                masterNetworks.add(new MasterNetwork(master, remotes, dlinkConfiguration, masterSchedule));
            }
        }

        return masterNetworks;
    }

    Set<ColdRedundantCluster> buildColdRedundantClusters(Collection<Cluster> coldClusters, Set<MasterNetwork> masterNetworks) {
        Set<ColdRedundantCluster> coldRedundantClusters = Sets.newHashSet();
        for (Cluster cluster : coldClusters) {
            // Sets.filter returns a live filtered view rather than a copy, so it reflects
            // masterNetworks as it stands whenever it is read.
            Set<MasterNetwork> masterNetworksForCluster = Sets.filter(masterNetworks, DLinkUtils.findMasterNetworkByClusterPredicate(cluster.getId()));
            coldRedundantClusters.add(new ColdRedundantCluster(cluster, masterNetworksForCluster));
        }

        return coldRedundantClusters;
    }

    Set<HotRedundantCluster> buildHotRedundantClusters(Collection<Cluster> hotClusters, Set<MasterNetwork> masterNetworks,
                                                       Collection<ColdRedundantCluster> coldClusters) {
        Set<HotRedundantCluster> hotRedundantClusters = Sets.newHashSet();
        for (Cluster cluster : hotClusters) {
            Set<MasterNetwork> masterNetworksUnderHotCluster = Sets.filter(masterNetworks, DLinkUtils.findMasterNetworkByClusterPredicate(cluster.getId()));
            // The matching cold clusters are copied into a new set, unlike the master networks,
            // which stay a filtered view of the input set.
            Set<ColdRedundantCluster> coldClustersUnderHotCluster = Sets.newHashSet(Iterables.filter(coldClusters,
                    DLinkUtils.findChildClusterByParentClusterIdPredicate(cluster.getId())));
            hotRedundantClusters.add(new HotRedundantCluster(cluster, masterNetworksUnderHotCluster, coldClustersUnderHotCluster));
        }


        return hotRedundantClusters;
    }

    /**
     * Generate multimap from list of clusters keyed by cluster types.
     *
     * @param clusters list of clusters
     * @return multimap from list of clusters keyed by cluster types
     */
    private Multimap<ClusterType, Cluster> getClusterTypeToClusterMap(Collection<Cluster> clusters) {
        // Multimaps.index keeps the clusters of each type in input order and throws
        // NullPointerException if any cluster returns a null type.
        return Multimaps.index(clusters, new Function<Cluster, ClusterType>() {
            @Override
            public ClusterType apply(Cluster cluster) {
                return cluster.getType();
            }
        });
    }

    /**
     * Generate multimap from list of devices keyed by master serial number.
     * Devices can be either access points or remotes.
     * It is expected that devices are validated before calling the method otherwise null pointer exception will be thrown.
     *
     * @param authorizedDevices list of devices
     * @return multimap from list of devices keyed by master serial number
     */
    private Multimap<String, Device> getMasterSerialNumberToListOfMasterAndRemotesMap(Collection<Device> authorizedDevices) {
        return Multimaps.index(authorizedDevices, new Function<Device, String>() {
            @Override
            public String apply(Device device) {
                // An access point is keyed by its own serial number and any other device by the
                // access point it names, so a master and its remotes land under the same key.
                return (DLinkUtils.isAccessPoint(device)
                        ? device.getDataAsString(CoreDeviceData.SERIAL_NUMBER)
                        : device.getDataAsString(CoreDeviceData.ACCESS_POINT));
            }
        });
    }
}
