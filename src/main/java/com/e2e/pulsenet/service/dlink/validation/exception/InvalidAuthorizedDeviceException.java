/*
 * Checked ASP data exception that carries the device which failed a check, so a handler can act on
 * that device rather than parse the message.
 */
package com.e2e.pulsenet.service.dlink.validation.exception;

import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Preconditions;

public class InvalidAuthorizedDeviceException extends InvalidAspDataException {
  
  private static final long serialVersionUID = -5458419283682845381L;
  private final Device device;

  public InvalidAuthorizedDeviceException(String msg, Device invalidDevice) {
    super(msg);
    // This runs after super, so a null device throws IllegalArgumentException and no instance of
    // this type ever exists without a device.
    Preconditions.checkArgument(invalidDevice != null, "Invalid device must not be null");
    this.device = invalidDevice;
  }

  public InvalidAuthorizedDeviceException(String msg, Throwable t, Device invalidDevice) {
    super(msg, t);
    Preconditions.checkArgument(invalidDevice != null, "Invalid device must not be null");
    this.device = invalidDevice;
  }

  /**
   * Fetches the invalid device: e.g. if the device does not have valid address.
   * @return A non-null invalid device.
   */
  public Device getDevice() {
    return this.device;
  }
}
