/*
 * Checks that a master schedule's continuous flag equals the boolean given in the annotation,
 * which initialize caches in expectedValue; a null schedule passes.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.service.MasterSchedule;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * A validator that ensures that {@link MasterSchedule#isContinuous()} equals the configured
 * boolean value in {@link MasterScheduleContinuousCollectionConstraint#expectedValue()}
 * 
 */
public class MasterScheduleContinuousCollectionValidator
    implements ConstraintValidator<MasterScheduleContinuousCollectionConstraint, MasterSchedule> {

  boolean expectedValue;

  @Override
  public void initialize(MasterScheduleContinuousCollectionConstraint constraint) {
    this.expectedValue = constraint.expectedValue();
  }

  @Override
  public boolean isValid(MasterSchedule masterSchedule, ConstraintValidatorContext validatorCtx) {
    // For example, with expectedValue false a continuous schedule fails and a non-continuous one
    // passes.
    return masterSchedule == null ? true : expectedValue == masterSchedule.isContinuous();
  }
}
