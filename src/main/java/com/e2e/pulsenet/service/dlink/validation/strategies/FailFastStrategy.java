/*
 * Strategy that accepts a monitored network only if it both builds and validates without error.
 * Build and validation share one try block, so the first failure in either step ends the run: the
 * failure is logged as a warning, an info line follows, and null is returned instead of a partial
 * network.
 */
package com.e2e.pulsenet.service.dlink.validation.strategies;

import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.validation.DLinkValidatorFactory;
import com.e2e.pulsenet.service.dlink.validation.MonitoredNetworkBuilder;
import com.e2e.pulsenet.service.dlink.validation.MonitoredNetworkValidator;
import com.e2e.pulsenet.service.dlink.validation.exception.DLinkValidationException;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailFastStrategy implements DLinkValidationStrategy {

  private static final Logger logger = LoggerFactory.getLogger(FailFastStrategy.class);

  @Override
  public MonitoredNetwork execute(MonitoredNetworkBuilder networkBuilder, List<Device> devices) {
    MonitoredNetwork monitoredNetwork = null;
    try {
      monitoredNetwork = networkBuilder.build(devices);
      MonitoredNetworkValidator networkValidator = DLinkValidatorFactory.getInstance().createValidator(MonitoredNetworkValidator.class);
      networkValidator.validate(monitoredNetwork);
      return monitoredNetwork;
    } catch (DLinkValidationException e) {
      logger.warn("Failed to validate ASP data/relationship", e);
    } catch (Throwable t) {
      logger.warn("Caught unexpected exception", t);
    }
    logger.info(
        "Found a violation during DLink validation. Since the fail-fast strategy is in effect, "
        + "the validation process will be stopped.");
    return null;
  }

}
