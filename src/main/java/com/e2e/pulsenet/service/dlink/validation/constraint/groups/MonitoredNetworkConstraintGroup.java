package com.e2e.pulsenet.service.dlink.validation.constraint.groups;

/**
 * Identifies a list of constraints to apply specifically to the configured device/network
 * member of the monitored network.
 * 
 *
 */
public interface MonitoredNetworkConstraintGroup extends DeviceConstraintGroup {
}
