/*
 * Collects discovery results and device updates from many callers and pushes them to the core
 * services in batches. submit(result) and submitDevices/submit(Device) only queue work. run()
 * drains the queues and calls discoveryService and deviceService. start() schedules run() every 20
 * s, and each queued discovery result also schedules a one-shot run 100 ms later. The cold and hot
 * cluster methods skip the queue and send each record at once, split into a cluster update and an
 * observation. As an AspChangeListener, it rewrites the CLUSTER and PARENT fields of devices still
 * in deviceSubmissionMap when a master network or a top-level redundant cluster is added, so those
 * rewrites only take effect if they happen before run() drains the map.
 */
package com.e2e.pulsenet.service.dlink.datasource;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryResult;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.registry.AspChangeListener;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetworkMember;
import com.e2e.pulsenet.service.dlink.registry.RedundantCluster;
import com.e2e.pulsenet.service.dlink.registry.exception.MasterNetworkDeleteException;
import com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.ConnectionDetailKey;
import com.e2e.pulsenet.service.dlink.service.ConnectionDetailKeyFactory;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.ConnectionState;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkDeviceService;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;
import com.e2e.pulsenet.service.dlink.service.PnSdRadioCache;
import com.e2e.pulsenet.service.dlink.util.TopologyUtils;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.schedule.ScheduleTimeUnit;
import com.e2e.stingray.core.service.cluster.ClusterService;
import com.e2e.stingray.core.service.cluster.CoreClusterService;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.core.service.discovery.DiscoveryService;
import com.e2e.stingray.core.service.observation.ObservationService;
import com.e2e.stingray.core.service.task.Task;
import com.e2e.stingray.core.service.task.TaskService;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class DataSubmitter implements AspChangeListener, Runnable {
  private static final Logger logger = LoggerFactory.getLogger(DataSubmitter.class);
  /**
   * Milliseconds. start() uses it as both the initial delay and the period of the repeating task.
   */
  private static final long DEFAULT_TIMEOUT = 20000;
  private long submitTimeout;
  /**
   * Stops run() calls from overlapping. It is tested and set under the lock on this, and cleared
   * in run()'s finally block.
   */
  private volatile boolean submitterIsRunning = false;
  /**
   * Holds non-continuous results until run() moves them out under this list's own monitor.
   */
  private final List<DlinkDiscoveryResult> discoveryResults = new LinkedList<DlinkDiscoveryResult>();
  /**
   * Holds results queued with isContinuous true. run() sends them after the non-continuous batch.
   */
  private final List<DlinkDiscoveryResult> continuousDiscoveryResults = new LinkedList<DlinkDiscoveryResult>();
  @Inject
  private DiscoveryService discoveryService;
  @Inject
  private DeviceService deviceService;
  @Inject
  private ObservationService observationService;
  @Inject
  @CoreClusterService
  private ClusterService clusterService;
  @Inject
  private DlinkDeviceService dlinkDeviceService;
  @Inject
  private TaskService taskService;
  /**
   * Handle of the repeating run() scheduled by start(). stop() cancels it.
   */
  private Task task;
  /**
   * Each submit(result, ...) overwrites this handle, so it only refers to the most recently
   * scheduled one-shot run.
   */
  private Task submitTask;
  /*
   * Devices accumulated by ID, submitted later in a batch by run(). This allows
   * for many updates (relations and stats) for the devices to be submitted at a
   * later time.
   */
  private final Multimap<String, Device> deviceSubmissionMap = HashMultimap.create();

  public void start() {
    logger.debug("Data Submitter started");
    // submitTimeout only gets its value here, so start() must run before the field is read.
    submitTimeout = DEFAULT_TIMEOUT;
    task = taskService.scheduleAtFixedRate(this, submitTimeout, submitTimeout, ScheduleTimeUnit.MILLISECONDS);
  }

  public void submitColdClusterFailover(ConnectionStateDetails connStateDetails) {

    // The flag is set to true here and cleared again by submitColdClusterUpdate.
    connStateDetails.setClusterUpdateEventNeeded(true);

    Device activeMaster = connStateDetails.getCurrentMaster();
    Device failoverMaster = connStateDetails.getNextMaster();

    logger.info("Cluster failover occurred for cluster {} from device {} to device {}",
        activeMaster.getDataAsString(CoreDeviceData.CLUSTER), failoverMaster.getId(), activeMaster.getId());

    String clusterId = activeMaster.getDataAsString(CoreDeviceData.CLUSTER);
    // The current master's radio is marked 100 and available, and the next master's radio is
    // marked 0 and unavailable. The record gets failover event 1 and cluster availability 100.
    Cluster cluster = getColdClusterFailoverRecord(clusterId, getMasterWithAvailability(activeMaster, 100),
        getMasterWithAvailability(failoverMaster, 0));

    submitRedundantClusterRecord(cluster);
  }

  /**
   * Changes the radio Device returned by getRadioMaster in place and returns that same object. Any
   * availability above 0 sets AVAILABLE to true, so 100 gives true and 0 gives false.
   */
  private Device getMasterWithAvailability(Device master, double availability) {
    Device masterRadio = ConnectionStateDetails.getRadioMaster(master);
    masterRadio.setData(CoreDeviceData.AVAILABILITY, availability);
    masterRadio.setData(CoreDeviceData.AVAILABLE, availability > 0);
    return masterRadio;
  }

  /**
   * A hot record has no active or failover device ids. numUnavailableMasters becomes
   * FAILOVER_EVENT, and LAST_FAILOVER_TIME is stamped only when it is above 0.
   */
  public void submitHotClusterFailover(String clusterId, Integer numUnavailableMasters, Double availability) {
    Cluster cluster = getHotClusterFailoverRecord(clusterId, numUnavailableMasters, availability);
    submitRedundantClusterRecord(cluster);
  }

  public void submitColdClusterUpdate(ConnectionStateDetails connStateDetails) {
    // The flag is cleared before the availability check, so when availability is unknown nothing
    // is sent and the flag still ends up false.
    connStateDetails.setClusterUpdateEventNeeded(false);

    Device activeMaster = connStateDetails.getCurrentMaster();
    String clusterId = activeMaster.getDataAsString(CoreDeviceData.CLUSTER);
    logger.debug("Submitting cluster update for " + clusterId + " active master is " + activeMaster.getId());
    if (connStateDetails.isMasterAvailableStatusKnown()) {
      boolean isMasterAvailable = connStateDetails.isMasterAvailable();
      Device failoverMaster = connStateDetails.getNextMaster();
      // When the master is available, the active radio and the cluster both get 100. Otherwise
      // both get 0. The failover radio is always 0, and the failover event is 0 because this is an
      // update, not a failover.
      Device activeRadio = getMasterWithAvailability(activeMaster, isMasterAvailable ? 100 : 0);
      Device failoverRadio = getMasterWithAvailability(failoverMaster, 0);
      activeRadio.setData(CoreDeviceData.DEVICE_STATUS, DLinkConstants.DEVICE_STATUS_NORMAL);
      failoverRadio.setData(CoreDeviceData.DEVICE_STATUS, DLinkConstants.DEVICE_STATUS_NORMAL);
      Cluster cluster = getColdClusterUpdateRecord(clusterId, activeRadio, failoverRadio, 0,
          isMasterAvailable ? 100 : 0);
      submitRedundantClusterRecord(cluster);
    }
  }

  private Cluster getColdClusterFailoverRecord(String clusterId, Device activeMaster, Device failoverMaster) {
    // Failover event 1 and availability 100 are fixed here. The caller supplies the radios with
    // their availability already set.
    Cluster cluster = getColdClusterUpdateRecord(clusterId, activeMaster, failoverMaster, 1, 100);
    cluster.setData(CoreDeviceData.LAST_FAILOVER_TIME, new Date());
    return cluster;
  }

  private Cluster getColdClusterUpdateRecord(String clusterId, Device activeMaster, Device failoverMaster,
      Integer failoverEvent, Number availability) {
    Cluster cluster = new Cluster(clusterId);
    cluster.setData(CoreDeviceData.ACTIVE_DEVICE, activeMaster.getId());
    cluster.setData(CoreDeviceData.FAILOVER_DEVICE, failoverMaster.getId());
    cluster.setData(CoreDeviceData.FAILOVER_EVENT, failoverEvent);
    cluster.setData(CoreDeviceData.AVAILABILITY, availability);
    return cluster;
  }

  private Cluster getHotClusterFailoverRecord(String clusterId, Integer failoverEvent, Number availability) {
    Cluster cluster = new Cluster(clusterId);
    if (failoverEvent > 0) {
      cluster.setData(CoreDeviceData.LAST_FAILOVER_TIME, new Date());
    }
    cluster.setData(CoreDeviceData.FAILOVER_EVENT, failoverEvent);
    cluster.setData(CoreDeviceData.AVAILABILITY, availability);
    return cluster;
  }

  /**
   * Splits one record in two. FAILOVER_EVENT and AVAILABILITY are copied onto a fresh Cluster with
   * the same id and sent as an observation. The originals are set to null on the cluster record,
   * which leaves the ids and failover time for updateCluster.
   */
  private void submitRedundantClusterRecord(Cluster cluster) {
    Cluster observation = new Cluster(cluster.getId());

    // move the failover data from the cluster record to the observation record
    observation.setData(CoreDeviceData.FAILOVER_EVENT, cluster.getDataAsNumber(CoreDeviceData.FAILOVER_EVENT));
    observation.setData(CoreDeviceData.AVAILABILITY, cluster.getDataAsNumber(CoreDeviceData.AVAILABILITY));
    cluster.setData(CoreDeviceData.FAILOVER_EVENT, null);
    cluster.setData(CoreDeviceData.AVAILABILITY, null);

    clusterService.updateCluster(cluster);
    observationService.submitData(observation);
  }

  public void submit(DlinkDiscoveryResult result) {
    submit(result, false);
  }

  public void submit(DlinkDiscoveryResult result, boolean isContinuous) {
    // isContinuous chooses which queue receives the result. The cluster parent rewriting never
    // touches either queue.
    ListUtils.synchronizedAdd(isContinuous ? continuousDiscoveryResults : discoveryResults, result);
    // A burst of submits schedules one run per result. Runs that start while another is active
    // return at once, and runs that find empty queues do nothing.
    submitTask = taskService.scheduleOnce(this, 100, ScheduleTimeUnit.MILLISECONDS);
  }

  public int submitCollectionResults(AbstractPersistentConnectionStateDetails connStateDetails) {
    return submitCollectionResults(
        connStateDetails.getSortedMasterRadioSet(ConnectionStateDetails.RadioMasterIndex.PASSIVE),
        connStateDetails.getRemotesToSubmit());
  }

  public int submitCollectionResults(Collection<Device> masters, PnSdRadioCache remotes) {
    submitDevices(masters);
    submitDevices(remotes.getAll());
    // Counts all masters as 1 whatever the collection size. For example, 2 masters and 3 remotes
    // return 4.
    return remotes.size() + 1;
  }

  public void submitDevices(Collection<Device> devices) {
    // Holds the map lock for the whole batch, so run() and the listener rewrites see either none
    // or all of these devices.
    synchronized (deviceSubmissionMap) {
      for (Device device : devices) {
        submitInternal(device);
      }
    }
  }

  public void submit(Device device) {
    synchronized (deviceSubmissionMap) {
      submitInternal(device);
    }
  }

  private void submitInternal(Device device) {
    deviceSubmissionMap.put(device.getId(), device);
  }

  @Override
  public void run() {
    logger.debug("run() begin");

    // Checking and setting the flag under one lock means only one caller gets past this block.
    // Others return at once, leaving their queued data for the running call or a later one.
    synchronized (this) {
      if (submitterIsRunning) {
        return;
      }
      submitterIsRunning = true;
    }
    try {
      int counter = 0;
      // The local lists shadow the fields, which creates a snapshot: producers can keep adding to
      // the fields while this batch is sent.
      List<DlinkDiscoveryResult> discoveryResults = new ArrayList<>();
      List<DlinkDiscoveryResult> continuousDiscoveryResults = new ArrayList<>();
      counter += addAndClearListReturningNumEntriesAdded(discoveryResults, this.discoveryResults);
      counter += addAndClearListReturningNumEntriesAdded(continuousDiscoveryResults, this.continuousDiscoveryResults);
      // At this point counter only counts discovery results. The batch is sent under the lock on
      // this.
      if (counter > 0) {
        synchronized (this) {
          submitDiscoveryResults(discoveryResults, continuousDiscoveryResults);
        }
      }
      // Devices are sent while the map lock is held, so submitDevices and the listener rewrites
      // wait until the send finishes. If updateDevice throws, the clear below is skipped and the
      // whole map is retried on the next run.
      synchronized (deviceSubmissionMap) {
        for (Device device : deviceSubmissionMap.values()) {
          submitDevice(device);
        }
        // size() counts id and device pairs, not distinct ids. For example, 2 discovery results
        // plus two versions of one device log "Submitted 4".
        counter += clearDeviceSubmissionAndReturnSize();
      }
      if (counter > 0) {
        logger.debug("Submitted " + counter + " discovery/collection results");
      }
    } catch (Exception e) {
      logger.error("Error submitting results", e);
    } finally {
      // Cleared in finally so an exception does not block all later runs.
      submitterIsRunning = false;
      logger.debug("run() end");
    }
  }

  /**
   * Transfers items from discoveryResults to discoveryList, then removes items
   * from discoveryResults. Returning the number of items transferred.
   */
  private int addAndClearListReturningNumEntriesAdded(List<DlinkDiscoveryResult> discoveryList,
      List<DlinkDiscoveryResult> discoveryResults) {
    // Locks the same queue that producers add to, so no result can be added between the copy and
    // the clear.
    synchronized (discoveryResults) {
      discoveryList.addAll(discoveryResults);
      return clearAndReturnSize(discoveryResults);
    }
  }

  private int clearAndReturnSize(@SuppressWarnings("rawtypes") List list) {
    int size = list.size();
    list.clear();
    return size;
  }

  private int clearDeviceSubmissionAndReturnSize() {
    synchronized (deviceSubmissionMap) {
      int size = deviceSubmissionMap.size();
      deviceSubmissionMap.clear();
      return size;
    }
  }

  private void submitDiscoveryResults(List<DlinkDiscoveryResult> discoveryResults,
      List<DlinkDiscoveryResult> continuousDiscoveryResults) {
    discoveryResults.forEach(this::submitDiscoveryResult);
    continuousDiscoveryResults.forEach(this::submitDiscoveryResult);
  }

  private void submitDiscoveryResult(DlinkDiscoveryResult discoveryResult) {
    // A result the discovery service rejects is logged and skipped, so the results queued after it
    // are still submitted.
    try {
      discoveryService.addOrUpdateDiscoveryResult(discoveryResult);
    } catch (RuntimeException e) {
      logger.error("Error submitting discovery result {}", discoveryResult.getRequestId(), e);
    }
  }

  private void submitDevice(Device device) {
    logger.debug("submit device: " + deviceString(device));
    deviceService.updateDevice(device);
  }

  /*
   * Discovery event handler
   */

  @Override
  public void masterNetworkDelete(MasterNetwork masterNetwork) throws MasterNetworkDeleteException {

  }

  /**
   * Intercept master network add event and update the cluster parent of the
   * master's remote devices if the master's highest-level parent is a redundant
   * cluster other than the master itself.
   *
   * @param masterNetwork - master network being added
   */
  @Override
  public void masterNetworkAdd(MasterNetwork masterNetwork) {
    // Guava throws IllegalArgumentException when the network is null.
    Preconditions.checkArgument(masterNetwork != null, "Master network must not be empty");
    logger.debug("DataSumitter - Adding master network=" + masterNetwork);

    // Find the highest cluster parent of the input master in the hierarchy
    MonitoredNetworkMember topParent = masterNetwork.retrieveTopParent();

    logger.debug("Top parent=" + topParent);

    // Only a top parent that is a RedundantCluster and differs from this master causes queued
    // remotes to be re-parented. A master that is its own top, or that has no top, changes
    // nothing.
    if (topParent != null && topParent != masterNetwork && topParent instanceof RedundantCluster) {
      updateClusterParentForRemoteDevices((RedundantCluster) topParent, masterNetwork.getAllSerialNumberRemoteMap());
    } else {
      logger.debug("Skip - top parent is already up-to-date for this master");
    }
  }

  @Override
  public void redundantClusterDelete(RedundantCluster redundantCluster) throws MasterNetworkDeleteException {

  }

  /**
   * Intercept red cluster add event to re-route remote devices whose current
   * parent exists in the cluster hierarchy. Only need to process top-level
   * clusters.
   *
   * @param redundantCluster - new redundant cluster instance
   */
  @Override
  public void redundantClusterAdd(RedundantCluster redundantCluster) {
    Preconditions.checkArgument(redundantCluster != null, "RedundantCluster must not be null");
    logger.debug("DataSubmitter - Adding redundant cluster=" + redundantCluster);

    // Only the top-level cluster rewrites parents, so adding a nested cluster leaves queued
    // devices untouched.
    if (!redundantCluster.isTopNode()) {
      logger.debug("Skip - Redundant cluster is not a top member");
      return;
    }

    updateClusterParentForRemoteDevices(redundantCluster, redundantCluster.getAllSerialNumberRemoteMap());
  }

  /**
   * Changes only Device objects already queued in deviceSubmissionMap, in place, so the next run()
   * sends the new CLUSTER value. A remote with no queued version is left alone. Each failed lookup
   * skips just that remote.
   */
  private void updateClusterParentForRemoteDevices(RedundantCluster redundantCluster, Map<String, Device> remoteMap) {
    Preconditions.checkArgument(redundantCluster != null, "Redundant cluster must not be null");

    if (MapUtils.isEmpty(remoteMap)) {
      return;
    }

    // Remote devices belonging to the current cluster need to have their cluster
    // parent updated with the current cluster value

    logger.debug("Update clusterParent=" + redundantCluster + " for remotes=" + remoteMap);

    synchronized (deviceSubmissionMap) {
      for (Map.Entry<String, Device> remoteEntry : remoteMap.entrySet()) {

        String remoteSerialNumber = remoteEntry.getKey();

        // Lookup current submission list to see if we have
        // a newer version of the same remote serial
        // number
        Collection<Device> remotePnDeviceCollection = deviceSubmissionMap.get(remoteSerialNumber);

        logger.debug("Lookup in current device submission map - serialNumber=" + remoteSerialNumber + ", Device list="
            + remotePnDeviceCollection);

        if (CollectionUtils.isEmpty(remotePnDeviceCollection)) {
          // No new versions of this remote are being submitted.
          continue;
        }

        Device remoteAuthorizedDevice = remoteEntry.getValue();

        // The connection is found from the remote's own IP address and port, and it leads to the
        // master that currently serves it.
        ConnectionId connId = ConnectionId.getConnectionId(
            remoteAuthorizedDevice.getDataAsString(CoreDeviceData.IP_ADDRESS),
            remoteAuthorizedDevice.getDataAsInteger(CoreDeviceData.PORT));

        // Lookup authorized device to see which master has it
        ConnectionState masterDeviceConnState = dlinkDeviceService.getConnectionState(connId);
        if (masterDeviceConnState == null) {
          logger.error("Failed to lookup connection state for connection=" + connId);
          continue;
        }

        Device masterDevice = masterDeviceConnState.getCurrentMaster();

        // A remote whose serial number equals its master's id is skipped, so a master is never
        // moved under a cluster.
        if (StringUtils.equals(masterDevice.getId(), remoteSerialNumber)) {
          // This remote device is the master itself, no need to update its cluster parent
          logger.error("Remote device=" + remoteAuthorizedDevice + " has the same serialNumber=" + remoteSerialNumber
              + " with master device=" + masterDevice);
          continue;
        }

        Device newParent = null;
        // The parent is resolved from the cluster's persistent connection details. When those
        // details are missing, newParent stays null and this remote's queued devices are left
        // unchanged.
        ConnectionDetailKey clusterKey = ConnectionDetailKeyFactory.getKey(redundantCluster.getCluster());
        AbstractPersistentConnectionStateDetails clusterConnStateDetails = dlinkDeviceService
            .getPersistentConnectionStateDetails(clusterKey);
        if (clusterConnStateDetails == null) {
          logger.error("Failed to lookup persistent connection details for cluster key=" + clusterKey);
        } else {
          newParent = TopologyUtils.getParentDeviceForRemote(masterDevice, clusterConnStateDetails);
        }

        if (newParent != null) {
          String newParentId = newParent.getId();
          for (Device remotePnDevice : remotePnDeviceCollection) {
            String clusterId = remotePnDevice.getDataAsString(CoreDeviceData.CLUSTER);
            // A device whose CLUSTER already equals the new parent's id is left as it is. Every
            // other queued version of the remote is rewritten.
            if (clusterId != null && clusterId.equals(newParentId)) {
              logger.debug("Skip - Current parent device=" + clusterId + " is already a top cluster");
              continue;
            }
            logger.debug("Device=" + remotePnDevice + " has new parent=" + newParentId);

            // Clear the parent field and set the cluster field to the new parent
            remotePnDevice.setData(CoreDeviceData.PARENT, "");
            remotePnDevice.setData(CoreDeviceData.CLUSTER, newParent.getId());
          }
        }
      }
    }
  }

  private String deviceString(Device device) {
    return "id=" + device.getId() + "; unitId=" + device.getDataAsString(CoreDeviceData.UNIT_ID) + "; parent="
        + device.getDataAsString(CoreDeviceData.PARENT) + "; cluster="
        + device.getDataAsString(CoreDeviceData.CLUSTER);
  }

  @Override
  public void updateMasterScheduleAndCollectionProperties(Map<String, MasterSchedule> masterSchedule,
      Map<String, DlinkDeviceConfiguration> collectionProperties) {

  }

  /**
   * Cancels the repeating task and only the most recent one-shot run, because earlier one-shot
   * handles were overwritten in submit.
   */
  public void stop() {
    logger.debug("Data Submitter stopped");
    taskService.cancelTask(task);
    taskService.cancelTask(submitTask);
  }
}
