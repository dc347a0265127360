/*
 * Matches an authorized device that has the serial number given at construction but is not an
 * access point according to DLinkUtils. Matching devices are reported as
 * DEVICEALREADYAUTHORIZEDWITHDIFFERENTROLE.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryProblem;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.DiscoveryProblem;

import org.apache.commons.lang3.StringUtils;

public class MasterAuthorizedAsRemoteFilter implements DLinkDiscoveryProblemPredicate {
  private final String serialNumber;
  
  public MasterAuthorizedAsRemoteFilter(String currentSerialNumber) {
    this.serialNumber = currentSerialNumber;
  }
  
  @Override
  public boolean apply(Device masterDevice) {
    // StringUtils.equals treats two nulls as equal, so a null serial matches only devices that
    // have no serial number stored.
    return StringUtils.equals(masterDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER), serialNumber)
        && !DLinkUtils.isAccessPoint(masterDevice);
  }

  @Override
  public DiscoveryProblem getDiscoveryProblem() {
    return DlinkDiscoveryProblem.DEVICEALREADYAUTHORIZEDWITHDIFFERENTROLE;
  }

}
