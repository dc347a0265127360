package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.dlink.DlinkPollType;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.CRCConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.HRCConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.constraints.CollectionPropertiesPollTypeConstraint;
import com.e2e.pulsenet.service.dlink.validation.constraints.MasterScheduleContinuousCollectionConstraint;
import com.e2e.pulsenet.service.dlink.validation.constraints.ParentMonitoredNetworkConstraint;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.cluster.ClusterType;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Data structure for storing Cold & Hot Cluster Configurations.
 * 
 */
public abstract class RedundantCluster extends MonitoredNetworkMember {
    /**
     * The constructor rejects a null cluster with IllegalArgumentException, so this constraint can
     * only fail on an instance built some other way.
     */
    @NotNull(message = "Cluster of a RedundantCluster instance must not be null",
            groups = { HRCConstraintGroup.class, CRCConstraintGroup.class })
    private final Cluster cluster;

    /**
     * Never null: it starts empty and is owned by this instance. HashSet means MasterNetwork
     * equals/hashCode decide what counts as a duplicate member.
     */
    @NotEmpty(message = "Master network member list of a cRC must not be null", groups = { CRCConstraintGroup.class })
    @ParentMonitoredNetworkConstraint(message = "Master network in a cold/hot cluster must have its parent set",
            groups = { CRCConstraintGroup.class, HRCConstraintGroup.class })
    private final Set<MasterNetwork> masterNetworkMembers = Sets.newHashSet();

    /**
     * Members are added into this instance's own set, so later changes to the caller's set do not
     * change membership. The MasterNetwork objects themselves are shared.
     */
    public RedundantCluster(final Cluster cluster, final Set<MasterNetwork> masterNetworkMembers) {
        Preconditions.checkArgument(cluster != null, "Cluster must not be null");

        this.cluster = cluster;

        ListUtils.addAllIgnoreNull(this.masterNetworkMembers, masterNetworkMembers);
        // Runs after the copy, so every stored member, and only those, points back to this cluster
        // as its parent.
        setParent(this.masterNetworkMembers);
    }

    /**
     * Generic so subclasses can reparent other member types. A null or empty set does nothing.
     */
    protected <T extends MonitoredNetworkMember> void setParent(final Set<T> members) {
        if (CollectionUtils.isNotEmpty(members)) {
            for (T member : members) {
                member.setParent(this);
            }
        }
    }

    /**
     * Finds an instance of MasterNetworkMember from the masterNetworkMembers membership set
     * 
     * @return An instance of MasterNetwork. Returns <code>null</code> if masterNetworkMembers is empty.
     */
    @NotNull(message = "RedundantCluster instance must have at least one MasterNetwork member", groups = {
            HRCConstraintGroup.class, CRCConstraintGroup.class })
    public abstract MasterNetwork findAMaster();

    /**
     * Obtains all collect-able IP address/TCP port combinations for the cluster
     * 
     * @return Set of ConnectionId instances
     */
    @NotEmpty(message = "RedundantCluster must have at least one ConnectionId", groups = { HRCConstraintGroup.class,
            CRCConstraintGroup.class })
    public abstract Set<ConnectionId> getConnectionIds();

    public String getClusterId() {
        return cluster.getId();
    }

    @Override
    public String getParentId() {
        return cluster.getDataAsString(CoreDeviceData.PARENT);
    }

    /**
     * @return Obtains the Cluster type
     * 
     * @see com.e2e.stingray.core.data.model.cluster.ClusterType
     */
    public ClusterType getType() {
        return cluster.getType();
    }

    /**
     * Obtains an unmodifiable Collection of registered MasterNetwork members for the cluster
     * 
     * @return All registered MasterNetwork instances for the cluster.
     */
    @Size(message = "Masters count of a cRC should only be 2.", min = 2, max = 2,
            groups = { CRCConstraintGroup.class })
    public Collection<MasterNetwork> getMasterNetworkMembers() {
        return Collections.unmodifiableCollection(masterNetworkMembers);
    }

    /**
     * Obtains the cluster collection properties
     * 
     * @return Instance of DlinkDeviceConfiguration, or <code>null</code> if RedundantCluster has no MasterNetwork
     *         instances
     */
    @NotNull(message = "CollectionProperties should not be null",
            groups = { CRCConstraintGroup.class, HRCConstraintGroup.class })
    @CollectionPropertiesPollTypeConstraint(expectedValue = DlinkPollType.PASSIVE, groups = { HRCConstraintGroup.class })
    public DlinkDeviceConfiguration getCollectionProperties() {
        // With no master this returns null instead of throwing. The NotNull constraint above
        // reports it when the instance is validated.
        MasterNetwork masterNetwork = findAMaster();
        return masterNetwork != null ? masterNetwork.getCollectionProperties() : null;
    }

    /**
     * Obtains the collection schedule for the cluster
     * 
     * @return MasterSchedule instance for the cluster
     * @see com.e2e.pulsenet.service.dlink.service.MasterSchedule
     */
    @NotNull(message = "MasterSchedule should not be null",
            groups = { CRCConstraintGroup.class, HRCConstraintGroup.class })
    @MasterScheduleContinuousCollectionConstraint(expectedValue = true, groups = { HRCConstraintGroup.class })
    public MasterSchedule getMasterSchedule() {
        MasterNetwork masterNetwork = findAMaster();
        return masterNetwork != null ? masterNetwork.getMasterSchedule() : null;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public boolean isHotCluster() {
        // Exact class match, so a subclass of HotRedundantCluster answers false here, while
        // getName uses instanceof and would still call it hot.
        return (getClass() == HotRedundantCluster.class);
    }

    public boolean isColdCluster() {
        return (getClass() == ColdRedundantCluster.class);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing classes keeps a hot and a cold cluster with the same cluster and members from
        // ever being equal. The null check must come before getClass.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        } else if (this == obj) {
            return true;
        }
        RedundantCluster other = (RedundantCluster) obj;
        // Membership can change through remove, which changes equality and the hash. Do not remove
        // members while an instance sits in a hash-based collection.
        return this.cluster.equals(other.cluster) && this.masterNetworkMembers.equals(other.masterNetworkMembers);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances share a hash.
        return new HashCodeBuilder(17, 37).append(cluster).append(masterNetworkMembers).build();
    }

    @Override
    public String toString() {
        return "RedundantCluster [clusterId=" + getClusterId() + "]";
    }

    /**
     * Gets a name representing this RedundantCluster instance.
     * 
     * @return The RedundantCluster instance name.
     */
    public String getName() {
        // Neither subclass gives an empty prefix, for example "[clusterId=c1]".
        String redundantClusterName = "";
        if (this instanceof HotRedundantCluster) {
            redundantClusterName = "HotRedundantCluster ";
        } else if (this instanceof ColdRedundantCluster) {
            redundantClusterName = "ColdRedundantCluster ";
        }
        return redundantClusterName + "[clusterId=" + getClusterId() + "]";
    }

    /**
     * Removes the specified member from the master network member set.
     *
     * @param member
     *            to be removed from the master network member set.
     * @return {@code true} if the member was removed
     */
    @Override
    public boolean remove(MonitoredNetworkMember member) {
        // Only the master network set is touched. The removed member's parent reference is left as
        // it was.
        return masterNetworkMembers.remove(member);
    }
}
