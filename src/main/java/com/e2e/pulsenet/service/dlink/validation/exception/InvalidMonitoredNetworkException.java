/*
 * Checked exception that carries the Bean Validation constraint violations found on a whole
 * monitored network. Unlike the cluster and master network variants it extends
 * DLinkValidationException, so the fail-fast strategy's first catch handles it, while the
 * fault-tolerance strategy uses its violations to prune the network.
 */
package com.e2e.pulsenet.service.dlink.validation.exception;

import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.collections4.CollectionUtils;

public class InvalidMonitoredNetworkException extends DLinkValidationException {

  private static final long serialVersionUID = -5646850085660387196L;
  private final Set<ConstraintViolation<MonitoredNetwork>> violations;

  public InvalidMonitoredNetworkException(String msg, Set<ConstraintViolation<MonitoredNetwork>> violations) {
    super(msg);
    // isNotEmpty is false for both null and an empty set, so either one throws
    // IllegalArgumentException and every instance holds at least one violation.
    Preconditions.checkArgument(
        CollectionUtils.isNotEmpty(violations),
        "Constraint violations must not be null or empty");
    this.violations = violations;
  }

  public InvalidMonitoredNetworkException(String msg, Throwable t, Set<ConstraintViolation<MonitoredNetwork>> violations) {
    super(msg, t);
    Preconditions.checkArgument(
        CollectionUtils.isNotEmpty(violations),
        "Constraint violations must not be null or empty");
    this.violations = violations;
  }

  public Set<ConstraintViolation<MonitoredNetwork>> getViolations() {
    return violations;
  }

}
