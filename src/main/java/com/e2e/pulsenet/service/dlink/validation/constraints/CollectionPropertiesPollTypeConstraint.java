/*
 * Bean Validation constraint for a poll type field or getter, bound to
 * CollectionPropertiesIntrusivenessValidator, which receives the poll type named by expectedValue.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.common.model.dlink.DlinkPollType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * RUNTIME retention lets the validation provider find the annotation by reflection.
 */
@Documented
@Constraint(validatedBy = CollectionPropertiesIntrusivenessValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionPropertiesPollTypeConstraint {
    String message() default "Collection poll type does not have the expected value";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Required, with no default, so each use must name the poll type the value is expected to
    // have.
    DlinkPollType expectedValue();
}
