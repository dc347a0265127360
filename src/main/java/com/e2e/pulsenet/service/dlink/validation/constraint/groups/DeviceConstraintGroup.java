package com.e2e.pulsenet.service.dlink.validation.constraint.groups;

/**
 * A marker interface to identify constraints that apply to configured objects.
 * 
 *
 */
public interface DeviceConstraintGroup {
}
