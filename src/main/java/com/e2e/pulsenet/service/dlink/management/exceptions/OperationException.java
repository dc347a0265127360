/*
 * Checked exception that data sources throw from prepare, commit or abort; a failed prepare aborts
 * all sources and is rethrown from perform.
 */
package com.e2e.pulsenet.service.dlink.management.exceptions;

public class OperationException extends Exception{

    private static final long serialVersionUID = 4304591399447098591L;

    public OperationException(String msg) {
        super(msg);
    }
    
    public OperationException(String msg, Throwable t) {
        super(msg, t);
    }
}
