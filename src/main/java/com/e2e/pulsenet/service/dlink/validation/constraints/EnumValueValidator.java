package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.Set;

import javax.validation.ConstraintDeclarationException;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks if a String object is a valid enum value name. If the value is null or blank, it tolerates
 * it.
 *
 */
public class EnumValueValidator implements ConstraintValidator<EnumValueConstraint, String> {
    
    private Set<String> validValues;
    
    @Override
    public void initialize(EnumValueConstraint constraint) {
        // A misdeclared constraint raises ConstraintDeclarationException when the validator is
        // initialized, before any value is checked.
        Class<?> enumClass = constraint.enumClass();   
        if(enumClass == null) {
            throw new ConstraintDeclarationException("Enum class must not be null");
        }
        
        if(!enumClass.isEnum()) {
            throw new ConstraintDeclarationException("Enum class is not an enum type");
        }
        // getFields returns every public field of the enum class, which includes its constants.
        // Any other public field declared on the enum would also count as a valid name.
        Field[] enumFields = enumClass.getFields();
        validValues = Sets.newHashSetWithExpectedSize(enumFields.length);
        for(Field field : enumFields) {
            validValues.add(field.getName());
        }
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext validatorCtx) {
        // Null or blank values are accepted.
        return StringUtils.isBlank(value) || validValues.contains(value);
    }
}
