/*
 * Base type for the master networks and redundant clusters that make up a MonitoredNetwork. Each
 * member keeps a back reference to the whole network and a link to its parent member, which
 * together form a tree; subclasses supply the parent id, member removal and remote-device lookups.
 * Validation checks the parent id per member kind and requires the network reference to be set.
 */
package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.service.dlink.validation.constraint.groups.CRCConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.HRCConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.MasterNetworkConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.constraints.ValidClusterIdConstraint;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Each constraint is limited to one validation group, so the check that runs depends on whether a
 * master network, cold cluster or hot cluster is being validated.
 */
@ValidClusterIdConstraint.List({
        @ValidClusterIdConstraint(message = "Parent cluster id of this MasterNetwork object is pointing at a CRC/HRC but the CRC/HRC is not really existing.", groups = {MasterNetworkConstraintGroup.class})
        , @ValidClusterIdConstraint(message = "Parent cluster id of this cRC is pointing at an HRC but the HRC is not really existing.", groups = {CRCConstraintGroup.class})
        , @ValidClusterIdConstraint(message = "Parent cluster id of a hRC must not exist", groups = {HRCConstraintGroup.class})
})
public abstract class MonitoredNetworkMember {
    @NotNull(message = "Reference to the monitored network must not be null", groups = {MasterNetworkConstraintGroup.class, CRCConstraintGroup.class, HRCConstraintGroup.class})
    private MonitoredNetwork monitoredNetworkReference;
    private MonitoredNetworkMember parent;

    public MonitoredNetwork getMonitoredNetworkReference() {
        return this.monitoredNetworkReference;
    }

    protected void setMonitoredNetworkReference(final MonitoredNetwork monitoredNetworkReference) {
        this.monitoredNetworkReference = monitoredNetworkReference;
    }

    public abstract String getParentId();

    protected void setParent(MonitoredNetworkMember parent) {
        this.parent = parent;
    }

    public MonitoredNetworkMember getParent() {
        return this.parent;
    }

    public abstract boolean remove(MonitoredNetworkMember member);

    public abstract Collection<Device> getAllRemotes();
    public abstract Map<String, Device> getAllSerialNumberRemoteMap();

    public boolean isTopNode() {
        return this.parent == null;
    }

    // Walks the parent links up to the root; a member that is itself a top node gets null, not
    // itself. With C under B and B under A, C and B both get A. The parent chain must not loop, or
    // the walk never ends.
    public MonitoredNetworkMember retrieveTopParent() {
        MonitoredNetworkMember currParent = this.parent;
        if (currParent != null) {
            while (currParent.getParent() != null) {
                currParent = currParent.getParent();
            }
            return currParent;
        }
        return currParent;
    }

}
