/*
 * Tracks the single operation allowed at a time on one connection, using a one-permit semaphore as
 * the lock plus fields recording what runs, how intrusively and since when. A begin method takes
 * the permit and records the operation; endOperation logs the elapsed time, clears the fields and
 * releases the permit, so each successful begin needs exactly one end. beginOnDemandOperation and
 * beginScheduledOperation decide from the current operation whether to start, defer or drop a
 * request. beginOperationForcibly instead cancels a running active collection through its runner
 * and then waits for the permit.
 */
package com.e2e.pulsenet.service.dlink.state;

import com.e2e.pulsenet.service.dlink.monitoring.CollectionRunner;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;

import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLinkMasterState {

    Logger                 logger = LoggerFactory.getLogger(DLinkMasterState.class);
    /**
     * Times the current operation; it must be stopped and reset, which endOperation does, before
     * the next begin starts it, because a commons-lang StopWatch refuses to start twice.
     */
    private final StopWatch         timer;

    /**
     * One permit: whoever holds it owns the current operation, and only endOperation releases it.
     */
    private final Semaphore         mutex;

    private final ConnectionId      connId;
    private Operation               operation;
    private Intrusiveness           intrusiveness;
    private OperationDepth          operationDepth;
    /**
     * Set from outside through setOperationRunner; cancelOperation can stop a collection only when
     * this is non-null.
     */
    private CollectionRunner        operationRunner;
    /**
     * Stays -1 while no operation runs, as set by resetOperation.
     */
    private int                     numDevices;

    /**
     * Not cleared by resetOperation, so it keeps the last operation's serial; it starts as
     * "unknown".
     */
    private String                  serialNumber;

    /**
     * Result of beginOnDemandOperation and beginScheduledOperation: started now, dropped, or to be
     * run by the caller after the current collection.
     */
    public static enum OnDemandOperationExecutedResult {
        IGNORE,
        EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE,
        SUCCESS
    }

    public DLinkMasterState(final ConnectionId connId) {
        this.connId = connId;

        this.mutex = new Semaphore(1);
        resetOperation();
        timer = new StopWatch();
        this.serialNumber = "unknown";
    }

    /**
     * Returns the state to idle: INACTIVE, no runner, NONE intrusiveness and depth, numDevices -1.
     */
    private void resetOperation() {
        operation = Operation.INACTIVE;
        operationRunner = null;
        intrusiveness = Intrusiveness.NONE;
        operationDepth = OperationDepth.NONE;
        this.numDevices = -1;
    }

    public boolean beginOperation(final String masterSerialNumber, final Operation operation, final Intrusiveness intrusiveness,
            final OperationDepth operationDepth, final int numDevices) {
        synchronized (this) {
            // Non-blocking, so a begin that arrives while another operation holds the permit fails
            // at once instead of waiting.
            if (!mutex.tryAcquire()) {
                logger.info("SKIP {}({}) due to in-progress {} for {} (serial={},numDevices={})", connId, operation, this.operation, intrusiveness,
                        masterSerialNumber, numDevices);
                return false;
            }
            // Written under the monitor that took the permit, so a forcible begin that finds the
            // permit taken also finds this operation.
            initializeNewOperation(masterSerialNumber, operation, intrusiveness, operationDepth, numDevices);
        }

        // Intrusiveness and depth are appended only when the operation name contains "CONFIG":
        // CONFIG_COLLECTION logs e.g. " (ACTIVE,LIMITED)", PERFORMANCE_COLLECTION logs nothing
        // extra, and CONFIGURATION_CHANGE also matches.
        logger.info("BEGIN {}{} for {} (serial={}, numDevices={})", operation,
                operation.getName().indexOf("CONFIG") == -1 ? "" : " (" + intrusiveness + "," + operationDepth + ")", connId, masterSerialNumber,
                numDevices);

        return true;
    }

    public void beginOperationForcibly(final String masterSerialNumber, final Operation operation, final Intrusiveness intrusiveness,
            final OperationDepth operationDepth, final int numDevices) throws InterruptedException, UnableToInterruptCollectionException {
        // A null serial falls back to the last recorded one, or to "unknown" before any operation.
        String serialNumber = masterSerialNumber != null ? masterSerialNumber : this.serialNumber;
        // If the permit is free it is taken here without cancelling anything.
        if (!mutex.tryAcquire()) {
            synchronized (this) {
                logger.info("Attempt to INTERRUPT in-progress {} for {} (serial={}, numDevices={}) to execute {} ({})", this.operation, connId,
                        this.serialNumber, numDevices, intrusiveness, operation);

                // Cancelling succeeds only for an ACTIVE collection that has a runner; a PASSIVE
                // collection, DISCOVERY or CONFIGURATION_CHANGE holding the permit leads to the
                // exception.
                if (!cancelOperation()) {
                    final String message = "Inconsistent state: " + connId + " attempting an operation that overlaps with an on-going " + this.intrusiveness
                            + " " + this.operation + " collection";
                    logger.error(message);
                    throw new UnableToInterruptCollectionException(message);
                } else {
                    // Blocks until the cancelled operation's endOperation releases the permit,
                    // while still holding this monitor. Synchronized begins and setOperationRunner
                    // therefore wait, but the unsynchronized endOperation can still release. An
                    // interrupt surfaces as InterruptedException with no permit taken.
                    mutex.acquire();
                }
            }
        } else {
            logger.info("BEGIN {}{} for {} (serial={}, numDevices={})", operation,
                    operation.getName().indexOf("CONFIG") == -1 ? "" : " (" + intrusiveness + "," + operationDepth + ")", connId, serialNumber, numDevices);
        }

        // Reached on both paths only once the permit is held, and runs outside the monitor.
        initializeNewOperation(serialNumber, operation, intrusiveness, operationDepth, numDevices);
    }

    /**
     * Examines the current operation. If any collection is in progress, the requested operation is to be executed after
     * the current collection completes; otherwise it is started now.
     *
     * @param masterSerialNumber
     * @param operation
     * @param intrusiveness
     * @param operationDepth
     * @param numDevices
     * @return whether the operation was started or has to wait for the current collection
     */
    public OnDemandOperationExecutedResult beginOnDemandOperation(final String masterSerialNumber, final Operation operation,
            final Intrusiveness intrusiveness, final OperationDepth operationDepth, final int numDevices) {

        switch (this.operation) {
        case PERFORMANCE_COLLECTION:
        case ON_DEMAND_PERFORMANCE_COLLECTION:
        case CONFIG_COLLECTION:
        case INITIAL_CONFIG_COLLECTION:
        case ON_DEMAND_CONFIGURATION_COLLECTION:
            return OnDemandOperationExecutedResult.EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE;
        default:
            // Reached for INACTIVE, DISCOVERY or CONFIGURATION_CHANGE; if DISCOVERY or
            // CONFIGURATION_CHANGE still holds the permit, beginOperation fails and the request is
            // reported as deferred, not ignored.
            return beginOperation(masterSerialNumber, operation, intrusiveness, operationDepth,
                    numDevices) ? OnDemandOperationExecutedResult.SUCCESS : OnDemandOperationExecutedResult.EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE;
        }
    }

    /**
     * Examines the current operation. A scheduled performance collection requested during any performance collection is
     * ignored, and a scheduled configuration collection requested during any configuration collection is ignored.
     * Any other operation requested during a collection is to be executed after the current collection completes.
     * Without a collection in progress the operation is started now.
     *
     * @param masterSerialNumber
     * @param operation
     * @param intrusiveness
     * @param operationDepth
     * @param numDevices
     * @return whether the operation was started, ignored or has to wait for the current collection
     */
    public OnDemandOperationExecutedResult beginScheduledOperation(final String masterSerialNumber, final Operation operation,
            final Intrusiveness intrusiveness, final OperationDepth operationDepth, final int numDevices) {

        switch (this.operation) {
        case PERFORMANCE_COLLECTION:
        case ON_DEMAND_PERFORMANCE_COLLECTION:
            // Example: during ON_DEMAND_PERFORMANCE_COLLECTION, a PERFORMANCE_COLLECTION request
            // gives IGNORE, but ON_DEMAND_PERFORMANCE_COLLECTION or CONFIG_COLLECTION gives
            // EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE.
            return operation == Operation.PERFORMANCE_COLLECTION ? OnDemandOperationExecutedResult.IGNORE
                    : OnDemandOperationExecutedResult.EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE;
        case CONFIG_COLLECTION:
        case INITIAL_CONFIG_COLLECTION:
        case ON_DEMAND_CONFIGURATION_COLLECTION:
            // Only CONFIG_COLLECTION is compared, so INITIAL_CONFIG_COLLECTION or
            // ON_DEMAND_CONFIGURATION_COLLECTION requested here is deferred rather than ignored.
            return operation == Operation.CONFIG_COLLECTION ? OnDemandOperationExecutedResult.IGNORE
                    : OnDemandOperationExecutedResult.EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE;
        default:
            return beginOperation(masterSerialNumber, operation, intrusiveness, operationDepth,
                    numDevices) ? OnDemandOperationExecutedResult.SUCCESS : OnDemandOperationExecutedResult.EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE;
        }
    }

    private void initializeNewOperation(final String masterSerialNumber, final Operation operation, final Intrusiveness intrusiveness,
            final OperationDepth operationDepth, final int numDevices) {
        this.serialNumber = masterSerialNumber;
        this.numDevices = numDevices;
        this.operation = operation;
        this.intrusiveness = intrusiveness;
        this.operationDepth = operationDepth;
        // StopWatch throws IllegalStateException if it was not reset since its last start;
        // endOperation's reset before release keeps this from happening.
        timer.start();
    }

    public void endOperation() {
        // Logs before the stop and reset below, since timer.getTime() must be read while the
        // elapsed time is still held.
        logger.info("END {}{}, timeTaken={} for {} (serial={},numDevices={})", operation,
                operation.getName().indexOf("CONFIG") == -1 ? "" : " (" + intrusiveness + "," + operationDepth + ")", timer.getTime(), connId, serialNumber,
                numDevices);

        if (timer.isStarted()) {
            timer.stop();
        }
        timer.reset();
        // Fields and timer are cleared before the permit is released; in the other order, a begin
        // that took the freed permit could have its new operation wiped by this reset.
        resetOperation();
        mutex.release();
    }

    public Operation getOperation() {
        return operation;
    }

    public Intrusiveness getIntrusiveness() {
        return intrusiveness;
    }

    public OperationDepth getOperationDepth() {
        return operationDepth;
    }

    /**
     * Synchronized on the same monitor that cancelOperation holds while it reads the runner.
     */
    public synchronized void setOperationRunner(final CollectionRunner operationRunner) {
        this.operationRunner = operationRunner;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean cancelOperation() {
        synchronized (this) {
            // An operation with NONE or PASSIVE intrusiveness is never cancelled.
            if (intrusiveness == Intrusiveness.ACTIVE) {
                switch (operation) {
                case PERFORMANCE_COLLECTION:
                case ON_DEMAND_PERFORMANCE_COLLECTION:
                case CONFIG_COLLECTION:
                case INITIAL_CONFIG_COLLECTION:
                case ON_DEMAND_CONFIGURATION_COLLECTION:
                    // With no runner the case falls through to default and returns false. True
                    // means only that shutdownNow was requested; the permit stays taken until
                    // endOperation runs.
                    if (operationRunner != null) {
                        operationRunner.shutdownNow();
                        return true;
                    }
                default:
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    public String toString() {
        // Leaves out operationDepth, and labels the connection id as ipAndPort.
        return "DLinkMasterState [ipAndPort=" + this.connId + ", serialNumber=" + this.serialNumber + ", operation=" + operation + ", intrusiveness="
                + intrusiveness + ", numDevices=" + numDevices + "]";
    }
}
