/*
 * Device predicate that also names the DiscoveryProblem to report for each device it matches.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.DiscoveryProblem;
import com.google.common.base.Predicate;

public interface DLinkDiscoveryProblemPredicate extends Predicate<Device> {
  public DiscoveryProblem getDiscoveryProblem();
}
