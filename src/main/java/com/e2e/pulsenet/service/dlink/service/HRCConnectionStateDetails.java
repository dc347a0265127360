/*
 * Groups member connection state details, which may themselves be clusters, and answers most
 * queries by walking them. The recursive walk locks the member set, applies a per-member function,
 * and pools the results in one shared set. It descends into each nested cluster once and can stop
 * at the first result a predicate accepts. Leaf work is done only on non-cluster members, because
 * nested clusters are reached by descent. Adding or removing members also sets their parent link
 * and shares or unshares remote device details, and connection lookups go through
 * DlinkServiceLocator's ConnectionManager, so that locator must be initialized first.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.common.DLinkPersistentConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.stingray.common.util.IteratorUtils;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A HRC is a device connection state details to contains other device connection state details.
 * Conceptually it can be considered as a cluster of devices.
 */
public class HRCConnectionStateDetails extends AbstractPersistentConnectionStateDetails {

    private static final Logger logger = LoggerFactory.getLogger(HRCConnectionStateDetails.class);

    /**
     * Direct members only. It is also the lock for every membership change and every walk, so a
     * walk into a nested cluster holds this lock while taking the child's. Membership depends on
     * the members' equals and hashCode.
     */
    private final Set<AbstractPersistentConnectionStateDetails> memberConnectionStateDetailsSet = Sets.newHashSet();

    /**
     * Keys recorded by the last collection. It stays null until
     * resetAndPopulateActiveMastersFromLastCollection first runs, and it is guarded by this
     * object's monitor rather than the member lock.
     */
    private Set<ConnectionDetailKey> activeMastersFromLastCollection = null;
    
    private final String clusterName;
    
    /**
     * clusterName is used only by getName and toString here.
     */
    public HRCConnectionStateDetails(String clusterName, DlinkDeviceConfiguration props, MasterSchedule sched, DLinkRadioType radioType) {
        super(props, sched, radioType);
        this.clusterName = clusterName;
    }
    
