/*
 * Polls every unit id of one master context over a DLink connection for its serial-number
 * register, tallying responses and timeouts, then records each successful response on the context.
 * discover returns early on cancellation or interrupt, sets the connection's directed-request
 * timeout and gap from the service configuration, and then walks the unit-id ranges. Each
 * successful read goes through validateSerialNumber, which asks the context for other master
 * contexts that already saw the same serial number. Those contexts are compared by COLD cluster id
 * through the device service. The remaining helpers look up authorized masters and test
 * reachability through the connection manager.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryProblem;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.DLinkPersistentConnection;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkResults;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.pulsenet.service.dlink.service.DlinkDeviceService;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.state.Intrusiveness;
import com.e2e.pulsenet.service.dlink.util.UnitIdIterator;
import com.e2e.pulsenet.service.dlink.util.UnitIdRange;
import com.e2e.stingray.common.net.NetStats;
import com.e2e.stingray.core.data.model.cluster.ClusterType;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is created per class load in DiscoveryTaskFactory and shared by every task, so
 * per-device state comes only from the context passed to discover.
 */
public class ActiveDiscoveryCommand extends AbstractDLinkDiscoveryCommand {
  private static final Logger logger = LoggerFactory.getLogger(ActiveDiscoveryCommand.class);

  ActiveDiscoveryCommand(ConnectionManager connMgr) {
    super(ActiveDiscoveryCommand.class, connMgr);
  }

  @Override
  protected void discover(DLinkMasterContext context, IDLinkConnection connection) {
    // Responses are applied to the context only after the scan ends, so reads made before an
    // exception are still recorded below.
    Collection<DLinkResponseMsg> responses = Lists.newArrayList();

    // If we've been cancelled, skip this device.
    if (context.isCancelled() || Thread.currentThread().isInterrupted()) {
      // A cancelled or interrupted context counts all of its hosts as skipped
      // (context.getNumHosts()), not just one.
      NetStats dlinkStats = context.getPipeline().getResults().getDLinkStats();
      dlinkStats.incHostsSkipped(context.getNumHosts());
      return;
    }

    DLinkResults results = context.getPipeline().getResults();
    try {
      logger.debug("Starting active discovery for: Master SerialNumber " + context.getSerialNumber()
          + ", Master UnitID " + context.getUnitAddr() + ", Master Port " + context.getDLinkTCPPort()
          + ", ActiveDicoveryTimeout " + context.getDlinkServiceConfiguration().getActiveDiscoveryTimeout()
          + ", ActiveRequestGap " + context.getDlinkServiceConfiguration().getActiveDiscoveryInterval()
          + ", unitIds " + context.getUnitIds());

      // Both values go on the connection before the first request, so every per-unit read below
      // uses the active-discovery timeout and minimum gap.
      connection.setDirectedRequestTimeout(context.getDlinkServiceConfiguration().getActiveDiscoveryTimeout());
      connection.setMinDirectedRequestGap(context.getDlinkServiceConfiguration().getActiveDiscoveryInterval());

      // The iterator yields unit-id ranges, and each range is visited inclusively from its min to
      // its max id.
      Iterator<UnitIdRange> iter = new UnitIdIterator(context.getUnitIds());

      while (iter.hasNext()) {
        UnitIdRange r = iter.next();
        // Cancellation and interrupt are re-checked before every unit id. After a stop, the outer
        // loop still advances through the remaining ranges, but each inner loop exits at once.
        for (int unitId = r.getMinUnitId();
            unitId <= r.getMaxUnitId()
            && !context.isCancelled()
            && !Thread.currentThread().isInterrupted();
            unitId++) {
          // Register 104 holds the device serial number
          DLinkResponseMsg response = DLinkUtils.getRegisterValue(connection, unitId,
              DLinkConstants.REGISTER_SERIAL_NUMBER,
              context.getDlinkServiceConfiguration().getActiveDiscoveryRetryCount(),
              null);
          // A null response counts as a timeout. Any non-null response, failed or not, counts as
          // responded and is kept, but only successful ones are applied later.
          if (response != null) {
            if(response.isSuccess()) {
              String serialNumber = response.getStringValue();
              // If this throws, control jumps to the catch below: the current response is not
              // added and all remaining unit ids are skipped.
              validateSerialNumber(context, serialNumber);
            }
            responses.add(response);
            results.getDLinkStats().incHostsResponded();
          } else {
            results.getDLinkStats().incHostsTimedOut();
          }
        }
      }
      logger.debug("Finished active discovery, sending results");
    } catch (Exception e) {
      logger.debug("Ignoring exception in active discovery", e);
    }

    results.getDLinkStats().incHostsResponded();
    logger.debug("discovery completed for master {}: {}", context.getSerialNumber(), results.getDLinkStats());

    // Only successful responses raise the eligible-device count, and each is stored on the context
    // keyed by the serial number it returned.
    for (DLinkResponseMsg response : responses) {
      if (response.isSuccess()) {
        results.incEligibleDeviceCount();
        String serialNumber = response.getStringValue();
        context.addResponse(serialNumber, response);
      }
    }
  }

