/*
 * Checked exception with only a message; it cannot carry a cause.
 */
package com.e2e.pulsenet.service.dlink.exception;

public class InvalidAspRelationshipException extends Exception{
    public InvalidAspRelationshipException(String msg){
        super(msg);
    }
}
