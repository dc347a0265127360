/*
 * Field or getter constraint bound to MasterScheduleContinuousCollectionValidator and
 * parameterised by a boolean expectedValue.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Documented
@Constraint(validatedBy = MasterScheduleContinuousCollectionValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MasterScheduleContinuousCollectionConstraint {
    String message() default "Master schedule continuous collection does not have the expected value";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Required boolean with no default, so each use must state whether true or false is expected.
    boolean expectedValue();
}
