package com.e2e.pulsenet.service.dlink.validation.constraint.groups;

/**
 * Identifies a list of constraints to apply specifically for a Hot Redundant Cluster. 
 *
 */
public interface HRCConstraintGroup extends DeviceConstraintGroup {
}
