/*
 * Declares a Bean Validation constraint for classes that ValidClusterIdValidator checks. It may
 * also sit on another annotation, which lets it be part of a composed constraint.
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
@Constraint(validatedBy = ValidClusterIdValidator.class)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidClusterIdConstraint {
    String message() default "Parent cluster id is invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // A container that holds several instances on one type, each with its own message or groups;
    // without @Repeatable it is written out explicitly.
    @Target({ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface List {
        ValidClusterIdConstraint[] value();
    }
}
