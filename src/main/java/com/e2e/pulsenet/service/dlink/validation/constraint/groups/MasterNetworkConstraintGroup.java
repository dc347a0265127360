package com.e2e.pulsenet.service.dlink.validation.constraint.groups;

/**
 * Identifies a list of constraints to apply specifically for master network. 
 *
 */
public interface MasterNetworkConstraintGroup extends DeviceConstraintGroup {
}
