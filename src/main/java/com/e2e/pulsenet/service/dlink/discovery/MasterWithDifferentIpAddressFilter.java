/*
 * Matches an access-point device whose connection state lists a master with the given serial
 * number but no master at the given IP and port. Such a device is reported as
 * MASTERALREADYAUTHORIZEDWITHDIFFERENTIPADDRESS.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryProblem;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.DiscoveryProblem;

class MasterWithDifferentIpAddressFilter implements DLinkDiscoveryProblemPredicate {
  private final ConnectionId connId;
  private final String masterSerialNumber;

  public MasterWithDifferentIpAddressFilter(String ipAddress, int port, String masterSerialNumber) {
    // The connection id is built once here and reused for every device tested.
    this.connId = ConnectionId.getConnectionId(ipAddress, port);
    this.masterSerialNumber = masterSerialNumber;
  }
  
  @Override
  public boolean apply(Device masterDevice) {
    ConnectionStateDetails connStateDetails = getConnectionStateDetails(masterDevice);
    // A device with no connection-state details never matches. Example: details list a master with
    // the same serial only at another address, so this returns true.
    if (connStateDetails != null && DLinkUtils.isAccessPoint(masterDevice)
        && hasMasterWithSerialNumber(connStateDetails, masterSerialNumber) 
        && !hasMasterWithConnectionId(connStateDetails, connId)) {
      return true;
    }
    return false;
  }

  /**
   * These lookups are package-private methods rather than inline calls, so a subclass in this
   * package can replace them.
   */
  ConnectionStateDetails getConnectionStateDetails(Device masterDevice) {
    return DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(masterDevice);
  }

  boolean hasMasterWithSerialNumber(ConnectionStateDetails connStateDetails, String serialNumber) {
    return connStateDetails.hasMasterWithSerialNumber(serialNumber);
  }

  boolean hasMasterWithConnectionId(ConnectionStateDetails connStateDetails, ConnectionId connId) {
    return connStateDetails.hasMasterWithConnectionId(connId);
  }

  @Override
  public DiscoveryProblem getDiscoveryProblem() {
    return DlinkDiscoveryProblem.MASTERALREADYAUTHORIZEDWITHDIFFERENTIPADDRESS;
  }

}
