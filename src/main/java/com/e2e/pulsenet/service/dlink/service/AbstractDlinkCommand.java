package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.service.dlink.common.DLinkControlCodeEnum;
import com.e2e.pulsenet.service.dlink.common.DPCControlResponse;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.exception.DPCControlResponseCreationException;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.monitoring.UnableToGetMasterSerialNumberException;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collection;

import org.apache.commons.chain.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for all DLink commands
 * 
 */
public abstract class AbstractDlinkCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(AbstractDlinkCommand.class);

    protected final ConnectionManager connMgr;

    public AbstractDlinkCommand(final ConnectionManager connectionManager) {
        connMgr = connectionManager;
    }

    /**
     * Returns an open connection only when the master reports an expected serial number. Otherwise
     * it returns null, and every authorized device in the context is marked unavailable.
     */
    protected IDLinkConnection establishDLinkConnection(DLinkMasterContext context) {
        ConnectionId connId = ConnectionId.getConnectionId(context);
        IDLinkConnection connection = null;

        // Instructs code to skip data collection from remote units and clean up after itself (by disconnecting DLink
        // collection channel)
        boolean endConnection = false;

        logger.debug("Trying dlink connection to: " + connId + "...");

        try {
            // If the connection cannot be reached, it will be cleaned up
            // If a connection could be reached, it will be kept until all data collection has completed and then it will
            // be cleaned up
            ConnectionStateDetails connStateDetails = getConnectionStateDetails(connId);
            connection = getConnMgr().connectToCluster(connId, connStateDetails);

            // A failure here throws UnableToGetMasterSerialNumberException, which is handled below
            // so no data is collected from an unverified master.
            String masterSerialnumber = getMasterSerialNumber(context, connection);

            // Verify the serial number reported by the master is one expected for this connection. If reported serial
            // number does not match expectations -- we are not going to collect data from the device.
            if (connStateDetails.hasMasterWithSerialNumber(masterSerialnumber)) {
                connStateDetails.setMasterAvailable();
                // Failover or update is submitted only for clusters. A single master is just
                // marked available.
                if (connStateDetails.isCluster()) {
                    Device currentMaster = connStateDetails.getCurrentMaster();
                    // A serial different from the current master means another master is
                    // answering. The active master is switched before submission so the submitted
                    // details name the new one.
                    if (!currentMaster.getDataAsString(CoreDeviceData.SERIAL_NUMBER).equals(masterSerialnumber)) {
                        connStateDetails.setActiveMaster(masterSerialnumber);

                        // Treated as a failover only if the cluster is older than five minutes. A
                        // newer cluster reports a plain update instead.
                        if (isValidFailover(connStateDetails)) {
                            getConnMgr().getDataSubmitter().submitColdClusterFailover(connStateDetails);
                        } else {
                            getConnMgr().getDataSubmitter().submitColdClusterUpdate(connStateDetails);
                        }
                    } else {
                        getConnMgr().getDataSubmitter().submitColdClusterUpdate(connStateDetails);
                    }

                }
            } else {
                logger.warn(
                        "Master: {}:{} (Serial={}) Halting data collection for master and downstream remotes due to unexpected serial number reported by master ({})",
                        new Object[] { context.getHostAddress(), context.getDLinkTCPPort(), context.getSerialNumber(),
                                masterSerialnumber });
                context.setMasterReportingUnexpectedSerialNumber();
                endConnection = true;
            }

            // used as a mechanism for breaking / exiting out of data collection task early if necessary
        } catch (InterruptedException e) {
            logger.debug("Cancelling operation for master at: " + context.getHostAddress() + "/"
                    + context.getDLinkTCPPort() + ". Skipping...", e);
            endConnection = true;
        } catch (UnableToGetMasterSerialNumberException ugmse) {
            // Ensures that we don't collect data from a device if we cannot verify its serial number
            logger.warn(
                    "Master: {}:{} (Serial={}) Halting data collection for master and downstream remotes because of failure to retrieve master serial number for verification (cause={})",
                    new Object[] { context.getHostAddress(), context.getDLinkTCPPort(), context.getSerialNumber(),
                            ugmse.getMessage() });
            context.setErrorRetrievingMasterSerialNumber();
            endConnection = true;
        } catch (Exception e) {
            logger.debug("Error connecting to master at: " + context.getHostAddress() + "/" + context.getDLinkTCPPort()
                    + ". Skipping...", e);
            endConnection = true;
        } finally {
            // The connection is dropped after any failure. Cleanup errors are ignored because the
            // connection is discarded anyway, and setting it to null makes the block below mark
            // devices unavailable and the caller receive null.
            if (endConnection && (connection != null)) {
                try {
                    endConnection(context, connection);
                } catch (Exception e) {
                    // ignore exception
                }
                connection = null;
            }

            // Also covers connectToCluster throwing before a connection was ever assigned.
            if (connection == null) {
                setAllUnavailable(context);
            }
        }
        return connection;
    }

    protected ConnectionStateDetails getConnectionStateDetails(final ConnectionId connId) {
        return DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(connId);
    }

    protected String getMasterSerialNumber(DLinkMasterContext context, IDLinkConnection connection)
            throws UnableToGetMasterSerialNumberException {
        return DLinkUtils.getMasterSerialNumber(connection,
                context.getDlinkDeviceConfiguration().getActiveCollectionRetryCount());
    }

    private boolean isValidFailover(ConnectionStateDetails connStateDetails) {
        // Example: cluster created at 10:00, now 10:06 is a failover, now 10:04 is an update.
        // isBefore is strict, so exactly five minutes is still an update.
        LocalDateTime failoverTime = LocalDateTime.now().minusMinutes(5);
        return connStateDetails.getClusterCreateTime().isBefore(failoverTime);
    }

    protected void endConnection(final DLinkMasterContext context, final IDLinkConnection connection) throws IOException,
            DPCControlResponseCreationException {
        ConnectionManager connMgr = getConnMgr();

        // Disconnect runs first. If it throws IOException, no control message is attempted.
        endConnectionDoDisconnect(context, connMgr);

        // attempt control message send for the sake of being clean (about to disconnect anyway)
        DPCControlResponse ctrlRsp = new DPCControlResponse(DLinkControlCodeEnum.RESUME_CONTINUOUS,
                connection.getConnectionId());
        endConnectionDoSendContinuousTrendingCtrlMsg(context, connection, ctrlRsp, connMgr);
    }

    private void endConnectionDoDisconnect(final DLinkMasterContext context, ConnectionManager connMgr)
            throws IOException {
        connMgr.disconnect(context);
    }

    private void endConnectionDoSendContinuousTrendingCtrlMsg(final DLinkMasterContext context,
            final IDLinkConnection connection, final DPCControlResponse ctrlRsp, ConnectionManager connMgr) {
        // only send the control message while the persistent connection is still open
        if (connMgr.isPersistentConnectionOpen(context)) {
            connection.sendContinuousTrendingCtrlMsg(ctrlRsp);
        }
    }

    private void setAllUnavailable(DLinkMasterContext context) {
        markDevicesAsUnavailable(context.getAuthorizedDevices(), context);
    }

    /**
     * @param context
     *            is the current DLinkMasterContext
     */
    protected void markDevicesAsUnavailable(Collection<Device> devicesNotCollected, DLinkMasterContext context) {
        // Devices without a serial number are skipped. The others are recorded as unavailable with
        // a response time of 0.
        for (Device authDev : devicesNotCollected) {
            String deviceSerialNumber = authDev.getDataAsString(CoreDeviceData.SERIAL_NUMBER);
            if (deviceSerialNumber != null) {
                context.addAvailability(deviceSerialNumber, false);
                context.addResponseTime(deviceSerialNumber, 0L);
            } else {
                logger.debug("BAD serial number in authorized device. Skipping...");
            }
        }
    }

    /**
     * @param authDev
     *            is the authorized device
     * @return the unitId of the authorized device
     */
    protected int getUnitId(Device authDev) {
        // -1 signals a missing or non-numeric unit id, since parseInt of null also throws
        // NumberFormatException. Callers must check for it.
        int unitId = -1;
        try {
            unitId = Integer.parseInt(authDev.getDataAsString(CoreDeviceData.UNIT_ID));
        } catch (NumberFormatException e) {
            logger.debug("Invalid unit number for authorized device. : "
                    + authDev.getDataAsString(CoreDeviceData.UNIT_ID), e);
        }
        return unitId;
    }

    /**
     * Attempts to wake an idle device over DLink
     * 
     * @param connection
     *            the master that must be contacted for wake-up purposes
     * @param context
     *            the overall monitored network context
     * @param unit
     *            number representing the unit that must be wakened over DLink
     * @return <code>true</code> if remote unit could be wakened
     * @throws IOException
     *             if an IO error occurred
     */
    protected boolean attemptDeviceWakeup(final IDLinkConnection connection, DLinkMasterContext context, int unit)
            throws IOException {
        return connection.sendWakeupSequence(unit, true, context.getDlinkDeviceConfiguration()
                .getSleepyCollectionWakeupIterations(), context.getDlinkDeviceConfiguration()
                .getSleepyCollectionWakeupInterval(), context.getDlinkDeviceConfiguration()
                .getSleepyCollectionSleepInhibit());
    }

    protected boolean sendCancelWakeup(final IDLinkConnection connection, DLinkMasterContext context, int unit)
            throws IOException {
        // A refused cancellation is only logged. The caller decides what to do with the result.
        boolean wakeupCancellationSucceeded = connection.sendCancelWakeup(unit, true);

        if (!wakeupCancellationSucceeded) {
            logger.warn(
                    "Unit: {} - device failed to acknowledge cancel wakeup command (after completed data collection) "
                            + "(Wakeup gap: {}, Wakeup iterations: {}, Sleep inhibit period {})",
                    new Object[] { unit,
                            context.getDlinkDeviceConfiguration().getSleepyCollectionWakeupInterval(),
                            context.getDlinkDeviceConfiguration().getSleepyCollectionWakeupIterations(),
                            context.getDlinkDeviceConfiguration().getSleepyCollectionSleepInhibit() });
        }
        return wakeupCancellationSucceeded;
    }

    protected ConnectionManager getConnMgr() {
        return connMgr;
    }

}
