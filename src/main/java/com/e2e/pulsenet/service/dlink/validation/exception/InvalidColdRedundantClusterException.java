/*
 * Checked exception that carries the Bean Validation constraint violations found on cold redundant
 * clusters. It extends Exception directly, so a catch of DLinkValidationException does not catch
 * it. FaultToleranceStrategy reads the set to find each offending object and prune it from a
 * monitored network.
 */
package com.e2e.pulsenet.service.dlink.validation.exception;

import com.e2e.pulsenet.service.dlink.registry.ColdRedundantCluster;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.collections4.CollectionUtils;

public class InvalidColdRedundantClusterException extends Exception {

  private static final long serialVersionUID = 1230695949418266149L;
  private final Set<ConstraintViolation<ColdRedundantCluster>> violations;

  public InvalidColdRedundantClusterException(String msg, Set<ConstraintViolation<ColdRedundantCluster>> violations) {
    super(msg);
    // isNotEmpty is false for both null and an empty set, so either one throws
    // IllegalArgumentException and every instance holds at least one violation.
    Preconditions.checkArgument(
        CollectionUtils.isNotEmpty(violations),
        "Constraint violations must not be null or empty");
    this.violations = violations;
  }

  public InvalidColdRedundantClusterException(String msg, Throwable t, Set<ConstraintViolation<ColdRedundantCluster>> violations) {
    super(msg, t);
    Preconditions.checkArgument(
        CollectionUtils.isNotEmpty(violations),
        "Constraint violations must not be null or empty");
    this.violations = violations;
  }

  public Set<ConstraintViolation<ColdRedundantCluster>> getViolations() {
    return violations;
  }

}
