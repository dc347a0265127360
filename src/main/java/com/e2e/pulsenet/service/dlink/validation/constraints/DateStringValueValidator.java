package com.e2e.pulsenet.service.dlink.validation.constraints;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if a date string object is a valid long value. 
 * If the value is null or empty/blank, it tolerates it.
 *
 */
public class DateStringValueValidator implements ConstraintValidator<DateStringValueConstraint, String> {
    
    private static final Logger logger = LoggerFactory.getLogger(DateStringValueValidator.class);
    
    @Override
    public void initialize(final DateStringValueConstraint dateValue) {}
    
    @Override
    public boolean isValid(String dateValue, ConstraintValidatorContext constraintValidatorContext) {
      try {
          // Null or blank date values are accepted.
          return StringUtils.isBlank(dateValue) || NumberUtils.createLong(dateValue) != null;
      }catch(NumberFormatException nfe) {
          // Unparseable values are logged and rejected rather than propagated as an exception.
          logger.warn("Unable to create date from String "+dateValue);
          return false;
      }
    }
}
