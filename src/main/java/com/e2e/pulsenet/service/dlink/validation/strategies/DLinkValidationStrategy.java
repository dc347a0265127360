package com.e2e.pulsenet.service.dlink.validation.strategies;

import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.validation.MonitoredNetworkBuilder;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

public interface DLinkValidationStrategy {

  /**
   * Executes the validation strategy.
   * If the network builder and device collection are not valid, an exception will be thrown while
   * creating the monitored network with a particular strategy.
   * Once the monitored network is built, it will be validated with DLink validator, if the 
   * strategy is configured to do so.
   * @param networkBuilder A non-null monitored network builder
   * @param devices A non-null non-empty devices
   * @return The monitored network, or null if it detects a critical error.
   */
  MonitoredNetwork execute(MonitoredNetworkBuilder networkBuilder, List<Device> devices);

}
