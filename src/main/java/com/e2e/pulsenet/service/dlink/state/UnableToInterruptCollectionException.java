/*
 * Checked exception thrown when a forcible begin cannot cancel the operation holding the permit.
 */
package com.e2e.pulsenet.service.dlink.state;

public class UnableToInterruptCollectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnableToInterruptCollectionException(final String message) {
        super(message);
    }
}
