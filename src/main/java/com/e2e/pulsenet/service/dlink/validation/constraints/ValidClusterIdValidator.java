/*
 * Checks that a member's parent id fits its place in the cluster hierarchy of the owning monitored
 * network. The parent id is resolved to a cluster, and the rule depends on the member's type. A
 * master network needs an existing parent cluster, and a cold cluster needs a hot parent. A hot
 * cluster's parent id must resolve to no cluster.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetworkMember;
import com.e2e.pulsenet.service.dlink.registry.RedundantCluster;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator that checks for a valid cluster id and the parent referenced is part of the monitored
 * network.
 *
 */
public class ValidClusterIdValidator implements ConstraintValidator<ValidClusterIdConstraint, MonitoredNetworkMember> {
    
    @Override
    public void initialize(ValidClusterIdConstraint constraint) {}
    
    @Override
    public boolean isValid(MonitoredNetworkMember network, ConstraintValidatorContext validatorCtx) {
        // An empty parent id passes, so a missing parent is left to other checks.
        if(network == null || StringUtils.isEmpty(network.getParentId())) {
            return true;
        }        
        MonitoredNetwork monitoredNetwork = network.getMonitoredNetworkReference();
        // No monitored network to check against
        if(monitoredNetwork == null) {
            return true;
        }
        
        RedundantCluster parentCluster = monitoredNetwork.retrieveCluster(network.getParentId());
        boolean isValid = true;
        // A master network's parent id may resolve to a cluster of any kind.
        if(network instanceof MasterNetwork) {            
            isValid = (parentCluster != null); 
        }
        else if(network instanceof RedundantCluster) {
            RedundantCluster cluster = (RedundantCluster) network;
            // A cold cluster must sit under a hot cluster. A hot cluster passes only when its
            // parent id resolves to nothing, so it cannot be nested in another cluster.
            if(cluster.isColdCluster()) {
                isValid = (parentCluster != null) && parentCluster.isHotCluster();
            }else if(cluster.isHotCluster()) {              
                isValid = (parentCluster == null);
            }
        }
        
        // Members of other types, and redundant clusters that are neither cold nor hot, keep the
        // initial true.
        return isValid;
    }
}
