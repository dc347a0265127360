package com.e2e.pulsenet.service.dlink.discovery;

/**
 * Checked exception carrying only a message. It has no cause constructor.
 */
public class RemoteAlreadyDiscoveredException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new RemoteAlreadyDiscoveredException object.
     *
     * @param message
     *            the message
     */
    public RemoteAlreadyDiscoveredException(final String message) {
        super(message);
    }
}
