/*
 * Wraps a Device and reads its IP address, port, serial number, unit id and cluster id once, at
 * construction. Equality and hash use only the first four of those values, so sets of these
 * wrappers treat two devices with matching address, port, serial and unit as duplicates whatever
 * their cluster.
 */
package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.Objects;

/**
 * Wraps a device with the fields used for equality and hashcode.
 */
public class AuthorizedDevice {

  private final Device device;

  private final String ipAddress;
  private final Integer port;
  private final String serialNumber;
  private final String unitId;
  private final String clusterId;

  /**
   * Later changes to the device's data do not reach these cached values, so equality and hash stay
   * stable while the wrapper sits in a set.
   */
  public AuthorizedDevice(Device device) {
    this.device = device;

    ipAddress = device.getDataAsString(CoreDeviceData.IP_ADDRESS);
    port = device.getDataAsInteger(CoreDeviceData.PORT);
    serialNumber = device.getDataAsString(CoreDeviceData.SERIAL_NUMBER);
    unitId = device.getDataAsString(CoreDeviceData.UNIT_ID);
    clusterId = device.getDataAsString(CoreDeviceData.CLUSTER);

  }

  public Device getDevice() {
    return device;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public Integer getPort() {
    return port;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getUnitId() {
    return unitId;
  }

  public String getClusterId() {
    return clusterId;
  }
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Requires an exact class match, so a subclass instance never equals a plain AuthorizedDevice.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AuthorizedDevice authorizedDevice = (AuthorizedDevice) o;

    return Objects.equals(ipAddress, authorizedDevice.ipAddress) &&
        Objects.equals(port, authorizedDevice.port) &&
        Objects.equals(serialNumber, authorizedDevice.serialNumber) &&
        Objects.equals(unitId, authorizedDevice.unitId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(ipAddress, port, serialNumber, unitId);
  }
}
