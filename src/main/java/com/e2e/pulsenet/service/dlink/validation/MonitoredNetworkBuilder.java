/*
 * Contract for turning a flat list of devices into a MonitoredNetwork of masters, clusters and
 * orphan remotes.
 */
package com.e2e.pulsenet.service.dlink.validation;

import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

public interface MonitoredNetworkBuilder {

    MonitoredNetwork build(List<Device> authorizedDevices);

}
