/*
 * Checks that no other master network in the owning monitored network shares this network's serial
 * number. Networks whose serial number is empty, or which have no monitored network reference,
 * pass. Otherwise, the serial number is looked up, and more than one match fails with a message
 * naming all matching networks.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;

import java.util.Collection;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator to check the uniqueness of the serial number with the rest of the controller devices in the
 * monitored network.
 *
 */
public class UniqueSerialNumberValidator implements ConstraintValidator<UniqueSerialNumberConstraint, MasterNetwork> {

    @Override
    public void initialize(UniqueSerialNumberConstraint constraint) {}
    
    @Override
    public boolean isValid(MasterNetwork network, ConstraintValidatorContext validatorCtx) {
        // Networks without a serial number are skipped, so several networks may lack one without
        // failing.
        if(network == null || StringUtils.isEmpty(network.getSerialNumber())) {
            return true;
        }
        MonitoredNetwork monitoredNetwork = network.getMonitoredNetworkReference();
        // No monitored network to check against
        if(monitoredNetwork == null) {
            return true;
        }
        
        String serialNumber = network.getSerialNumber();
        Collection<MasterNetwork> sameSerialNumberCol = monitoredNetwork.retrieveMasterNetworkUsingSerialNumber(serialNumber);
        // No match at all also passes.
        if(CollectionUtils.isEmpty(sameSerialNumberCol)) {
            return true;
        }
        boolean isValid = true;
        // A single match passes whichever network it is. Two or more, for example this network
        // plus another with the same serial, fail.
        if(sameSerialNumberCol.size() > 1) {
            String invalidMsg = "Found two MasterNetwork instances (" +
                DLinkUtils.getMasterNetworkNames(sameSerialNumberCol) + 
                ") have the same serial number=" +  
                serialNumber;
            // This replaces the default message so only the one naming the duplicates is reported.
            validatorCtx.disableDefaultConstraintViolation();
            validatorCtx.buildConstraintViolationWithTemplate(escapeMessageTemplate(invalidMsg)).addConstraintViolation();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Backslashes go first so added escapes are not doubled, keeping {, } and $ literal for the
     * interpolator.
     */
    private static String escapeMessageTemplate(String message) {
        return message.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
