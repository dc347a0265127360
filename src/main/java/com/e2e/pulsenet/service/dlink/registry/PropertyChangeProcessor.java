package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.ConnectionDetailKey;
import com.e2e.pulsenet.service.dlink.service.ConnectionDetailKeyFactory;
import com.e2e.pulsenet.service.dlink.service.DlinkDeviceService;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.service.HRCConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;
import com.e2e.stingray.core.data.model.cluster.ClusterType;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes care of the logic of processing ASP change (whether it is add or delete of master networks and clusters). It helps create update operations and
 * notify the operations to registered {@link AspChangeListener}s. As much as possible, restore data of deleted resources and forward Master Schedule and Collection
 * Property changes to the registered listeners
 * 
 */
public class PropertyChangeProcessor {

  // Logger
  private static final Logger logger = LoggerFactory.getLogger(PropertyChangeProcessor.class);

  // Reference to itself
  private static final PropertyChangeProcessor _this = new PropertyChangeProcessor();

  // List of {@link AspChangeListener} in this application
  private final List<AspChangeListener> listeners = Lists.newArrayList();

  // Lock when access internal data to avoid race condition
  private final Lock lock = new ReentrantLock();

  /*
   * Connection state details of removed master networks and clusters, keyed by their connection detail key. This map is used to backup and restore data
   */
  private final Map<ConnectionDetailKey, AbstractPersistentConnectionStateDetails> removedConnectionStateDetailsMap = Maps.newHashMap();

  /* Having a private constructor to make singleton pattern possible */
  private PropertyChangeProcessor() {
  }

  /**
   * Return the static instance of this class
   *
   * @return The static instance of this class
   */
  public static PropertyChangeProcessor getInstance() {
    // An eagerly created singleton, so every caller shares one set of listeners, snapshots and
    // backups.
    return _this;
  }

