package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.registry.HotRedundantCluster;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * A validator that checks if the HRC has at least one member.
 *
 */
public class HRCMemberSizeValidator implements ConstraintValidator<HRCMemberSizeConstraint, HotRedundantCluster> {
    
    @Override
    public void initialize(HRCMemberSizeConstraint constraint) {}

    @Override
    public boolean isValid(HotRedundantCluster hRC, ConstraintValidatorContext validatorCtx) {
        // A null cluster passes, which leaves null handling to other constraints.
        if(hRC == null) {
            return true;
        }
        // Master networks and cold clusters together must count at least one member
        int hRCMemberCount = hRC.getMasterNetworkMembers().size() + hRC.getColdRedundantClusters().size();
        
        // A hot cluster with no master networks and no cold clusters is rejected.
        return hRCMemberCount > 0;
    }
}
