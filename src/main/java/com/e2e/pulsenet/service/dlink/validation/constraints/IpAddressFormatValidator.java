package com.e2e.pulsenet.service.dlink.validation.constraints;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Validates if the ipAddres datapoint matches one of the following formats: IPV4, IPV6, 
 * IPv6-to-IPv4 mapped address. If the value is null or blank, it tolerates
 * it.
 * 
 *
 */
public class IpAddressFormatValidator implements ConstraintValidator<IpAddressFormatConstraint, String> {
    
    @Override
    public void initialize(IpAddressFormatConstraint ipAddressFormat) {}
    
    @Override
    public boolean isValid(String ipAddress, ConstraintValidatorContext constraintValidatorContext) {
        
        // Blank input, including whitespace-only input, passes. Anything else must be a literal
        // IPv4 or IPv6 address, so host names such as "localhost" fail.
        return StringUtils.isBlank(ipAddress) || 
            InetAddressValidator.getInstance().isValid(ipAddress);
    }
}
