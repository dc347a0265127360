/*
 * Checks that every remote device of a master network uses the same IP address and port as the
 * network's master device. isValid walks the remotes and gathers the serial numbers of those that
 * differ. When any are found, it replaces the annotation's default message with one listing them
 * beside the master's address and port. That message is escaped first, so the braces around the
 * list are not read as template parameters.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A validator that checks that all connection remotes have identical ipAddress/port with 
 * the connection master.
 *
 */
public class ConnectionRemoteValidator implements ConstraintValidator<ConnectionRemoteConstraint, MasterNetwork> {

    @Override
    public void initialize(ConnectionRemoteConstraint constraint) {}
    
    @Override
    public boolean isValid(MasterNetwork masterNetwork, ConstraintValidatorContext validatorCtx) {
        if(masterNetwork == null) {
            return true;
        }
        
        Set<String> invalidRemotes = Sets.newHashSet();
        for(Device remote : masterNetwork.getRemotes()) {
            // StringUtils.equals and Objects.equals are null-safe, so a remote and a master that
            // both lack an address or port count as matching. For example, master port 502 and
            // remote port 503 put that remote's serial number in the set.
            if(!StringUtils.equals(masterNetwork.getMaster().getDataAsString(CoreDeviceData.IP_ADDRESS), 
                remote.getDataAsString(CoreDeviceData.IP_ADDRESS)) ||
                    !Objects.equals(masterNetwork.getMaster().getDataAsInteger(CoreDeviceData.PORT), 
                        remote.getDataAsInteger(CoreDeviceData.PORT))) {
                // Because this is a set, remotes sharing a serial number are listed once, and the
                // order in the message is unspecified.
                invalidRemotes.add(remote.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
            }
        }
        boolean isValid = true;
        if(CollectionUtils.isNotEmpty(invalidRemotes)) {
            String invalidMsg = "Ipaddress and port of remotes={" + invalidRemotes +
                "} must be the same with the ipaddress & port(" +
                masterNetwork.getMaster().getDataAsString(CoreDeviceData.IP_ADDRESS) + ":" +
                masterNetwork.getMaster().getDataAsInteger(CoreDeviceData.PORT) +
                ") of their master";
            // Without this, the annotation's default message would be reported alongside the
            // detailed one.
            validatorCtx.disableDefaultConstraintViolation();
            validatorCtx.buildConstraintViolationWithTemplate(escapeMessageTemplate(invalidMsg)).addConstraintViolation();
            isValid = false;
        }
        
        return isValid;
    }

    /**
     * Backslashes are escaped first so the backslashes added for {, } and $ are not doubled. This
     * keeps those characters literal, since the message interpolator treats them as parameter and
     * expression markers.
     */
    private static String escapeMessageTemplate(String message) {
        return message.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
