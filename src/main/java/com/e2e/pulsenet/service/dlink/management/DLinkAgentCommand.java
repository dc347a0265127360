/*
 * Immutable command that pairs a source object, a destination object and an ADD, DELETE or UPDATE
 * type; subclasses fix the two object types. Commands are gathered in an UpdateSession, which
 * DLinkAgentCoordinator passes to each data source. equals and hashCode use all three fields, so a
 * set keeps one command for each distinct triple.
 */
package com.e2e.pulsenet.service.dlink.management;

import com.google.common.base.Preconditions;

/**
 * <code>DLinkAgentCommand</code> represents an encapsulation on a command object that will be submitted to the coordinator.
 * 
 * 
 * @param <T> Source object to initiate transaction
 * @param <V> Object to complete transaction
 */
public abstract class DLinkAgentCommand<T, V> {
    
    /**
     * This enum is package-private and the constructor rejects a null type, so only code in this
     * package can build commands.
     */
    enum CommandType {
        ADD,
        DELETE,
        UPDATE
    }
    
    private final CommandType type;
    private final T sourceObj;
    private final V destObj;
    
    public DLinkAgentCommand(T sourceObj, V destObj, CommandType commandType) {
        // Because nulls are rejected here, the null branches in hashCode and equals never apply to
        // instances built through this constructor.
        Preconditions.checkArgument(sourceObj != null && destObj != null && commandType != null,
                "Source object, destination object and command type must not be null");
        
        this.sourceObj = sourceObj;
        this.destObj = destObj;
        this.type = commandType;
    }

    public T getSourceObj() {
        return sourceObj;
    }

    public V getDestObj() {
        return destObj;
    }

    @Override
    public int hashCode() {
        // Fields are combined in the order destObj, sourceObj, type; for example, hashes 2, 3 and
        // 5 give ((31+2)*31+3)*31+5 = 31811, and larger values wrap on int overflow.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((destObj == null) ? 0 : destObj.hashCode());
        result = prime * result + ((sourceObj == null) ? 0 : sourceObj.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class is compared, so two different subclasses holding equal fields are never
        // equal.
        if (getClass() != obj.getClass())
            return false;
        DLinkAgentCommand<?, ?> other = (DLinkAgentCommand<?, ?>) obj;
        if (destObj == null) {
            if (other.destObj != null)
                return false;
        } else if (!destObj.equals(other.destObj))
            return false;
        if (sourceObj == null) {
            if (other.sourceObj != null)
                return false;
        } else if (!sourceObj.equals(other.sourceObj))
            return false;
        if (type != other.type)
            return false;
        return true;
    }
}
