/*
 * Rejects a collection of monitored network members as soon as one has no parent; a null or empty
 * collection passes. It checks the resolved object from getParent, not a parent id string.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.registry.MonitoredNetworkMember;

import java.util.Collection;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A validator that ensures a collection of {@link MonitoredNetworkMember} objects do not contain
 * any member having a null/undefined parent.
 */
public class ParentMonitoredNetworkValidator implements
    ConstraintValidator<ParentMonitoredNetworkConstraint, Collection<? extends MonitoredNetworkMember>> {

  @Override
  public void initialize(ParentMonitoredNetworkConstraint constraint) {}

  @Override
  public boolean isValid(Collection<? extends MonitoredNetworkMember> members, ConstraintValidatorContext validationCtx) {
    if (CollectionUtils.isNotEmpty(members)) {
      for (MonitoredNetworkMember member : members) {
        // The loop returns at the first member without a parent, so later members are not
        // examined.
        if (member.getParent() == null) {
          return false;
        }
      }
    }

    return true;
  }
}
