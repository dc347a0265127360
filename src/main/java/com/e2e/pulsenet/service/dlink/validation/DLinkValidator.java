/*
 * Base class for the D-Link validators: subclasses run Bean Validation through the inherited
 * validator and log each constraint violation as a warning before deciding how to fail.
 */
package com.e2e.pulsenet.service.dlink.validation;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DLinkValidator {

    private static final Logger logger = LoggerFactory.getLogger(DLinkValidator.class);

    /**
     * Obtained from the shared factory singleton when each subclass instance is constructed.
     */
    protected final Validator validator = DLinkValidatorFactory.getInstance().getValidator();

    /**
     * Logs given violation.
     *
     * @param violation given violation to be handled
     */
    protected void logViolation(ConstraintViolation<?> violation) {
        logger.warn("Invalid object={}, property-path={}, invalid value={}, message={}",
                violation.getLeafBean(),
                violation.getPropertyPath(),
                violation.getInvalidValue(),
                violation.getMessage());
    }

}
