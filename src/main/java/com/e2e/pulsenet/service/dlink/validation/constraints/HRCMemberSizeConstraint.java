/*
 * Type-level constraint bound to HRCMemberSizeValidator, so the check sees the whole annotated
 * object rather than one field.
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
@Constraint(validatedBy = HRCMemberSizeValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HRCMemberSizeConstraint {
    // Default failure text; the valid member count is decided by the validator, not by this
    // annotation.
    String message() default "Hot redundant cluster does not have a valid number of members";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
