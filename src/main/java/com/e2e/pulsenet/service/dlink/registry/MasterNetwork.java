/*
 * Models one master device together with its remote devices, collection properties and schedule:
 * the leaf member of a monitored network. Master and remotes are wrapped as AuthorizedDevice, so
 * duplicate detection and equality follow that wrapper's address, port, serial and unit fields.
 * The cluster id read from the master becomes this member's parent id. Constraints in
 * MasterNetworkConstraintGroup are checked first, then the default group.
 */
package com.e2e.pulsenet.service.dlink.registry;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.MasterNetworkConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.constraints.ConnectionRemoteConstraint;
import com.e2e.pulsenet.service.dlink.validation.constraints.ParentSerialNumberRemoteConstraint;
import com.e2e.pulsenet.service.dlink.validation.constraints.UniqueConnectionIdConstraint;
import com.e2e.pulsenet.service.dlink.validation.constraints.UniqueSerialNumberConstraint;
import com.e2e.pulsenet.service.dlink.validation.constraints.ValidParentSerialNumberConstraint;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.GroupSequence;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Monitored Network Member, includes an authorized master and an authorized set of remotes
 */
@GroupSequence({MasterNetworkConstraintGroup.class, MasterNetwork.class})
@UniqueConnectionIdConstraint(groups = MasterNetworkConstraintGroup.class)
@UniqueSerialNumberConstraint(groups = MasterNetworkConstraintGroup.class)
@ValidParentSerialNumberConstraint(groups = MasterNetworkConstraintGroup.class)
@ConnectionRemoteConstraint(groups = MasterNetworkConstraintGroup.class)
@ParentSerialNumberRemoteConstraint(groups = MasterNetworkConstraintGroup.class)
public class MasterNetwork extends MonitoredNetworkMember {
  // Returned as the cluster and parent id when the master device has no cluster data.
  public static final String NONE_CLUSTER = "";

  @NotNull(message = "Authorized master must not be null", groups = MasterNetworkConstraintGroup.class)
  private final AuthorizedDevice master;
  private final Set<AuthorizedDevice> remotes = Sets.newHashSet();
  @NotNull(message = "CollectionProperties must not be null", groups = MasterNetworkConstraintGroup.class)
  private final DlinkDeviceConfiguration collectionProperties;
  @NotNull(message = "MasterSchedule must not be null", groups = MasterNetworkConstraintGroup.class)
  private final MasterSchedule masterSchedule;

  public MasterNetwork(Device master, Set<Device> remotes, DlinkDeviceConfiguration collectionProperties, MasterSchedule masterSchedule) {
    // A null master fails here with IllegalArgumentException, whereas null properties or a null
    // schedule are allowed here and are only caught by validation.
    Preconditions.checkArgument(master != null, "Authorized device master must not be null");
    this.master = new AuthorizedDevice(master);
    if (remotes != null) {
      // Remotes that are equal as AuthorizedDevice collapse to one entry; a null set leaves
      // remotes empty.
      remotes.forEach(r -> this.remotes.add(new AuthorizedDevice(r)));
    }
    this.collectionProperties = collectionProperties;
    this.masterSchedule = masterSchedule;
  }

  /**
   * @return the serial number of the master device
   */
  public String getSerialNumber() {
    return master.getSerialNumber();
  }

  /**
   * Note: Some masters will not have a clusterId
   *
   * @return the cluster id or NONE_CLUSTER = ""
   */
  public String getClusterId() {
    return ObjectUtils.defaultIfNull(master.getClusterId(), NONE_CLUSTER);
  }

  public Device getMaster() {
    return master.getDevice();
  }

  /**
   * Return an unmodifiable list of remotes
   * 
   */
  public Collection<Device> getRemotes() {

    // Builds a new list on each call, in the set's unspecified iteration order.
    return Collections.unmodifiableCollection(remotes.stream().map(AuthorizedDevice::getDevice).collect(Collectors.toList()));
  }

  public DlinkDeviceConfiguration getCollectionProperties() {
    return collectionProperties;
  }

  public MasterSchedule getMasterSchedule() {
    return masterSchedule;
  }

  public ConnectionId getConnectionId() {
    // Derived from the master device on every call rather than stored.
    return ConnectionId.getConnectionId(master.getDevice());
  }

  @Override
  public boolean equals(final Object obj) {
    // Only objects of exactly this class can match. Properties and schedule are ignored: equality
    // is the wrapped master plus the remote set.
    if (obj == null || obj.getClass() != MasterNetwork.class) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    MasterNetwork other = (MasterNetwork) obj;

    return master.equals(other.master) && remotes.equals(other.remotes);
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37).append(master).append(remotes).build();
  }

  @Override
  public String toString() {
    return "MasterNetwork [serialNumber=" + getSerialNumber() + "]";
  }

  public String getName() {
    return "MasterNetwork [serialNumber=" + getSerialNumber() + "]";
  }

  @Override
  public String getParentId() {
    // Yields NONE_CLUSTER rather than null for a master without cluster data.
    return this.getClusterId();
  }

  @Override
  public boolean remove(MonitoredNetworkMember member){
    // A master network has no child members to remove, so this always reports false.
    return false;
  }

  @Override
  public Collection<Device> getAllRemotes() {
    return this.getRemotes();
  }

  @Override
  public Map<String, Device> getAllSerialNumberRemoteMap() {

    Map<String, Device> returnedMap = Maps.newHashMap();
    for (AuthorizedDevice remote : remotes) {
      Device d = remote.getDevice();
      // Keys come from the device's current serial data, not the value cached in AuthorizedDevice.
      // Remotes sharing a serial leave only one of them in the map, and which one depends on set
      // order.
      returnedMap.put(d.getDataAsString(CoreDeviceData.SERIAL_NUMBER), d);
    }

    return Collections.unmodifiableMap(returnedMap);
  }
}
