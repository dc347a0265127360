/*
 * Checked exception for failed MasterNetwork deletes; it extends AspChangeProcessException, so
 * handlers for that base type also catch it, and its constructors just forward message and cause.
 */
package com.e2e.pulsenet.service.dlink.registry.exception;

/**
 * Exception class for representing errors in delete MasterNetwork operation
 * 
 */
public class MasterNetworkDeleteException extends AspChangeProcessException {
    private static final long serialVersionUID = -3199479762361114494L;

    public MasterNetworkDeleteException(String msg) {
        super(msg);
    }

    public MasterNetworkDeleteException(Throwable t) {
        super(t);
    }

    public MasterNetworkDeleteException(String msg, Throwable t) {
        super(msg, t);
    }
}
