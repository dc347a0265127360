/*
 * Declares a Bean Validation constraint for whole classes that hands the check to
 * UniqueConnectionIdValidator. The annotation is retained at runtime so the validation provider
 * can find it by reflection.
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
@Constraint(validatedBy = UniqueConnectionIdValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface UniqueConnectionIdConstraint {
    String message() default "Connection id is not unique";

    // An empty groups array places the check in the Default group, so it runs on every plain
    // validate call.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
