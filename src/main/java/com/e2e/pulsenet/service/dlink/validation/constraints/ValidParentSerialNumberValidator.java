/*
 * Checks that the parent serial number held in the master device's ACCESS_POINT data matches the
 * serial number of some master network in the owning monitored network. Networks without a master
 * device, without that value or without a monitored network reference pass. A lookup with no match
 * fails, with a custom escaped message naming the network and the value.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;

import java.util.Collection;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator that checks for a valid parent serial number and the parent matches with one controller device in the
 * monitored network.
 *
 */
public class ValidParentSerialNumberValidator implements ConstraintValidator<ValidParentSerialNumberConstraint, MasterNetwork> {
    
    @Override
    public void initialize(ValidParentSerialNumberConstraint constraint) {}
    
    @Override
  public boolean isValid(MasterNetwork network, ConstraintValidatorContext validatorCtx) {
    // A master network with no master device or no ACCESS_POINT value passes.
    if (network == null || network.getMaster() == null
        || StringUtils.isEmpty(network.getMaster().getDataAsString(CoreDeviceData.ACCESS_POINT))) {
      return true;
    }
    MonitoredNetwork monitoredNetwork = network.getMonitoredNetworkReference();
    // No monitored network to check against
    if (monitoredNetwork == null) {
      return true;
    }

    String parentSerialNumber =
        network.getMaster().getDataAsString(CoreDeviceData.ACCESS_POINT);

    // Any non-zero number of matches passes, including a match on this network itself if it
    // carries that serial number.
    Collection<MasterNetwork> matchedCol =
        monitoredNetwork.retrieveMasterNetworkUsingSerialNumber(parentSerialNumber);
    boolean isValid = true;
    if (CollectionUtils.isEmpty(matchedCol)) {
      String invalidMsg = "MasterNetwork instance (" + DLinkUtils.getMasterNetworkName(network)
          + ") has an invalid parent serial number=" + parentSerialNumber;
      // This suppresses the default message so only the detailed one is reported.
      validatorCtx.disableDefaultConstraintViolation();
      validatorCtx.buildConstraintViolationWithTemplate(escapeMessageTemplate(invalidMsg)).addConstraintViolation();
      isValid = false;
    }

    return isValid;
  }

  /**
   * Backslashes go first so added escapes are not doubled, keeping braces and dollar signs literal
   * for the interpolator.
   */
  private static String escapeMessageTemplate(String message) {
    return message.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
  }
}
