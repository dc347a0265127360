/*
 * Base unchecked exception for this package's continuous collection manager errors; it extends
 * RuntimeException, so methods can throw it without declaring it, and the disposal and connection
 * removal exceptions extend it.
 */
package com.e2e.pulsenet.service.dlink.exception;

/**
 * Defines a runtime exception path for the ContinuousCollectionManager.
 */
public class ContinuousCollectionManagerException extends RuntimeException{

    private static final long serialVersionUID = -4068153354289394713L;

    public ContinuousCollectionManagerException(String msg){
        super(msg);
    }
    
    public ContinuousCollectionManagerException(Throwable t){
        super(t);
    }
    
    public ContinuousCollectionManagerException(String msg, Throwable t){
        super(msg, t);
    }
}
