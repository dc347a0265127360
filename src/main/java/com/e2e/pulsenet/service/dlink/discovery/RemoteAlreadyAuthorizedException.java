package com.e2e.pulsenet.service.dlink.discovery;

/**
 * Checked exception carrying only a message. It has no cause constructor.
 */
public class RemoteAlreadyAuthorizedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new RemoteAlreadyAuthorizedException object.
     *
     * @param message the message
     */
    public RemoteAlreadyAuthorizedException(final String message) {
        super(message);
    }
}
