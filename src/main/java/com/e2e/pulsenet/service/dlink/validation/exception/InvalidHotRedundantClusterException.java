/*
 * Checked exception that carries the Bean Validation constraint violations found on hot redundant
 * clusters. It extends Exception directly, so a catch of DLinkValidationException does not catch
 * it. FaultToleranceStrategy reads the set to find each offending object and prune it from a
 * monitored network.
 */
package com.e2e.pulsenet.service.dlink.validation.exception;

import com.e2e.pulsenet.service.dlink.registry.HotRedundantCluster;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.collections4.CollectionUtils;

public class InvalidHotRedundantClusterException extends Exception {

  private static final long serialVersionUID = -2825264320680958566L;
  private final Set<ConstraintViolation<HotRedundantCluster>> violations;

  public InvalidHotRedundantClusterException(String msg, Set<ConstraintViolation<HotRedundantCluster>> violations) {
    super(msg);
    // isNotEmpty is false for both null and an empty set, so either one throws
    // IllegalArgumentException and every instance holds at least one violation.
    Preconditions.checkArgument(
        CollectionUtils.isNotEmpty(violations),
        "Constraint violations must not be null or empty");
    this.violations = violations;
  }

  public InvalidHotRedundantClusterException(String msg, Throwable t, Set<ConstraintViolation<HotRedundantCluster>> violations) {
    super(msg, t);
    Preconditions.checkArgument(
        CollectionUtils.isNotEmpty(violations),
        "Constraint violations must not be null or empty");
    this.violations = violations;
  }

  public Set<ConstraintViolation<HotRedundantCluster>> getViolations() {
    return violations;
  }

}