  @Override
  protected Intrusiveness getDiscoveryIntrusiveness() {
    return Intrusiveness.ACTIVE;
  }


  /**
   * Only the first existing context is compared. Example: this master and that one are both
   * authorized in the same COLD cluster, so the serial is simply recorded. If either master is
   * unauthorized or outside a COLD cluster, every involved context gets the problem and the
   * exception ends the scan; the serial is then not added to this context.
   */
  void validateSerialNumber(DLinkMasterContext context, String serialNumber)
      throws RemoteAlreadyDiscoveredException, IOException, InterruptedException {
    Collection<DLinkMasterContext> existingContexts = context
        .getExistingMasterContextsAssociatedWithDiscoveredSerialNumber(serialNumber);
    if (CollectionUtils.isNotEmpty(existingContexts)
        && !areMastersInSameCRC(existingContexts.iterator().next(), context)) {
      // Add a problem to the current device and to the existing devices, and throw an exception to abort
      // discovery on this device.
      context.addDiscoveryProblem(DlinkDiscoveryProblem.REMOTECONNECTEDTOMULTIPLEMASTERSINCURRENTDISCOVERY);
      for (DLinkMasterContext existingContext : existingContexts) {
        existingContext.addDiscoveryProblem(DlinkDiscoveryProblem.REMOTECONNECTEDTOMULTIPLEMASTERSINCURRENTDISCOVERY);
      }
      throw new RemoteAlreadyDiscoveredException(
          "A remote with the serial number " + serialNumber +
          " has already been encountered during the ongoing discovery. This indicates that the master " +
          "with the serial number " + context.getSerialNumber() + " is in a hot cluster configuration " +
          "and discovery of this master will abort.");
    }
    context.addDiscoveredSerialNumber(serialNumber);
  }

  /**
   * Returns the master's cluster id only when its serial is found among authorized devices, the id
   * is not blank and that cluster's type is COLD; otherwise returns null.
   */
  private String getClusterIdForMasterIfAuthorizedAndInCRC(DLinkMasterContext context) {
    DlinkDeviceService dlinkDeviceService = DlinkServiceLocator.getDlinkDeviceService();
    Device authorizedMaster = dlinkDeviceService.findDeviceBySerial(context.getSerialNumber());
    if (authorizedMaster != null) {
      String clusterId = authorizedMaster.getDataAsString(CoreDeviceData.CLUSTER);
      return (StringUtils.isNotBlank(clusterId) && ClusterType.COLD.equals(dlinkDeviceService.getCluster(clusterId).getType()))
          ? clusterId : null;
    } else {
      return null;
    }
  }

  /**
   * Both masters need a non-blank COLD cluster id and the ids must be equal, so two unauthorized
   * masters give false.
   */
  boolean areMastersInSameCRC(DLinkMasterContext context1, DLinkMasterContext context2) {
    String cRCIdForMaster1 = getClusterIdForMasterIfAuthorizedAndInCRC(context1);
    return StringUtils.isNotBlank(cRCIdForMaster1)
        && cRCIdForMaster1.equals(getClusterIdForMasterIfAuthorizedAndInCRC(context2));
  }

