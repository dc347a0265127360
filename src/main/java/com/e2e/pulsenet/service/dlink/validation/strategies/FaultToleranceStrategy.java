/*
 * Builds a monitored network and then repairs it in place instead of rejecting it: each constraint
 * violation found leads to removing the offending master network or cluster, and the pruned
 * network is returned. Validation runs in four passes through one validator: master networks, cold
 * redundant clusters, hot redundant clusters, then the whole network under
 * MonitoredNetworkConstraintGroup. An expected violation exception in a pass goes to an inner
 * handler that edits the shared network object. Any other failure is logged and rethrown as
 * RuntimeException, ending the run.
 */
package com.e2e.pulsenet.service.dlink.validation.strategies;

import com.e2e.pulsenet.service.dlink.registry.ColdRedundantCluster;
import com.e2e.pulsenet.service.dlink.registry.HotRedundantCluster;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.registry.RedundantCluster;
import com.e2e.pulsenet.service.dlink.validation.DLinkValidatorFactory;
import com.e2e.pulsenet.service.dlink.validation.MonitoredNetworkBuilder;
import com.e2e.pulsenet.service.dlink.validation.MonitoredNetworkValidator;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.MonitoredNetworkConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.exception.InvalidColdRedundantClusterException;
import com.e2e.pulsenet.service.dlink.validation.exception.InvalidHotRedundantClusterException;
import com.e2e.pulsenet.service.dlink.validation.exception.InvalidMasterNetworkException;
import com.e2e.pulsenet.service.dlink.validation.exception.InvalidMonitoredNetworkException;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaultToleranceStrategy implements DLinkValidationStrategy {

  private static final Logger logger = LoggerFactory.getLogger(FaultToleranceStrategy.class);

  @Override
  public MonitoredNetwork execute(MonitoredNetworkBuilder networkBuilder, List<Device> devices) {
    // Exceptions from build are not caught and reach the caller directly. If build returns null,
    // the first pass's getter call fails inside its try block and surfaces as a RuntimeException.
    MonitoredNetwork monitoredNetwork = networkBuilder.build(devices);
    validateMonitoredNetwork(monitoredNetwork);
    // Logged after pruning, so the printed tree is the one the caller receives.
    logger.debug("The monitored tree returned by the fault-tolerance strategy: \n{}", monitoredNetwork);
    return monitoredNetwork;
  }

  /**
   * Member passes run before the network-level group check, so that check sees the network after
   * invalid master networks and clusters have been removed.
   */
  private void validateMonitoredNetwork(MonitoredNetwork monitoredNetwork) {
    MonitoredNetworkValidator networkValidator =
        DLinkValidatorFactory.getInstance().createValidator(MonitoredNetworkValidator.class);
    validateMasterNetworkMembers(monitoredNetwork, networkValidator);
    // Each getter is called only when its pass starts, after the earlier passes have already
    // edited the network.
    validateCRCMembers(monitoredNetwork, networkValidator);
    validateHRCMembers(monitoredNetwork, networkValidator);
    validateMonitorNetworkConstraintGroup(monitoredNetwork, networkValidator);
  }

  private void validateMonitorNetworkConstraintGroup(MonitoredNetwork monitoredNetwork, MonitoredNetworkValidator networkValidator) {
    try {
      networkValidator.validate(monitoredNetwork, MonitoredNetworkConstraintGroup.class);
    } catch (InvalidMonitoredNetworkException e) {
      handleException(monitoredNetwork, e);
    } catch (Throwable t) {
      logger.warn("Monitored network validator throws an uncaught exception", t);
      throw new RuntimeException("Uncaught exception", t);
    }
  }

  private void validateHRCMembers(MonitoredNetwork monitoredNetwork, MonitoredNetworkValidator networkValidator) {
    try {
      networkValidator.validateHRCCollection(monitoredNetwork.getHotRedundantClusters());
    } catch (InvalidHotRedundantClusterException e) {
      handleException(monitoredNetwork, e);
    } catch (Throwable t) {
      logger.warn("Monitored network validator throws an uncaught exception", t);
      throw new RuntimeException("Uncaught exception", t);
    }
  }

  private void validateCRCMembers(MonitoredNetwork monitoredNetwork, MonitoredNetworkValidator networkValidator) {
    try {
      networkValidator.validateCRCCollection(monitoredNetwork.getColdRedundantClusters());
    } catch (InvalidColdRedundantClusterException e) {
      handleException(monitoredNetwork, e);
    } catch (Throwable t) {
      logger.warn("Monitored network validator throws an uncaught exception", t);
      throw new RuntimeException("Uncaught exception", t);
    }
  }

  private void validateMasterNetworkMembers(MonitoredNetwork monitoredNetwork, MonitoredNetworkValidator networkValidator) {
    try {
      networkValidator.validateMasterNetworkCollection(monitoredNetwork.getMasterNetworks());
    } catch (InvalidMasterNetworkException e) {
      handleException(monitoredNetwork, e);
    } catch (Throwable t) {
      logger.warn("Monitored network validator throws an uncaught exception", t);
      throw new RuntimeException("Uncaught exception", t);
    }
  }

  /**
   * The four overloads differ only in violation type; the compiler picks one from the static type
   * of the caught exception. Each creates a new handler bound to the same network, so all removals
   * land on the object that execute returns.
   */
  private void handleException(MonitoredNetwork monitoredNetwork, InvalidMonitoredNetworkException exception) {
    logger.debug("Handle constraint violations from validating monitored networks");
    MonitoredNetworkViolationHandler handler = new MonitoredNetworkViolationHandler(monitoredNetwork);
    handler.handleMonitoredNetworkViolations(exception.getViolations());
  }

  private void handleException(MonitoredNetwork monitoredNetwork, InvalidMasterNetworkException exception) {
    logger.debug("Handle constraint violations from validating master networks");
    MonitoredNetworkViolationHandler handler = new MonitoredNetworkViolationHandler(monitoredNetwork);
    handler.handleMasterNetworkViolations(exception.getViolations());
  }

  private void handleException(MonitoredNetwork monitoredNetwork, InvalidColdRedundantClusterException exception) {
    logger.debug("Handle constraint violations from validating cold redundant clusters");
    MonitoredNetworkViolationHandler handler = new MonitoredNetworkViolationHandler(monitoredNetwork);
    handler.handleCRCViolations(exception.getViolations());
  }

  private void handleException(MonitoredNetwork monitoredNetwork, InvalidHotRedundantClusterException exception) {
    logger.debug("Handle constraint violations from validating hot redundant clusters");
    MonitoredNetworkViolationHandler handler = new MonitoredNetworkViolationHandler(monitoredNetwork);
    handler.handleHRCViolations(exception.getViolations());
  }

  /**
   * Inner class bound to one monitored network; it turns violations into removals from that
   * network and keeps no other state.
   */
  private class MonitoredNetworkViolationHandler {

    private final MonitoredNetwork monitoredNetwork;

    public MonitoredNetworkViolationHandler(MonitoredNetwork monitoredNetwork) {
      Preconditions.checkArgument(monitoredNetwork != null, "Monitored network must not be null");
      this.monitoredNetwork = monitoredNetwork;
    }

    public void handleMonitoredNetworkViolations(Set<ConstraintViolation<MonitoredNetwork>> violations) {
      // The exception constructors already reject null or empty sets, so this check holds for any
      // set taken from a caught exception. A direct call with an empty set throws
      // IllegalArgumentException.
      Preconditions.checkArgument(CollectionUtils.isNotEmpty(violations), "Violations must not be null or empty");
      for (ConstraintViolation<MonitoredNetwork> violation : violations) {
        // The leaf bean is the object that holds the violated constraint. For example, a failing
        // property of a master network yields that master network itself, so the whole master
        // network is removed.
        handleInvalidObject(violation, violation.getLeafBean());
      }
    }

    public void handleMasterNetworkViolations(Set<ConstraintViolation<MasterNetwork>> violations) {
      Preconditions.checkArgument(CollectionUtils.isNotEmpty(violations), "Violations must not be null or empty");
      for (ConstraintViolation<MasterNetwork> violation : violations) {
        handleInvalidObject(violation, violation.getLeafBean());
      }
    }

    public void handleCRCViolations(Set<ConstraintViolation<ColdRedundantCluster>> violations) {
      Preconditions.checkArgument(CollectionUtils.isNotEmpty(violations), "Violations must not be null or empty");
      for (ConstraintViolation<ColdRedundantCluster> violation : violations) {
        handleInvalidObject(violation, violation.getLeafBean());
      }
    }

    public void handleHRCViolations(Set<ConstraintViolation<HotRedundantCluster>> violations) {
      Preconditions.checkArgument(CollectionUtils.isNotEmpty(violations), "Violations must not be null or empty");
      for (ConstraintViolation<HotRedundantCluster> violation : violations) {
        handleInvalidObject(violation, violation.getLeafBean());
      }
    }

    /**
     * Dispatches on the runtime type of the leaf bean and checks MasterNetwork first. Each
     * violation is handled on its own, so two violations on the same master network call remove
     * twice with the same object.
     */
    private void handleInvalidObject(ConstraintViolation<?> violation, Object obj) {
      if (obj instanceof MasterNetwork) {
        MasterNetwork invalidMasterNetwork = (MasterNetwork) obj;
        logger.debug("Remove invalid master network={} from the monitored network", invalidMasterNetwork);
        monitoredNetwork.remove(invalidMasterNetwork);
      } else if (obj instanceof RedundantCluster) {
        RedundantCluster invalidCluster = (RedundantCluster) obj;
        logger.debug("Remove invalid cluster={} from the monitored network", invalidCluster);
        monitoredNetwork.removeClusterAndAllMembers(invalidCluster);
      } else {
        logger.debug( 
          "No handling steps for the invalid object {}"
          + " - Constraint violation property-path={}, invalid value={}",
          obj, violation.getPropertyPath(), violation.getInvalidValue());
      }
    }
  }

}