  /**
   * Add and {@link AspChangeListener} to the listener list
   *
   * @param listener
   *        The current responsible {@link AspChangeListener}
   */
  public void addListener(AspChangeListener listener) {
    lock.lock();
    try {
      // Listeners are notified in the order they were added. Adding the same listener twice
      // notifies it twice.
      listeners.add(listener);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Remove an {@link AspChangeListener} from the listener list
   *
   * @param listener
   *        The current responsible {@link AspChangeListener}
   */
  public void removeListener(AspChangeListener listener) {
    lock.lock();
    try {
      // Removes only the first occurrence of a listener added more than once.
      listeners.remove(listener);
    } finally {
      lock.unlock();
    }
  }

  /** Remove all {@link AspChangeListener} from the listener list */
  public void removeAllListeners() {
    lock.lock();
    try {
      listeners.clear();
    } finally {
      lock.unlock();
    }
  }

  /*
   * Hold old master network which don't belong to any cluster. The key is the serial number, value is {@link MasterNetwork}
   */
  Map<String, MasterNetwork> oldIndividualMasterNetwork = Collections.emptyMap();

  /* Hold old cluster list (both hRC and cRC). Key is the clusterId, value is {@link RedundantCluster} */
  Map<String, RedundantCluster> oldRedundantClusters = Collections.emptyMap();

  /**
   * Hold old master network belong to hot cluster. Multi-map from cluster id to {@link MasterNetwork}, since one cluster id may have several master networks.
   */
  Multimap<String, MasterNetwork> oldMasterNetworkInHrc = HashMultimap.create();

  /* Hold list of old cold clusters */
  Set<RedundantCluster> oldCrc = Collections.emptySet();

  /* Hold list of old hot cluster */
  Set<String> oldHrc = Collections.emptySet();

  /**
   * Take new master network and redundant cluster list, analysis the update, and execute the update
   *
   * @param clusterIdToMasterNetwork
   *        Map from cluster id to master network. The key is the cluster id. If the master doesn't belong to a cluster, the key is empty string
   * @param newRedundantClusters
   *        Map from cluster id to its detail
   */
  public synchronized void analysisAndExecuteAspChange(Multimap<String, MasterNetwork> clusterIdToMasterNetwork, Map<String, RedundantCluster> newRedundantClusters) {
    logger.debug("Process asp change - ClusterIdToMasterNetwork: {}, redundantClusters: {}", clusterIdToMasterNetwork, newRedundantClusters);

    /* the list to hold operation. The list will be ordered later */
    List<AspChangeOperation> operations = Lists.newArrayList();

    // Separate new cluster set to hot clusters and cold cluster sets
    Collection<RedundantCluster> newRedundantClusterValues = newRedundantClusters.values();
    // Only clusters of type COLD go here.
    Set<RedundantCluster> newCrc = Sets.newHashSet(Collections2.filter(newRedundantClusterValues, findCrcPredicate()));
    // Hot is everything that is not COLD. Hot clusters are compared by id only, so a hot cluster
    // whose id is unchanged yields no cluster operation even if its other fields change. Only its
    // member changes are found, below. Cold clusters are compared with RedundantCluster.equals.
    Set<String> newHrc = Sets.newHashSet(Collections2.transform(Sets.difference(Sets.newHashSet(newRedundantClusterValues), newCrc), new Function<RedundantCluster, String>() {
      @Override
      public String apply(RedundantCluster rc) {
        return rc.getClusterId();
      }
    }));

    /* Find out all added hot clusters and put them to the operation list */
    for (String clusterId : Sets.difference(newHrc, oldHrc)) {
      // Added hot clusters exist only in the new map.
      operations.add(new AspChangeOperation4RedundantCluster(OperationType.ADD, newRedundantClusters.get(clusterId)));
    }

    /* Find out all deleted hot clusters and put them to the operation list */
    for (String clusterId : Sets.difference(oldHrc, newHrc)) {
      // Deleted hot clusters are gone from the new map, so their details come from the previous
      // call's map.
      operations.add(new AspChangeOperation4RedundantCluster(OperationType.DELETE, oldRedundantClusters.get(clusterId)));
    }

    /* Find out all added cold clusters and put them to the operation list */
    for (RedundantCluster crc4Add : Sets.difference(newCrc, oldCrc)) {
      operations.add(new AspChangeOperation4RedundantCluster(OperationType.ADD, crc4Add));
    }

    /* Find out all deleted cold clusters and put them to the operation list */
    for (RedundantCluster crc4Delete : Sets.difference(oldCrc, newCrc)) {
      operations.add(new AspChangeOperation4RedundantCluster(OperationType.DELETE, crc4Delete));
    }

    /* Get multi-map of master networks belonging to the new hot cluster set */
    Multimap<String, MasterNetwork> newMasterNetworkInHrc = Multimaps.filterKeys(clusterIdToMasterNetwork, new Predicate<String>() {
      @Override
      public boolean apply(String clusterId) {
        return newHrc.contains(clusterId);
      }
    });

    /* Find out added and deleted master networks of new hot cluster set */
    for (String key : Sets.union(newMasterNetworkInHrc.keySet(), oldMasterNetworkInHrc.keySet())) {
      // get on an absent key returns an empty collection, so a key present in only one snapshot
      // yields only adds or only deletes.
      Collection<MasterNetwork> newMasterNetworksInHrc = newMasterNetworkInHrc.get(key);
      Collection<MasterNetwork> oldMasterNetworksInHrc = oldMasterNetworkInHrc.get(key);

      /* Find out all added master network to new hot cluster set and put them to the operation list */
      for (MasterNetwork masterNetwork : Sets.difference(Sets.newHashSet(newMasterNetworksInHrc), Sets.newHashSet(oldMasterNetworksInHrc))) {
        operations.add(new AspChangeOperation4MasterNetwork(OperationType.ADD, masterNetwork));
      }

      /* Find out all deleted master network from old hot cluster set and put them to the operation list */
      for (MasterNetwork masterNetwork : Sets.difference(Sets.newHashSet(oldMasterNetworksInHrc), Sets.newHashSet(newMasterNetworksInHrc))) {
        operations.add(new AspChangeOperation4MasterNetwork(OperationType.DELETE, masterNetwork));
      }
    }

    /* Make map from serial number to new {@link MasterNetwork} for master networks which don't belong to any cluster */
    Map<String, MasterNetwork> newIndividualMasterNetwork = Maps.uniqueIndex(clusterIdToMasterNetwork.get(""), new Function<MasterNetwork, String>() {
      @Override
      public String apply(MasterNetwork masterNetwork) {
        return masterNetwork.getSerialNumber();
      }
    });

    /* Get all new master network */
    Collection<MasterNetwork> newIndividualMasterNetworks = newIndividualMasterNetwork.values();

    /* Get all old master network */
    Collection<MasterNetwork> oldIndividualMasterNetworks = oldIndividualMasterNetwork.values();

    /* Find out all added master network to new master network set and put them to the operation list */
    for (MasterNetwork master4Add : Sets.difference(Sets.newHashSet(newIndividualMasterNetworks), Sets.newHashSet(oldIndividualMasterNetworks))) {
      operations.add(new AspChangeOperation4MasterNetwork(OperationType.ADD, master4Add));
    }

    /* Find out all deleted master network from old master network set and put them to the operation list */
    for (MasterNetwork master4Delete : Sets.difference(Sets.newHashSet(oldIndividualMasterNetworks), Sets.newHashSet(newIndividualMasterNetworks))) {
      operations.add(new AspChangeOperation4MasterNetwork(OperationType.DELETE, master4Delete));
    }

    // Order the list
    Collections.sort(operations, prepareOrdering());

    // Calls run one at a time, so the diff above reads the snapshot the previous call left. The
    // lock covers notification, restore and the snapshot swap.
    lock.lock();
    try {

      /*
       * Now all operations have been determined. The next step to execute them. As much as possible, we will backup data and restore data before and after executing
       * the operations
       */
      executeOperations(operations);

      /* Restore lost data */
      restoreLostData();

      /* Update Master Schedule and Collection Properties changes */
      updateMasterScheduleAndCollectionProperties(getMasterSchedule(clusterIdToMasterNetwork, newRedundantClusters), getCollectionProperties(clusterIdToMasterNetwork, newRedundantClusters));

      // Store current items for later use
      oldIndividualMasterNetwork = newIndividualMasterNetwork;
      // The snapshot is replaced only if every step above succeeded. On an exception it is logged
      // and the old snapshot stays, so the next call diffs against the same previous state.
      oldRedundantClusters = newRedundantClusters;
      oldMasterNetworkInHrc = newMasterNetworkInHrc;
      oldCrc = newCrc;
      oldHrc = newHrc;
    } catch (Exception e) {
      logger.error("Error while execute ASP change", e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Check whether one {@link AspChangeOperation} match specific conditions: it has the given operation type and is a redundant cluster operation on a cluster of the
   * given type
   *
   * @param operation
   *        The {@link AspChangeOperation} is checked
   * @param operationType
   *        The {@link OperationType} to check
   * @param clusterType
   *        The {@link ClusterType} to check
   * @return True if the operation is a redundant cluster operation matching both the operation type and the cluster type. False otherwise
   */
  @SuppressWarnings("unused")
  private boolean checkConditions(AspChangeOperation operation, OperationType operationType, ClusterType clusterType) {
    return (operation.getOperation().equals(operationType) == true && operation instanceof AspChangeOperation4RedundantCluster == true && ((AspChangeOperation4RedundantCluster) operation).getRedundantCluster().getType().equals(clusterType) == true);
  }

  /**
   * Forward updated Master Schedule and Collection Property data to all registered {@link AspChangeListener}
   *
   * @param masterSchedules
   *        All valid {@link MasterSchedule}. Possible null element won't be aware
   * @param collectionProperties
   *        All valid {@link DlinkDeviceConfiguration}. Possible null element won't be aware
   */
  private void updateMasterScheduleAndCollectionProperties(Map<String, MasterSchedule> masterSchedules, Map<String, DlinkDeviceConfiguration> collectionProperties) {
    // There is no per-listener catch here. A throwing listener stops the remaining listeners and,
    // through the caller's catch, skips the snapshot update.
    for (AspChangeListener listener : listeners) {
      listener.updateMasterScheduleAndCollectionProperties(masterSchedules, collectionProperties);
    }
  }

  /**
   * Get updated Collection Property data depending on new master network and cluster data
   *
   * @param masterNetworks
   *        The new master networks
   * @param redundantClusters
   *        The new clusters (both hot and cold clusters)
   * @return All {@link DlinkDeviceConfiguration} data. Possible null elements are not aware
   */
  private Map<String, DlinkDeviceConfiguration> getCollectionProperties(Multimap<String, MasterNetwork> masterNetworks, Map<String, RedundantCluster> redundantClusters) {
    Map<String, DlinkDeviceConfiguration> allCollectionProperties = Maps.newHashMap();
    for (Map.Entry<String, MasterNetwork> masterNetworkEntry : masterNetworks.entries()) {
      String key = findTopStructureKey(masterNetworkEntry, redundantClusters);
      // The first entry for a top-level key wins. Later members of the same cluster do not
      // overwrite it, so the value follows the multimap's iteration order.
      if (allCollectionProperties.containsKey(key) == false) {
        allCollectionProperties.put(key, masterNetworkEntry.getValue().getCollectionProperties());
      }
    }
    return allCollectionProperties;
  }

  /**
   * Get Master Schedule data depending on new master network and cluster data
   *
   * @param masterNetworks
   *        The new master networks
   * @param redundantClusters
   *        The new clusters (both hot and cold clusters)
   * @return All {@link MasterSchedule} data. Possible null elements are not aware
   */
  private Map<String, MasterSchedule> getMasterSchedule(Multimap<String, MasterNetwork> masterNetworks, Map<String, RedundantCluster> redundantClusters) {
    Map<String, MasterSchedule> allSchedules = Maps.newHashMap();
    for (Map.Entry<String, MasterNetwork> masterNetworkEntry : masterNetworks.entries()) {
      String key = findTopStructureKey(masterNetworkEntry, redundantClusters);
      // The same first-entry rule as getCollectionProperties, so both maps share the same keys.
      if (allSchedules.containsKey(key) == false) {
        allSchedules.put(key, masterNetworkEntry.getValue().getMasterSchedule());
      }
    }
    return allSchedules;
  }

  /**
   * Find the top structure key from a master entry. the top structure maybe a stand alone device or a {@link RedundantCluster}
   *
   * @param masterNetworkEntry
   *        The {@link MasterNetwork} entry
   * @param redundantClusters
   *        The new clusters (both hot and cold clusters)
   * @return The string contains the connection id of top structure if it is a {@link MasterNetwork} or cluster id if it is a {@link RedundantCluster}
   */
  private String findTopStructureKey(Map.Entry<String, MasterNetwork> masterNetworkEntry, Map<String, RedundantCluster> redundantClusters) {
    String key;
    // An entry whose multimap key is not a known cluster id, including "" for standalone masters,
    // is keyed by its connection id.
    if (redundantClusters.keySet().contains(masterNetworkEntry.getKey()) == false) {
      key = masterNetworkEntry.getValue().getConnectionId().toString();
    } else {
      // The lookup uses the master network's own cluster id.
      RedundantCluster crc = redundantClusters.get(masterNetworkEntry.getValue().getClusterId());
      // A cluster with a parent uses the parent id, so clusters under one parent share one entry.
      // Example: cold cluster "c1" with parent "h1" gives key "h1". Without a parent it gives
      // "c1".
      key = StringUtils.isEmpty(crc.getParentId()) ? crc.getClusterId() : crc.getParentId();
    }
    return key;
  }

  // Prepare ordering object
  private static Ordering<AspChangeOperation> prepareOrdering() {

    // Compare first for delete first operation
    Comparator<AspChangeOperation> deleteFirstComparator = new Comparator<AspChangeOperation>() {
      @Override
      public int compare(AspChangeOperation o1, AspChangeOperation o2) {
        // Deletes sort before adds, and two deletes or two adds compare equal so the next
        // comparator decides. Every backup is taken before any add runs, and restoreLostData runs
        // only after all operations, so a resource deleted and re-added in one change gets its old
        // data copied onto the new entry.
        return o1.getOperation().equals(OperationType.DELETE) ? (o2.getOperation().equals(OperationType.DELETE) ? 0 : -1) : (o2.getOperation().equals(OperationType.ADD) ? 0 : 1);
      }
    };

    // For the same operation, we need to make hot redundant cluster operation comes first.
    Comparator<AspChangeOperation> hrcFirstComparator = new Comparator<AspChangeOperation>() {
      @Override
      public int compare(AspChangeOperation o1, AspChangeOperation o2) {
        // Both are cluster operations: hot cluster first
        if (o1.isOperation4RedundantCluster() && o2.isOperation4RedundantCluster()) {
          AspChangeOperation4RedundantCluster clusterOperation1 = (AspChangeOperation4RedundantCluster) o1;
          AspChangeOperation4RedundantCluster clusterOperation2 = (AspChangeOperation4RedundantCluster) o2;
          // Between two cluster operations, a hot cluster comes first. Any non-HOT cluster against
          // a COLD one compares equal.
          return ClusterType.HOT.equals(clusterOperation1.getRedundantCluster().getType()) ?
              (ClusterType.HOT.equals(clusterOperation2.getRedundantCluster().getType()) ? 0 : -1) : (ClusterType.COLD.equals(clusterOperation2.getRedundantCluster().getType()) ?
                  0 : 1);
        } else {
          // Redundant cluster first, then master network
          if (!o1.isOperation4MasterNetwork() && !o2.isOperation4MasterNetwork()) {
            return 0;
          } else {
            // Cluster operations come before master network operations of the same type. Example
            // order: DELETE hot cluster, DELETE cold cluster, DELETE master, ADD hot cluster, ADD
            // cold cluster, ADD master.
            return o1.isOperation4MasterNetwork() ? (o2.isOperation4MasterNetwork() ? 0 : 1)
                : (o2.isOperation4RedundantCluster() ? 0 : -1);
          }
        }
      }
    };

    // Return the ordering object which is compounded from both comparator
    return Ordering.compound(Lists.newArrayList(deleteFirstComparator, hrcFirstComparator));
  }

  /**
   * Return predicate to check whether a {@link RedundantCluster} is hot cluster or cold cluster
   *
   * @return The predicate helps filter cold clusters
   */
  private Predicate<RedundantCluster> findCrcPredicate() {
    return new Predicate<RedundantCluster>() {
      @Override
      public boolean apply(RedundantCluster rc) {
        return ClusterType.COLD.equals(rc.getType());
      }
    };
  }

  /**
   * For each operation: backup data first if it is a delete operation, then notify listeners
   *
   * @param sortedOperations
   *        The sorted operations
   */
  private void executeOperations(List<AspChangeOperation> sortedOperations) {
    logger.debug("Sorted asp change operations: {}", sortedOperations);

    // Operations are processed strictly in sorted order, each with its backup before its
    // notification.
    for (AspChangeOperation operation : sortedOperations) {
      // Backup data first (if the operation is DELETE)
      backUpRemovedData(operation);
      // Notify listeners
      notifyAspChange(operation);
    }
  }

  /**
   * Forward event to all registered {@link AspChangeListener}
   *
   * @param operation
   *        The performed operation
   */
  private void notifyAspChange(AspChangeOperation operation) {

    logger.debug("Begin processing ASP change {}", operation);

    // The caller holds the lock, so the listener list cannot change during this loop.
    for (AspChangeListener listener : listeners) {
      String listenerName = listener.getClass().getName();
      try {
        logger.debug("Begin sending ASP change to {}", listenerName);
        // Send to listener
        if (operation.isOperation4MasterNetwork()) {
          AspChangeOperation4MasterNetwork masterOperation = (AspChangeOperation4MasterNetwork) operation;
          if (operation.isOperation(OperationType.ADD)) {
            listener.masterNetworkAdd(masterOperation.getMasterNetwork());
          } else {
            listener.masterNetworkDelete(masterOperation.getMasterNetwork());
          }
        } else {
          AspChangeOperation4RedundantCluster clusterOperation = (AspChangeOperation4RedundantCluster) operation;
          RedundantCluster cluster = clusterOperation.getRedundantCluster();
          // Cluster operations with an empty cluster id are not forwarded. Their backup has
          // already run in executeOperations.
          if (StringUtils.isNotEmpty(cluster.getClusterId())) {
            if (operation.isOperation(OperationType.ADD)) {
              listener.redundantClusterAdd(cluster);
            } else {
              listener.redundantClusterDelete(cluster);
            }
          }
        }
        logger.debug("End sending ASP change to {}", listenerName);
      } catch (Throwable e) {
        // Throwable is caught so that one failing listener does not keep the rest from receiving
        // this operation.
        logger.warn("Exception while processing ASP change for listener " + listenerName, e);
      }
    }
    logger.debug("End processing ASP change {}", operation);
  }

  /**
   * restore lost data to {@link DlinkDeviceService} after performing ASP change
   */
  private void restoreLostData() {
    /* Synchronize access to the backup map */
    synchronized (this) {

      /* If we have nothing to restore, do nothing */
      if (removedConnectionStateDetailsMap.isEmpty()) {
        // Nothing was deleted in this change, or every earlier backup was already consumed.
        return;
      }

      logger.debug("Removed connection state detail map: {}", removedConnectionStateDetailsMap);

      /* Get the reference to {@link DlinkDeviceService} */
      DlinkDeviceService registry = DlinkServiceLocator.getDlinkDeviceService();

      /* Process one by one */
      Iterator<Map.Entry<ConnectionDetailKey, AbstractPersistentConnectionStateDetails>> iter = removedConnectionStateDetailsMap.entrySet().iterator();
      while (iter.hasNext()) {
        /* Get the backup data */
        Map.Entry<ConnectionDetailKey, AbstractPersistentConnectionStateDetails> removedEntry = iter.next();
        ConnectionDetailKey connDetailKey = removedEntry.getKey();

        /* Get connection state detail data in current {@link DlinkDeviceService} */
        AbstractPersistentConnectionStateDetails currentDetails = registry.getPersistentConnectionStateDetails(connDetailKey);

        // If we have been able to find it
        if (currentDetails != null) {
          // Restore the data
          currentDetails.restoreContinuousMonitoringData(removedEntry.getValue());
        } else {
          logger.debug("Skip restoring data for connection state detail with connection key={} " + "since it is not a top node", connDetailKey);
        }
        // Remove from map
        iter.remove();
      }
    }
  }

  /**
   * Backup data for the removed. If we remove only the element, we backup the data of the element. If we remove the group, we backup for all member
   *
   * @param operation
   *        The {@link AspChangeOperation} has been performed
   */
  private void backUpRemovedData(AspChangeOperation operation) {
    // A null operation fails fast with IllegalArgumentException.
    Preconditions.checkArgument(operation != null, "Operation must not be null");

    /* We do this only if the operation is delete */
    if (operation.isOperation(OperationType.DELETE)) {
      /* Synchronize access to the backup map */
      synchronized (this) {
        /* We have to identify what the operation is for */
        if (operation.isOperation4MasterNetwork()) {
          AspChangeOperation4MasterNetwork masterOperation = (AspChangeOperation4MasterNetwork) operation;
          backUpRemovedData(masterOperation.getMasterNetwork());
        } else {
          AspChangeOperation4RedundantCluster clusterOperation = (AspChangeOperation4RedundantCluster) operation;
          backUpRemovedData(clusterOperation.getRedundantCluster());
        }
      }

    } else {
      /* Do nothing if the operation is an add operation */
      logger.debug("Skip backup for operation={} since it is not a delete operation", operation);
    }
  }
  
  
  /**
   * Go through all masterNetworks and perform backup operation
   *
   * @param masterNetworks
   *        The {@link MasterNetwork} need to backup data before removing
   */
  private void backUpRemovedData(Collection<MasterNetwork> masterNetworks) {
    /* If we have nothing to process, do nothing. */
    if (CollectionUtils.isNotEmpty(masterNetworks)) {
      /* Back up data for all collection */
      for (MasterNetwork masterNetwork : masterNetworks) {
        backUpRemovedData(masterNetwork);
      }
    }
  }

  /**
   * Backup data before the {@link MasterNetwork} is removed from {@link DlinkDeviceService}
   *
   * @param masterNetwork
   *        The master network need to backup data
   */
  private void backUpRemovedData(MasterNetwork masterNetwork) {
    // A null master fails fast instead of being skipped.
    Preconditions.checkArgument(masterNetwork != null, "Master network must not be null");
    logger.debug("Backup data before removing master network {}", masterNetwork);

    /* Get the Registry reference */
    DlinkDeviceService registry = DlinkServiceLocator.getDlinkDeviceService();

    /* Get connection state detail data from current {@link DlinkDeviceService} */
    AbstractPersistentConnectionStateDetails connDetails = registry.getPersistentConnectionStateDetails(ConnectionDetailKeyFactory.getKey(masterNetwork.getConnectionId()));

    /* Store them if they are not null */
    if (connDetails != null) {
      // Backups are keyed by connection detail key, so a master backed up through its cluster and
      // again through its own DELETE overwrites one entry instead of adding a second.
      removedConnectionStateDetailsMap.put(connDetails.getConnectionDetailKey(), connDetails);
    }
  }

  /**
   * backup data before removing the {@link RedundantCluster}
   *
   * @param cluster
   *        The cluster backup data
   */
  private void backUpRemovedData(RedundantCluster cluster) {
    // Clusters that are neither cold nor hot are not backed up.
    if (cluster.isColdCluster()) {
      backUpRemovedData((ColdRedundantCluster) cluster);
    } else if (cluster.isHotCluster()) {
      backUpRemovedData((HotRedundantCluster) cluster);
    }
  }

  /**
   * Go through all cold clusters and perform backup operation
   *
   * @param clusters
   *        The clusters
   */
  private void backUpRemovedcRCData(Collection<ColdRedundantCluster> clusters) {
    /* If we have nothing to process, do nothing. */
    if (CollectionUtils.isNotEmpty(clusters)) {
      /* Back up data for all collection */
      for (ColdRedundantCluster cluster : clusters) {
        backUpRemovedData(cluster);
      }
    }
  }

  /**
   * Backup data before the {@link ColdRedundantCluster} is removed from {@link DlinkDeviceService}
   *
   * @param cluster
   *        The cluster has been deleted
   */
  private void backUpRemovedData(ColdRedundantCluster cluster) {
    Preconditions.checkArgument(cluster != null, "Cluster must not be null");
    logger.debug("Backup data before removing cold cluster {}", cluster);

    /* Get the {@link DlinkDeviceService} reference */
    DlinkDeviceService registry = DlinkServiceLocator.getDlinkDeviceService();

    /* Get the current connection state details of the cluster in registry */
    AbstractPersistentConnectionStateDetails cRCDetails = registry.findConnectionDetailsWithClusterId(cluster.getClusterId());

    /* If we get something, save it to removedConnectionStateDetailsMap */
    if (cRCDetails != null) {
      // Cold cluster details and its members are stored under their own keys, so each can be
      // restored separately.
      removedConnectionStateDetailsMap.put(cRCDetails.getConnectionDetailKey(), cRCDetails);
    }

    /* Finally, back up data for {@link MasterNetwork} which is connected to this clusters */
    backUpRemovedData(cluster.getMasterNetworkMembers());
  }

  /**
   * Backup data before the {@link HotRedundantCluster} is removed from {@link DlinkDeviceService}
   *
   * @param cluster
   *        The cluster has been deleted
   */
  private void backUpRemovedData(HotRedundantCluster cluster) {
    Preconditions.checkArgument(cluster != null, "Cluster must not be null");
    logger.debug("Backup data before removing hot cluster {}", cluster);

    /* Get the {@link DlinkDeviceService} reference */
    DlinkDeviceService registry = DlinkServiceLocator.getDlinkDeviceService();

    /* Get the current connection state details of the cluster in registry */
    HRCConnectionStateDetails hRCDetails = (HRCConnectionStateDetails) registry.findConnectionDetailsWithClusterId(cluster.getClusterId());

    /* If we get something, save it to removedConnectionStateDetailsMap */
    if (hRCDetails != null) {
      removedConnectionStateDetailsMap.put(hRCDetails.getConnectionDetailKey(), hRCDetails);
    }

    /* Back up data for all cold clusters which are connected to this hot cluster */
    backUpRemovedcRCData(cluster.getColdRedundantClusters());

    /* Finally, back up data for {@link MasterNetwork} which is connected to this clusters */
    backUpRemovedData(cluster.getMasterNetworkMembers());
  }
}