  /**
   * Finds the master that the remote is authorized under. If that master's stored IP differs from
   * this context's host, a blacked-out master adds a problem and throws; otherwise the result is
   * whether that master can be connected to. With no such master, or with the same IP, the result
   * is false.
   */
  private boolean isMasterBeingDiscoveredInHRC(String remoteSerialNumber, DLinkMasterContext contextOfMasterCurrentlyInDiscovery) throws SocketException, IOException, InterruptedException,
      RemoteAlreadyAuthorizedUnderBlackedOutMasterException {
    Device authorizedMaster = getAuthorizedMasterByRemoteSerialNumber(remoteSerialNumber);
    if (authorizedMaster != null
        && !contextOfMasterCurrentlyInDiscovery.getHostAddress()
            .equals(authorizedMaster.getDataAsString(CoreDeviceData.IP_ADDRESS))) {
      if (authorizedMaster.isBlackedOut()) {
        contextOfMasterCurrentlyInDiscovery.addDiscoveryProblem(DlinkDiscoveryProblem.REMOTEALREADYAUTHORIZEDUNDERBLACKEDOUTMASTER);
        throw new RemoteAlreadyAuthorizedUnderBlackedOutMasterException(
            "A remote with the serial number " + remoteSerialNumber + " has already been authorized under"
                + " a master that is currently blacked out. As a result, the master with the serial number "
                + contextOfMasterCurrentlyInDiscovery.getSerialNumber()
                + " has been marked as a problem device since PulseNET cannot determine whether the two masters "
                + "are in a cluster at this time. Discovery of this master will abort.");
      }
      return canConnectToDevice(authorizedMaster);
    } else {
      return false;
    }
  }

  /**
   * Two lookups: first the remote by its serial, then its ACCESS_POINT value used as the serial of
   * the master.
   */
  private Device getAuthorizedMasterByRemoteSerialNumber(String remoteSerialNumber) {
    Device authorizedRemote = DlinkServiceLocator.getDlinkDeviceService().findDeviceBySerial(remoteSerialNumber);
    return authorizedRemote != null
        ? DlinkServiceLocator.getDlinkDeviceService().findDeviceBySerial(
            authorizedRemote.getDataAsString(CoreDeviceData.ACCESS_POINT))
        : null;
  }

  /**
   * The connection id is built from the device's stored IP address and port. An existing
   * persistent cluster connection for that id is checked first, and a fresh probe is made only
   * when there is none.
   */
  private boolean canConnectToDevice(Device authorizedDevice) throws SocketException, IOException, InterruptedException {
    ConnectionId connId = ConnectionId
        .getConnectionId(authorizedDevice.getDataAsString(CoreDeviceData.IP_ADDRESS),
            authorizedDevice.getDataAsInteger(CoreDeviceData.PORT));
    DLinkPersistentConnection existingConnection = connMgr.getPersistentConnectionForCluster(connId);
    if (existingConnection != null) {
      return canConnectUsingExistingConnection(existingConnection, connId);
    } else {
      return canConnect(connId);
    }
  }

  /**
   * Holds the connection's monitor while reading its state and, if it is disconnected, while
   * probing a new connection.
   */
  private boolean canConnectUsingExistingConnection(DLinkPersistentConnection existingConnection, ConnectionId connId)
      throws SocketException, IOException, InterruptedException {
    synchronized (existingConnection) {
      if (!existingConnection.isConnected()) {
        return canConnect(connId);
      } else { 
        return true;
      }
    }
  }

  /**
   * The probe always disconnects in finally, even on success. A ConnectException means false;
   * other IOExceptions propagate after the disconnect.
   */
  private boolean canConnect(ConnectionId connId) throws SocketException, IOException, InterruptedException {
    try {
      return connMgr.connect(connId) != null;
    } catch (ConnectException ce) {
      return false;
    } finally {
      connMgr.disconnect(connId, true);
    }
  }

}
