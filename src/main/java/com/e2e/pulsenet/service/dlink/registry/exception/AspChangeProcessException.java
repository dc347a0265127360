/*
 * Checked exception that carries a message, a cause, or both; each constructor passes its
 * arguments unchanged to the matching Exception constructor.
 */
package com.e2e.pulsenet.service.dlink.registry.exception;

/**
 * Base exception class with new constructor support
 */
public class AspChangeProcessException extends Exception {
    private static final long serialVersionUID = -8386838879678179440L;

    public AspChangeProcessException(String msg) {
        super(msg);
    }

    public AspChangeProcessException(Throwable t) {
        super(t);
    }

    public AspChangeProcessException(String msg, Throwable t) {
        super(msg, t);
    }
}
