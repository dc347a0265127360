/*
 * Eagerly created singleton that wraps one default Bean Validation factory, gives Validator
 * instances to DLinkValidator subclasses and creates those subclasses reflectively.
 */
package com.e2e.pulsenet.service.dlink.validation;

import com.google.common.base.Preconditions;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

public class DLinkValidatorFactory {

    private static DLinkValidatorFactory instance = new DLinkValidatorFactory();

    private final ValidatorFactory factory;

    private DLinkValidatorFactory() {
        // Built only once, because the single instance is created when the class is initialized.
        factory = Validation.buildDefaultValidatorFactory();
    }

    public static DLinkValidatorFactory getInstance() {
        return instance;
    }

    /**
     * Return generic implementation of {@link javax.validation.Validator}.
     *
     * @return generic implementation of {@link javax.validation.Validator}
     */
    protected Validator getValidator() {
        return factory.getValidator();
    }

    @SuppressWarnings("unchecked")
    public <T extends DLinkValidator> T createValidator(Class<T> validatorClass) {
        Preconditions.checkArgument(validatorClass != null, "Validator class must not be null");
        // Needs an accessible no-argument constructor; any reflective failure, including an
        // exception thrown by that constructor, is rethrown unchecked with the class name
        // attached.
        try {
            return (T) validatorClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create a validator of type " + validatorClass.getName(), e);
        }
    }

}
