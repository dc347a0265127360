package com.e2e.pulsenet.service.dlink.discovery;

/**
 * Checked exception carrying only a message. It has no cause constructor.
 */
public class RemoteAlreadyAuthorizedUnderBlackedOutMasterException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new RemoteAlreadyAuthorizedUnderBlackedOutMasterException object.
     *
     * @param message the message
     */
    public RemoteAlreadyAuthorizedUnderBlackedOutMasterException(final String message) {
        super(message);
    }
}