    /* (non-Javadoc)
     * @see com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails#hasPersistentConnections()
     */
    @Override
    public boolean hasPersistentConnections() {

        // With the true-only predicate, false results are dropped and the walk stops at the first
        // leaf reporting true. Members answering false, false, true yield {true}; if all answer
        // false, the set is empty.
        final Set<Boolean> returnedSet = recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Boolean>>() {
            
            @Override
            public Set<Boolean> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                //Do not aggregate the results of HRC connection state details 
                if (connectionStateDetails.isHRC()) {
                    return Collections.emptySet();
                }
                
                return Sets.newHashSet(connectionStateDetails.hasPersistentConnections());
            }
        }, Predicates.equalTo(true));
        
        return returnedSet.contains(true);
    }
    
    /* (non-Javadoc)
     * @see com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails#stopTrendingSenderThreadAndWaitForCompletion()
     */
    @Override
    public void stopTrendingSenderThreadAndWaitForCompletion() {
               
        // There is no predicate, so every leaf, including those inside nested clusters, is stopped
        // and waited on in turn; the empty return sets keep the shared result set empty.
        recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Object>>() {

            @Override
            public Set<Object> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                //Skip HRC members; the recursion visits their children
                if (!connectionStateDetails.isHRC()) {
                    connectionStateDetails.stopTrendingSenderThreadAndWaitForCompletion();
                }
                
                return Collections.emptySet();
            }
        });
    }

    /* (non-Javadoc)
     * @see com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails#isTrendingSenderThreadAlive()
     */
    @Override
    public boolean isTrendingSenderThreadAlive() {
        
        // Connections come from getActiveMasters across all nested clusters. A master with no
        // registered connection maps to null and is skipped, and the first live thread ends the
        // scan.
        for (DLinkPersistentConnection conn : getDLinkPersistentConnections()) {
            if (conn != null && conn.isTrendingSenderThreadAlive()) {
                return true;
            }
        }
        
        return false;
    }

    /* (non-Javadoc)
     * @see com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails#stopTrendingSenderThread()
     */
    @Override
    public void stopTrendingSenderThread() {
        
        // Unlike stopTrendingSenderThreadAndWaitForCompletion, this reaches only the connections
        // of currently active masters and does not wait for the threads to end.
        for (DLinkPersistentConnection conn : getDLinkPersistentConnections()) {
            if (conn != null) {
                conn.stopTrendingSenderThread();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails#sendContinuousTrending(int)
     */
    @Override
    public void sendContinuousTrending(int reg)  throws IOException {
        
        // Only members not flagged for an unexpected serial number get the request, each on the
        // connection of its first active connection id. An IOException from one connection stops
        // the loop and skips the rest.
        for (DLinkPersistentConnection conn : getSerialNumberMatchedDLinkPersistentConnections()) {
            if (conn != null) {
                conn.sendContinuousTrending(reg);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails#getActualMasterSerialNumbers()
     */
    @Override
    public Set<String> getActualMasterSerialNumbers() {
        
        // Direct members only; a nested cluster contributes through its own override, which
        // gathers its members in turn. The result is a fresh set built under the lock.
        synchronized (memberConnectionStateDetailsSet) {
            Set<String> serialNumbers = Sets.newHashSetWithExpectedSize(memberConnectionStateDetailsSet.size());

            for (AbstractPersistentConnectionStateDetails member : memberConnectionStateDetailsSet) {
                serialNumbers.addAll(member.getActualMasterSerialNumbers());
            }
    
            return serialNumbers;
        }
    }

    /* (non-Javadoc)
     * @see com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails#getConnectionIds()
     */
    @Override
    public Collection<ConnectionId> getConnectionIds() {
        
        // This builds a list rather than a set, so an id reported by more than one member appears
        // more than once. The lock covers only the gathering, not the final build.
        ImmutableList.Builder<ConnectionId> builder = new ImmutableList.Builder<ConnectionId>();
        
        synchronized (memberConnectionStateDetailsSet) {
            for (AbstractPersistentConnectionStateDetails member : memberConnectionStateDetailsSet) {
                builder.addAll(member.getConnectionIds());
            }
        }
        
        return builder.build();
    }
    
    /* (non-Javadoc)
     * @see com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails#getActiveConnectionIds()
     */
    @Override
    public Collection<ConnectionId> getActiveConnectionIds() {

        // Collections2.transform returns a lazy view: the active masters are gathered once here,
        // but the id conversion reruns on every iteration.
        return Collections2.transform(getActiveMasters(), DLinkUtils.transAuthorizedDevices2ConnectionIdFunction());
    }

    private Collection<DLinkPersistentConnection> getDLinkPersistentConnections() {

        final ConnectionManager connMgr = DlinkServiceLocator.getConnectionManager();
        
        // This is also a lazy view, so each iteration repeats the ConnectionManager lookup for
        // each active master and may see different connections or nulls, which callers skip.
        return Collections2.transform(getActiveMasters(), new Function<Device, DLinkPersistentConnection>() {

            @Override
            public DLinkPersistentConnection apply(Device authorizedDevice) {
                    
                return connMgr.getPersistentConnectionForCluster(ConnectionId.getConnectionId(authorizedDevice));
            }
        });
    }

    /**
     * Adds a member to this hRC and shares the remote device details with it.
     * 
     * @param connectionStateDetails
     */
    public void addChildConnectionStateDetails(AbstractPersistentConnectionStateDetails connectionStateDetails) {

        synchronized (memberConnectionStateDetailsSet) {
            logger.debug("Add member to hRC={}", this);

            // Set.add returns false for a member already present by equals, so a repeated add
            // changes nothing: the parent link is not reset and details are not shared again.
            if (memberConnectionStateDetailsSet.add(connectionStateDetails)) {

                logger.debug("Successfully add member={}", connectionStateDetails);

                // This runs under the member lock, so no walk sees the member before its parent
                // link and shared details are in place.
                connectionStateDetails.setParentConnectionStateDetails(this);
                shareContinuousRemoteDeviceDetails(connectionStateDetails);
                shareAuthorizedRemoteDeviceDetails(connectionStateDetails);
            }
        }
    }
    
    public void removeChildConnectionStateDetails(AbstractPersistentConnectionStateDetails connectionStateDetails) {

        synchronized (memberConnectionStateDetailsSet) {
            logger.debug("Remove member from hRC={}", this);

            if (memberConnectionStateDetailsSet.remove(connectionStateDetails)) {
                
                logger.debug("Successfully remove member={}", connectionStateDetails);

                // Reverses the add steps; a member not in the set is left untouched, including its
                // parent link.
                connectionStateDetails.setParentConnectionStateDetails(null);
                connectionStateDetails.unshareContinuousRemoteDeviceDetails();
                connectionStateDetails.unshareAuthorizedRemoteDeviceDetails();
            }
        }
    }

    public void removeChildConnectionStateDetails(final Collection<ConnectionId> connectionIds) {
        
        synchronized (memberConnectionStateDetailsSet) {
            
            // A member matches when its connection ids share at least one with the given ids.
            // Given {A, B}, a member with {B, C} is removed and one with {D} stays.
            Collection<AbstractPersistentConnectionStateDetails> toBeDeletedConnectionStateDetails = Collections2.filter(memberConnectionStateDetailsSet, new Predicate<AbstractPersistentConnectionStateDetails>() {

                @Override
                public boolean apply(final AbstractPersistentConnectionStateDetails connectionStateDetails) {
                    return CollectionUtils.isNotEmpty(Sets.intersection(Sets.newHashSet(connectionIds), Sets.newHashSet(connectionStateDetails.getConnectionIds())));
                }});

            // The filter is a live view of the member set, so it is copied to a list first;
            // removing while iterating the view would iterate the set being changed. The nested
            // removal re-enters the same lock, which Java monitors allow.
            for (AbstractPersistentConnectionStateDetails member : Lists.newArrayList(toBeDeletedConnectionStateDetails)) {
                removeChildConnectionStateDetails(member);
            }
        }
    }

    public Collection<AbstractPersistentConnectionStateDetails> getChildConnectionStateDetails() {

        // Read-only copy of the direct members, taken under the member lock.
        synchronized (memberConnectionStateDetailsSet) {
            // Callers can iterate this without holding the lock; members of nested clusters are
            // not included.
            return ImmutableList.copyOf(memberConnectionStateDetailsSet);
        }
    }

    /**
     * Gets the members that are valid.
     */
    public Collection<AbstractPersistentConnectionStateDetails> getActiveConnectionStateDetails() {

        synchronized (memberConnectionStateDetailsSet) {
            
            // Copied into a new set so later membership changes don't show through the filtered
            // view.
            return Sets.newHashSet(Collections2.filter(memberConnectionStateDetailsSet, new Predicate<AbstractPersistentConnectionStateDetails>() {

                @Override
                public boolean apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {

                    return connectionStateDetails.isValid();
                }
            }));
        }
    }
    
    @Override
    public boolean isValid() {

        // A cluster is valid when at least one direct member is valid. An empty cluster is
        // invalid, and a nested cluster counts only if its own members make it valid.
        return CollectionUtils.isNotEmpty(getActiveConnectionStateDetails());
    }
    
    @Override
    public Set<String> getMasterSerialNumbers() {
        
        return recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<String>>() {
            
            @Override
            public Set<String> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                // Nested clusters return nothing here because the walk already descends into them;
                // calling their own method would walk their members a second time.
                return connectionStateDetails.isHRC() ? Collections.<String> emptySet() : connectionStateDetails.getMasterSerialNumbers();
            }
        });
    }
    
    @Override
    public Set<Device> getActiveMasters() {
        
        return recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Device>>() {
            
            @Override
            public Set<Device> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                // HRC: Do not aggregate the results of HRC connection state
                // details
                return connectionStateDetails.isHRC() ? Collections.<Device>emptySet() : connectionStateDetails.getActiveMasters();
            }
        });
    }
    
    /**
     * This checks direct members only and does not walk recursively. A nested cluster adds its own
     * key when its isMasterAvailable finds an available leaf below it.
     */
    public Set<ConnectionDetailKey> getActiveMasterConnectionDetailKeys() {
    	Set<ConnectionDetailKey> masterConnectionDetailKeys = Sets.newHashSet();
    	
    	// Get all the child of a HRC
    	final Collection<AbstractPersistentConnectionStateDetails> childConnectionStateDetails = getChildConnectionStateDetails();
    	for (AbstractPersistentConnectionStateDetails connStateDetail : childConnectionStateDetails){
    		if (connStateDetail.isMasterAvailable()){
    			masterConnectionDetailKeys.add(connStateDetail.getConnectionDetailKey());
    		}
    	}

    	return masterConnectionDetailKeys;
    }

    @Override
    public Set<Integer> getMasterUnitIds() {

        return recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Integer>>() {

            @Override
            public Set<Integer> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {

                return connectionStateDetails.isHRC() ? Collections.<Integer> emptySet() : connectionStateDetails.getMasterUnitIds();
            }
        });
    }
    
    /**
     * && short-circuits, so only clusters are recorded. Set.add returns false for a cluster seen
     * earlier in this walk, so each cluster is descended into at most once.
     */
    private boolean isHRCConnectionStateDetailsFirstAdded(AbstractPersistentConnectionStateDetails connectionStateDetails,  Set<AbstractPersistentConnectionStateDetails> recurrenceSet) {
    
        return connectionStateDetails.isHRC() && recurrenceSet.add(connectionStateDetails);
    }
    
    private <T> Set<T> recursivelyExecute(Function<AbstractPersistentConnectionStateDetails, Set<T>> memberRetrieveFunctor) {
        return recursivelyExecute(memberRetrieveFunctor, null, null, null);
    }
       
    private <T> Set<T> recursivelyExecute(Function<AbstractPersistentConnectionStateDetails, Set<T>> memberRetrieveFunctor, Predicate<T> returnPredicate) {
        return recursivelyExecute(memberRetrieveFunctor, returnPredicate, null, null);
    }

    /**
     * resultSet and recurrenceSet are passed down so nested calls add into the caller's sets; the
     * public overloads pass null to start a fresh walk.
     */
    private <T> Set<T> recursivelyExecute(Function<AbstractPersistentConnectionStateDetails, Set<T>> memberRetrieveFunctor, Predicate<T> returnPredicate, Set<T> resultSet, Set<AbstractPersistentConnectionStateDetails> recurrenceSet) {

        if (resultSet == null) {
            // Insertion order is kept, so the predicate scan meets results in the order the
            // members reported them.
            resultSet = Sets.newLinkedHashSet();
        }
        
        if (recurrenceSet == null) {
            recurrenceSet = Sets.newHashSet();
        }
        
        // An empty cluster returns the set it was given, unchanged, which a caller reads as no
        // match.
        if (CollectionUtils.isEmpty(memberConnectionStateDetailsSet)) {
            return resultSet;
        }

        // The recurrence set is mainly used to detect scenarios that the
        // topology is not simple tree domain.
        synchronized (memberConnectionStateDetailsSet) {

            for (AbstractPersistentConnectionStateDetails connectionStateDetails : memberConnectionStateDetailsSet) {

                // The function runs on every member, clusters included, before any descent;
                // clusters are expected to return empty sets.
                resultSet.addAll(memberRetrieveFunctor.apply(connectionStateDetails));

                //Return the first valid result
                if (returnPredicate != null) {
                    // Scans everything gathered so far. Non-matching results are removed so they
                    // are not checked again, and the first match ends the whole walk.
                    Iterator<T> resultIter = resultSet.iterator();
                    
                    while (resultIter.hasNext()) {
                        T result = resultIter.next();
                        if (returnPredicate.apply(result)) {
                            // A new one-element set, not resultSet: a caller that gets back a
                            // different instance knows a match was found.
                            return Sets.newHashSet(result);
                        } else {
                            resultIter.remove();
                        }
                    }
                }
                
                if (isHRCConnectionStateDetailsFirstAdded(connectionStateDetails, recurrenceSet) ) {
                    
                    // Descends with the same sets, so the nested cluster adds its results straight
                    // into resultSet.
                    Set<T> newResultSet = ((HRCConnectionStateDetails)connectionStateDetails).recursivelyExecute(memberRetrieveFunctor, returnPredicate, resultSet, recurrenceSet);
                    
                    //A different set comes back only when a result matched the predicate
                    if (newResultSet != resultSet) {
                        resultSet = newResultSet;
                        
                        if (returnPredicate != null) {
                            // With a predicate, the match is final, so the rest of this level is
                            // skipped and the new set goes back to this walk's own caller.
                            break;
                        }
                    }
    
                } else if (recurrenceSet.contains(connectionStateDetails)) {
    
                    // Reached only by a cluster already recorded in this walk. Because
                    // recurrenceSet is shared across the whole walk, this also happens when one
                    // nested cluster is reached through two parents. Its results were gathered the
                    // first time, so it is skipped.
                    logger.warn("Connection state detail key={} is already visited. There exists a cycle in the topology domain.", connectionStateDetails.getConnectionDetailKey());
                    continue;
                }
            }
        
            return resultSet;
        }
    }
    
    @Override
    public boolean hasMasterWithSerialNumber(String serialNumber) {

        // Does a full walk of all leaves on every call, with no early stop.
        return getMasterSerialNumbers().contains(serialNumber);
    }
    
    /**
     * Find the child connection details by the key
     * 
     * @param key
     * @return
     */
    @Override
    public AbstractPersistentConnectionStateDetails findChildConnectionStateDetailsByKey(final ConnectionDetailKey key) {

        synchronized (memberConnectionStateDetailsSet) {
            // Searches direct members only, so members inside nested clusters are not matched. key
            // must be non-null, since equals is called on it.
            return IteratorUtils.find(memberConnectionStateDetailsSet, new Predicate<AbstractPersistentConnectionStateDetails>() {

                @Override
                public boolean apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {

                    return key.equals(connectionStateDetails.getConnectionDetailKey());
                }
            });
        }
    }
    
    @Override
    public Set<Device> getSortedMasterRadioSet(final ConnectionStateDetails.RadioMasterIndex index) {

        return recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Device>>() {

            @Override
            public Set<Device> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {

                // Each leaf's sorted set is appended into the ordered result set. Order holds
                // within a leaf, but the order between leaves follows the member hash set.
                return connectionStateDetails.isHRC() ? Collections.<Device>emptySet() : connectionStateDetails.getSortedMasterRadioSet(index);
            }
        });
    }
    
    @Override
    public PnSdRadioCache getRemotesToSubmit() {
        
        Set<PnSdRadioCache> remoteCacheSet = recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<PnSdRadioCache>>() {
            
            @Override
            public Set<PnSdRadioCache> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                // Leaves with equal caches collapse into one entry, so masters sharing a remote
                // device set give a single result.
                return connectionStateDetails.isHRC() ? Collections.<PnSdRadioCache> emptySet() : Sets.newHashSet(connectionStateDetails.getRemotesToSubmit());
            }
        });
        
        // No leaf reported a cache, so the caller gets null.
        if (remoteCacheSet.isEmpty()) {
            
            logger.warn("Hot cluster key={} has no valid remote cache. This hRC should be removed.", getConnectionDetailKey());
            return null;
        }
        
        // Several distinct caches are only logged; one of them is still returned.
        if (remoteCacheSet.size() > 1) {
            
            logger.warn("hRC with key={} has more than one remote device set {}. All masters belong this hRC should have the same remoted device set.", getConnectionDetailKey(), remoteCacheSet);
        }
        
        return ListUtils.getFirst(remoteCacheSet);
    }
    
    @Override
    public boolean isMasterAvailable() {
        
        Set<Boolean> availabilitySet = recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Boolean>>() {
            
            @Override
            public Set<Boolean> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                //HRC: Do not aggregate results of HRC connection state details 
                return connectionStateDetails.isHRC() ? Collections.<Boolean>emptySet() : Sets.newHashSet(connectionStateDetails.isMasterAvailable());
            }
        }, Predicates.equalTo(true));
        
        // Uses the same early-stopping walk as hasPersistentConnections: the result is true as
        // soon as any leaf below has its master available.
        return availabilitySet.contains(true);
    }

    @Override
    public void resetRadioMaster(final ConnectionStateDetails.RadioMasterIndex index) {
        
        // A side-effect walk: the empty sets keep the results empty, so every leaf below is reset.
        recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Object>>() {

            @Override
            public Set<Object> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                if (!connectionStateDetails.isHRC()) {
                    connectionStateDetails.resetRadioMaster(index);
                }
                
                return Collections.emptySet();
            }
        });
    }

    @Override
    public void resetRadioMasters() {
        
        recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Object>>() {

            @Override
            public Set<Object> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                //Skip HRC members; the recursion visits their children
                if (!connectionStateDetails.isHRC()) {
                    connectionStateDetails.resetRadioMasters();
                }
                
                return Collections.emptySet();
            }
        });
    }

    @Override
    public void setPollReceivedFromFirstRemote(final boolean isPollReceivedFromFirstRemote) {
        
        recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Object>>() {
            
            @Override
            public Set<Object> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                //Skip HRC members; the recursion visits their children
                if (!connectionStateDetails.isHRC()) {
                    connectionStateDetails.setPollReceivedFromFirstRemote(isPollReceivedFromFirstRemote);
                }

                return Collections.emptySet();
            }
        }); 
    }
    
    @Override
    public boolean isPollReceivedFromFirstRemote() {
        
        Set<Boolean> resultSet = recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Boolean>>() {
            
            @Override
            public Set<Boolean> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                // True when any leaf below reports a poll from the first remote; the setter above
                // writes the same value into every leaf.
                return connectionStateDetails.isHRC() ? Collections.<Boolean> emptySet() : Sets.newHashSet(connectionStateDetails.isPollReceivedFromFirstRemote());
            }
        }, Predicates.equalTo(true)); 
        
        return resultSet.contains(true);
    }

    @Override
    public void resetMasterAvailability() {
        
        recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Object>>() {
            
            @Override
            public Set<Object> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                
                //Skip HRC members; the recursion visits their children
                if (!connectionStateDetails.isHRC()) {
                    connectionStateDetails.resetMasterAvailability();
                }
                
                return Collections.emptySet();
            }
        });
    }

    @Override
    public Collection<? extends AbstractPersistentConnectionStateDetails> getSerialNumberMatchedMembers() {
        
        synchronized (memberConnectionStateDetailsSet) {
            // Direct members only. Nested clusters always pass, since
            // isMasterReportingUnexpectedSerialNumber on a cluster returns false.
            return Lists.newArrayList(Collections2.filter(memberConnectionStateDetailsSet, new Predicate<AbstractPersistentConnectionStateDetails>() {

                @Override
                public boolean apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {
                    return !connectionStateDetails.isMasterReportingUnexpectedSerialNumber();
                }}));
        }
    }

    @Override
    public void updateMasterReportingUnexpectedSerialNumber(
            Set<String> actualMasterSerialNumber) {
        
        synchronized (memberConnectionStateDetailsSet) {
            
            for (AbstractPersistentConnectionStateDetails member : memberConnectionStateDetailsSet) {
                // Each direct member updates its own flag, and a nested cluster passes the set on
                // to its members.
                member.updateMasterReportingUnexpectedSerialNumber(actualMasterSerialNumber);
            }
        }
    }

    @Override
    public void setMasterReportingUnexpectedSerialNumber(
            boolean masterReportingUnexpectedSerialNumber) {
        //Do nothing at the hRC level; the members keep this flag.
    }

    @Override
    public boolean isMasterReportingUnexpectedSerialNumber() {
        // A cluster is never flagged itself, so in its parent's lists it always counts as matched.
        return false;
    }

    @Override
    public Collection<AbstractPersistentConnectionStateDetails> getSerialNumberUnmatchedMembers() {
        
        // Direct members missing from the matched list, compared by equals.
        synchronized (memberConnectionStateDetailsSet) {
            // Sets.difference is a live view, so immutableCopy takes a snapshot while the lock is
            // still held. The matched list is recomputed inside, re-entering the same lock.
            return Sets.difference(memberConnectionStateDetailsSet, Sets.newHashSet(getSerialNumberMatchedMembers())).immutableCopy();
        }
    }
    
    private Collection<DLinkPersistentConnection> getSerialNumberMatchedDLinkPersistentConnections() {

        final ConnectionManager connMgr = DlinkServiceLocator.getConnectionManager();
        
        return Collections2.transform(getSerialNumberMatchedMembers(), new Function<AbstractPersistentConnectionStateDetails, DLinkPersistentConnection>() {

            @Override
            public DLinkPersistentConnection apply(AbstractPersistentConnectionStateDetails member) {
                    
                // A member with no active connection id passes null to the lookup.
                return connMgr.getPersistentConnectionForCluster(Iterables.getFirst(member.getActiveConnectionIds(), null));
            }
        });
    }
    
    public Set<ConnectionDetailKey> getActiveMastersFromLastCollection() {

        synchronized (this) {
            // Returns a read-only view of the live set, not a copy, so a later reset changes what
            // a holder of the view sees.
            return activeMastersFromLastCollection != null ? Collections.unmodifiableSet(activeMastersFromLastCollection) : null;
        }
    }

    public void resetAndPopulateActiveMastersFromLastCollection(Set<ConnectionDetailKey> connectionDetailKeySet) {

        synchronized (this) {

            // The first call creates the set; later calls clear and refill the same instance,
            // which keeps previously returned views current.
            if (activeMastersFromLastCollection == null) {
                activeMastersFromLastCollection = Sets.newHashSet();
            } else {
                activeMastersFromLastCollection.clear();
            }

            activeMastersFromLastCollection.addAll(connectionDetailKeySet);
        }
    }
    
    @Override
    public Device findDeviceBySerialNumber(final String serialNumber) {
        
        Set<Device> returnedSet = recursivelyExecute(new Function<AbstractPersistentConnectionStateDetails, Set<Device>>() {
            
            @Override
            public Set<Device> apply(AbstractPersistentConnectionStateDetails connectionStateDetails) {

                // A leaf's found device is wrapped in a set, and the serial-number predicate ends
                // the walk at the first accepted device.
                return connectionStateDetails.isHRC() ? Collections.<Device> emptySet() : Sets.newHashSet(connectionStateDetails.findDeviceBySerialNumber(serialNumber));
            }
        }, DLinkUtils.findBySerialNumberPredicate(serialNumber));
         
        // Returns null when no leaf yields an accepted device.
        return returnedSet.isEmpty() ? null : returnedSet.iterator().next();
    }
    
    public String getName() {
        return clusterName;
    }

    @Override
    public String toString() {

        // Prints the member count rather than the members, so nested clusters are not printed
        // recursively.
        return "HRCConnectionStateDetails [clusterName=" + clusterName + ", members=" + memberConnectionStateDetailsSet.size() + ", activeMastersFromLastCollection=" + activeMastersFromLastCollection
                + ", " + super.toString() + "]";
    }
}
