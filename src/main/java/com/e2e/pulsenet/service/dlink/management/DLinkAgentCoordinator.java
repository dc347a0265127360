/*
 * Runs one two-phase commit of a single UpdateSession over a set of data sources. perform first
 * takes the fair lock held by DLinkAgentCoordinatorFactory, so coordinators on different threads
 * run one at a time. It then calls prepare on each source; if every prepare returns normally, all
 * sources are committed, otherwise all are aborted. Commit and abort failures are only logged, so
 * once prepare succeeds, perform returns normally even if a source fails to commit.
 */
package com.e2e.pulsenet.service.dlink.management;

import com.e2e.pulsenet.service.dlink.management.exceptions.OperationException;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DLinkAgentCoordinator<T extends DLinkAgentCommand<?,?>> {

    private static final Logger logger = LoggerFactory.getLogger(DLinkAgentCoordinator.class);

    /**
     * The iteration order of this set decides the order of the prepare, commit and abort calls.
     */
    private Set<TwoPhaseCommitDataSource<T>> dataSources;
    private UpdateSession<T> session;
    
    public DLinkAgentCoordinator(UpdateSession<T> session, Set<TwoPhaseCommitDataSource<T>> dataSources) {
        Preconditions.checkArgument(session != null && dataSources != null, "Update session and data sources must not be null");
        
        this.dataSources = dataSources;
        this.session = session;
    }

    public void perform() throws OperationException {
        // The lock is taken before the try, so the finally block unlocks only a lock that was
        // actually acquired.
        Lock lock = DLinkAgentCoordinatorFactory.getInstance().getCoordinatorLock();
        lock.lock();
        
        try {
            do2PC();
        }finally {
            lock.unlock();
        }
    }
    
    private void do2PC() throws OperationException {
        // The flag is set only after doPrepare returns, so any exception from a prepare leaves it
        // false and the finally block aborts every source.
        boolean successPrepare = false;
        try {
            doPrepare();
            successPrepare = true;
        }catch (OperationException e) {
            logger.warn("Failed to prepare successfuly", e);
            throw e;
        }catch (Throwable t) {
            logger.warn("Failed to prepare successfully", t);
            throw new RuntimeException("Uncaught exception", t);
        }finally {
            if (successPrepare) {
                doCommit();
            }else {
                doAbort();
            }
        }
    }

    private void doPrepare() throws OperationException {
        
        logger.debug("DLinkAgentCoordinator - Do prepare step on all data sources");
        
        // The first prepare that throws stops the loop; later sources are never prepared but still
        // receive abort.
        for (TwoPhaseCommitDataSource<T> dataSource : dataSources) {
            dataSource.prepare(session);
        }
        
        logger.debug("DLinkAgentCoordinator - Successfully executed prepare step for all data sources");
    }

    private void doCommit() {
        logger.debug("DLinkAgentCoordinator - Do commit step on all data sources");
        
        for (TwoPhaseCommitDataSource<T> dataSource : dataSources) {
            // Each commit has its own try, so one failing source does not stop the remaining
            // sources from committing.
            try {
                dataSource.commit();
            }catch (OperationException e) {
                logger.warn("Data source=" + dataSource + " failed to commit.", e);
            }catch(Throwable t) {
                logger.warn("Data source=" + dataSource + " failed to commit with uncaught exception", t);
            }
        }
        
        logger.debug("DLinkAgentCoordinator - Successfully executed commit step for all data sources");
    }
    
    private void doAbort() {
        logger.debug("DLinkAgentCoordinator - Do abort step on all data sources");
        
        for (TwoPhaseCommitDataSource<T> dataSource : dataSources) {
            try {
                // As in doCommit, each abort is guarded separately, so every source is asked to
                // abort even if an earlier one fails.
                dataSource.abort();
            }catch (OperationException e) {
                logger.warn("Data source=" + dataSource + " failed to abort.", e);
            }catch(Throwable t) {
                logger.warn("Data source=" + dataSource + " failed to abort with uncaught exception", t);
            }
        }
        
        logger.debug("DLinkAgentCoordinator - Successfully executed abort step for all data sources");
    }
}
