/*
 * Checked exception that carries a ConnectionId and a DLinkControlCodeEnum as well as the message
 * and cause, so a handler can tell which connection and control code it was raised for; callers
 * must declare or catch it.
 */
package com.e2e.pulsenet.service.dlink.exception;

import com.e2e.pulsenet.service.dlink.common.DLinkControlCodeEnum;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;

public class DPCControlResponseCreationException extends Exception{
    private static final long serialVersionUID = 5553123887501128352L;
    
    /**
     * Both fields are set once in every constructor and never changed; nulls are not rejected, so
     * either getter may return null.
     */
    private final ConnectionId connId;
    private final DLinkControlCodeEnum controlCode;

    public DPCControlResponseCreationException(ConnectionId connId, DLinkControlCodeEnum controlCode, String msg){
        super(msg);
        this.connId = connId;
        this.controlCode = controlCode;
    }
    
    public DPCControlResponseCreationException(ConnectionId connId, DLinkControlCodeEnum controlCode, String msg, Throwable t){
        super(msg, t);
        this.connId = connId;
        this.controlCode = controlCode;
    }
    
    public DPCControlResponseCreationException(ConnectionId connId, DLinkControlCodeEnum controlCode, Throwable t){
        super(t);
        this.connId = connId;
        this.controlCode = controlCode;
    }
    
    public ConnectionId getConnId() {
        return connId;
    }

    public DLinkControlCodeEnum getControlCode() {
        return controlCode;
    }
}
