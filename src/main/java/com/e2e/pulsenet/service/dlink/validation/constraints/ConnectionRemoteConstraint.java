/*
 * Type-level Bean Validation constraint bound to ConnectionRemoteValidator, so a failure is
 * reported against the whole object rather than one field.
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
@Constraint(validatedBy = ConnectionRemoteValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectionRemoteConstraint {
    // Failure text used unless a use overrides it.
    String message() default "A remote is authorized with the IP address and port of a master connection";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
