/*
 * Unchecked subtype of ContinuousCollectionManagerException, so a catch on that parent also
 * catches it; each constructor only forwards its message, cause, or both.
 */
package com.e2e.pulsenet.service.dlink.exception;

public class ContinuousCollectionManagerDisposalException extends ContinuousCollectionManagerException{

    private static final long serialVersionUID = -8552646479840991477L;

    public ContinuousCollectionManagerDisposalException(String msg){
        super(msg);
    }
    
    public ContinuousCollectionManagerDisposalException(String msg, Throwable t){
        super(msg, t);
    }
    
    public ContinuousCollectionManagerDisposalException(Throwable t){
        super(t);
    }
}
