/*
 * Process-wide singleton that holds the lock every DLinkAgentCoordinator takes in perform, and
 * creates coordinators.
 */
package com.e2e.pulsenet.service.dlink.management;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class DLinkAgentCoordinatorFactory {

    private static final DLinkAgentCoordinatorFactory instance = new DLinkAgentCoordinatorFactory();
    
    /**
     * Fair, so waiting threads get the lock roughly in arrival order; reentrant, so a thread that
     * already holds it can run another coordinator without deadlocking.
     */
    private final ReentrantLock coordinatorLock = new ReentrantLock(true);
    
    private DLinkAgentCoordinatorFactory() {}
    
    public static final DLinkAgentCoordinatorFactory getInstance() {
        return instance;
    }
    
    public ReentrantLock getCoordinatorLock() {
        return coordinatorLock;
    }
    
    /**
     * Returns a new coordinator on each call; the coordinator constructor rejects a null session
     * or set.
     */
    public <T extends DLinkAgentCommand<?,?>> DLinkAgentCoordinator<T> create(UpdateSession<T> session, 
                                                                           Set<TwoPhaseCommitDataSource<T>> dataSources) {
        return new DLinkAgentCoordinator<T>(session, dataSources);
    }
}
