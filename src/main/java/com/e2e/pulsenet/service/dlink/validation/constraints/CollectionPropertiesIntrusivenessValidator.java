/*
 * Checks that a device configuration's collection poll type is exactly the enum constant named by
 * the annotation's expectedValue. The annotation value is read once in initialize and cached, and
 * isValid compares against that cached value; a null configuration passes.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.dlink.DlinkPollType;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * A validator that ensures that {@link DlinkDeviceConfiguration#getCollectionPollType()} equals the configured
 * enum value in {@link CollectionPropertiesPollTypeConstraint#expectedValue()}.
 *
 */
public class CollectionPropertiesIntrusivenessValidator 
   implements ConstraintValidator<CollectionPropertiesPollTypeConstraint, DlinkDeviceConfiguration> {

    private DlinkPollType dlinkPollType;    
        
    @Override
    public void initialize(CollectionPropertiesPollTypeConstraint constraint) {
        this.dlinkPollType = constraint.expectedValue();
    }
    
    @Override
    public boolean isValid(DlinkDeviceConfiguration collectionProps, ConstraintValidatorContext validatorCtx) {
        // Enum constants are singletons, so == is enough. Annotation members cannot be null, so a
        // configuration whose poll type is null always fails.
        return collectionProps == null || (dlinkPollType == collectionProps.getCollectionPollType());
    }
}
