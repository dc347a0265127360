package com.e2e.pulsenet.service.dlink.validation.constraint.groups;

/**
 * Identifies a list of constraints to apply specifically for a Cold Redundant Cluster. 
 *
 */
public interface CRCConstraintGroup extends DeviceConstraintGroup {
}
