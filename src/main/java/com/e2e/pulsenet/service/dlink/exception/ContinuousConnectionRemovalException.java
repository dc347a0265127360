/*
 * Another unchecked subtype of ContinuousCollectionManagerException, alongside the disposal
 * exception; catching the parent handles both, while catching this type singles out this case.
 */
package com.e2e.pulsenet.service.dlink.exception;

public class ContinuousConnectionRemovalException extends ContinuousCollectionManagerException {

    private static final long serialVersionUID = 7190921473411228714L;

    public ContinuousConnectionRemovalException(String msg){
        super(msg);
    }
    
    public ContinuousConnectionRemovalException(String msg, Throwable t){
        super(msg, t);
    }
    
    public ContinuousConnectionRemovalException(Throwable t){
        super(t);
    }
}
