/*
 * Participant in the coordinator's two-phase commit: prepare receives the session, then commit or
 * abort is called on it.
 */
package com.e2e.pulsenet.service.dlink.management;

import com.e2e.pulsenet.service.dlink.management.exceptions.OperationException;

public interface TwoPhaseCommitDataSource<T extends DLinkAgentCommand<?,?>> {

    void prepare(UpdateSession<T> session) throws OperationException;
    
    void commit() throws OperationException;
    
    void abort() throws OperationException;
}
