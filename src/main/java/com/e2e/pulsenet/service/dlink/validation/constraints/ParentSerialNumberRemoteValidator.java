/*
 * Checks that each remote device of a master network holds the network's serial number in its
 * ACCESS_POINT data, which the message calls the parent serial number. Mismatching remotes are
 * gathered by their own serial numbers and reported in one custom, escaped message. A null network
 * or one with no remotes passes.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A validator that checks that all connection remotes have identical parent serial number with 
 * the connection master.
 *
 */
public class ParentSerialNumberRemoteValidator implements ConstraintValidator<ParentSerialNumberRemoteConstraint, MasterNetwork> {

    @Override
    public void initialize(ParentSerialNumberRemoteConstraint constraint) {}
    
    @Override
    public boolean isValid(MasterNetwork masterNetwork, ConstraintValidatorContext validatorCtx) {

         if(masterNetwork == null || CollectionUtils.isEmpty(masterNetwork.getRemotes())) {
            return true;
        }
        
        Set<String> invalidRemotes = Sets.newHashSet();
        for(Device remote : masterNetwork.getRemotes()) {
            // StringUtils.equals is null-safe, so a remote with no ACCESS_POINT value fails unless
            // the network's serial number is also null.
            if(!StringUtils.equals(masterNetwork.getSerialNumber(), remote.getDataAsString(CoreDeviceData.ACCESS_POINT))) {
                // Using a set lists a repeated remote serial number once.
                invalidRemotes.add(remote.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
            }
        }
        boolean isValid = true;
        if(CollectionUtils.isNotEmpty(invalidRemotes)) {
            String invalidMsg = "Parent serial number of remotes={" + invalidRemotes +
                "} must be the same with the serial number(" +
                 masterNetwork.getSerialNumber() +
                ") of their master";
            // This suppresses the annotation's default message so only the detailed one is
            // reported.
            validatorCtx.disableDefaultConstraintViolation();
            validatorCtx.buildConstraintViolationWithTemplate(escapeMessageTemplate(invalidMsg)).addConstraintViolation();
            isValid = false;
        }
        
        return isValid;
    }

    /**
     * Backslashes go first so later escapes are not doubled, keeping {, } and $ literal for the
     * interpolator.
     */
    private static String escapeMessageTemplate(String message) {
        return message.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
