package com.e2e.pulsenet.service.dlink.management;

import com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails;

/**
 * <code>ConnectionStateDetailCommand</code> represents the various commands that can occur on a connection state detail object
 * and is used in transaction logic.
 */
public class ConnectionStateDetailCommand extends DLinkAgentCommand<AbstractPersistentConnectionStateDetails, AbstractPersistentConnectionStateDetails> {

    /**
     * CommandType is package-private, so only code in this package can name the command type to
     * pass.
     */
    public ConnectionStateDetailCommand(AbstractPersistentConnectionStateDetails sourceObj, AbstractPersistentConnectionStateDetails destObj,
            CommandType commandType) {
        super(sourceObj, destObj, commandType);
    }
}
