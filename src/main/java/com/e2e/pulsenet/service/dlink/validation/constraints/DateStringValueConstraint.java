/*
 * Field or getter constraint bound to DateStringValueValidator; like every Bean Validation
 * constraint it declares message, groups and payload.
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
@Constraint(validatedBy = DateStringValueValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DateStringValueConstraint {
    // Default failure text, which a use can override with a more specific one.
    String message() default "Invalid date value";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
