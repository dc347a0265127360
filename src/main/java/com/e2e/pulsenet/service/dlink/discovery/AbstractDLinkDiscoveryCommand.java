/*
 * Runs the shared first stage of a DLink discovery against one master, then hands off to a
 * subclass for the real discovery. execute marks the master as busy with a discovery operation,
 * then executeDiscovery connects and reads a few identity registers from the master unit. It
 * records any problems on the context and calls the subclass's discover method only if no problem
 * was found. Each register read goes through getRegisterValueCountTimeoutsAndHandleErrors, which
 * turns timeouts and I/O failures into null responses and bumps two shared MutableInt counters.
 * executeDiscovery returns true on every path, which in Commons Chain ends the chain.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryProblem;
import com.e2e.pulsenet.common.model.types.AlarmSense;
import com.e2e.pulsenet.common.model.types.SdDtype;
import com.e2e.pulsenet.common.model.types.SdRadioMode;
import com.e2e.pulsenet.service.dlink.common.DLinkControlCodeEnum;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.DPCControlResponse;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.common.ResponseTime;
import com.e2e.pulsenet.service.dlink.datasource.DLinkMasterStateRegistry;
import com.e2e.pulsenet.service.dlink.exception.DPCControlResponseCreationException;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext.FirmwareRev;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.state.DLinkMasterState;
import com.e2e.pulsenet.service.dlink.state.Intrusiveness;
import com.e2e.pulsenet.service.dlink.state.Operation;
import com.e2e.pulsenet.service.dlink.state.OperationDepth;
import com.e2e.pulsenet.service.dlink.util.ResponseTopologyMapper;
import com.e2e.stingray.core.data.model.device.Device;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the actual discovery and its intrusiveness level; this class does the
 * connection handling, master probing and problem checks around it.
 */
public abstract class AbstractDLinkDiscoveryCommand implements Command {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDLinkDiscoveryCommand.class);

    /**
     * Shared connection manager, protected so subclasses can reach it; here it opens the
     * connection, reports whether it is persistent, and disconnects it.
     */
    protected final ConnectionManager connMgr;

    /**
     * Matches dash-separated revisions with optional whitespace and an optional dash-led suffix,
     * e.g. "4-1-5" or " 4 - 1 - 5-x"; only the first three groups are used.
     */
    private static final Pattern DASHES_PATTERN = Pattern.compile("\\s*(\\d+)\\s*-\\s*(\\d+)\\s*-\\s*(\\d+)\\s*(-.*)?");
    /**
     * Same shape as the dash pattern but dot-separated, e.g. "4.1.5".
     */
    private static final Pattern DOTS_PATTERN = Pattern.compile("\\s*(\\d+)\\s*\\.\\s*(\\d+)\\s*\\.\\s*(\\d+)\\s*(-.*)?");
    /**
     * Three single digits with optional whitespace between them, e.g. "415" gives 4, 1 and 5;
     * multi-digit parts are not accepted here.
     */
    private static final Pattern NUMS_PATTERN = Pattern.compile("\\s*(\\d)\\s*(\\d)\\s*(\\d)\\s*(-.*)?");
    /**
     * parseFirmwareRev tries these patterns in this order and takes the first full match.
     */
    private static final Pattern[] FIRMWARE_REV_PATTERNS = { DASHES_PATTERN, DOTS_PATTERN, NUMS_PATTERN };

    // The last firmware rev that does not support passive node discovery in packet+mac mode.
    // Any firmware rev higher than this number supports node discovery.
    private static final FirmwareRev LAST_PASSIVE_UNSUPPORTED = new FirmwareRev("4", "1", "5");
    /**
     * Looked up once per instance through the service locator when the object is created.
     */
    private DLinkMasterStateRegistry masterStateRegistry = DlinkServiceLocator.getMasterStateRegistry();

    /**
     * Perform the actual discovery
     * @param context
     * @param connection
     */
    protected abstract void discover(DLinkMasterContext context, IDLinkConnection connection);

    protected AbstractDLinkDiscoveryCommand(
            Class<? extends AbstractDLinkDiscoveryCommand> clazz,
            ConnectionManager connMgr) {

        this.connMgr = connMgr;
    }

    /**
     * The context must be a DLinkMasterContext, or the cast throws; the discovery operation is
     * begun on the master's state before any connection is opened.
     */
    @Override
    public boolean execute(Context c) throws Exception {
        DLinkMasterContext masterContext = (DLinkMasterContext) c;
        DLinkMasterState masterState = masterStateRegistry.getMasterState( ConnectionId.getConnectionId( masterContext ) );
        masterState.beginOperationForcibly( null, Operation.DISCOVERY, getDiscoveryIntrusiveness(), OperationDepth.NONE, -1 );

        return executeDiscovery(masterContext);
    }

    /**
     * Used both for the operation begun in execute and as the label in the completion log.
     */
    protected abstract Intrusiveness getDiscoveryIntrusiveness();

    /**
     * The request is counted before the call, so timed-out requests are included in the total; a
     * TimeoutException becomes a null result, while an IOException still propagates.
     */
    private DLinkResponseMsg getRegisterValueCountTimeouts( IDLinkConnection connection, MutableInt timeouts, MutableInt requests, int unitAddr, int register, boolean active, ResponseTime rTime ) throws IOException {
        try {
            requests.increment();
            return connection.getRegisterValueWithTimeout( unitAddr, register, active, rTime );
        } catch ( TimeoutException t ) {
            logger.debug( "Timeout occurred: " + t.getMessage() );
            timeouts.increment();
            return null;
        }
    }

    private boolean executeDiscovery( DLinkMasterContext context ) {
        StopWatch watch = new StopWatch();
        watch.start();
        logger.debug( "Starting DLink Discovery" );
        // Cleared first so every early return below leaves the master marked unreachable; it is
        // set to true only once a serial number has been read.
        context.setIsReachableByDLink( false );
        // A cancelled or interrupted run counts all of the context's hosts as skipped and never
        // connects.
        if (context.isCancelled() || Thread.currentThread().isInterrupted()) {
            context.getPipeline().getResults().getDLinkStats().incHostsSkipped( context.getNumHosts() );
            logger.debug("skipping this device (cancelled or interrupted)" );
            return true;
        }

        IDLinkConnection connection;
        ConnectionId connId = ConnectionId.getConnectionId( context );

        try {
            // The connection type is set on the shared manager before connect, so the connect call
            // uses this context's type.
            connMgr.setConnectionType( context.getDlinkConnectionType() );
            connection = connMgr.connect( connId );
        } catch ( IOException e ) {
            logger.error( "Unexpected " + e.getClass().getName() + " connecting to: " + context.getHostAddress() + "/" + context.getDLinkTCPPort(), e );
            cleanupAfterException(context);
            return true;
        } catch ( InterruptedException e ) {
            logger.debug( "Cancelling discovery from master at: " + context.getHostAddress() + "/" + context.getDLinkTCPPort() + ". Skipping...", e );
            cleanupAfterException(context);
            return true;
        } catch ( Exception e ) {
            logger.error( "Unexpected Exception connecting to: " + context.getHostAddress() + "/" + context.getDLinkTCPPort(), e );
            cleanupAfterException(context);
            return true;
        }

        Responses responses = new Responses();

        try {
            MutableInt timeouts = new MutableInt( 0 );
            MutableInt requests = new MutableInt( 0 );

            // Starting address for the serial number request; it is replaced by the unit address
            // reported in that reply when the reply carries a valid regular address.
            int masterUnitAddr = 65279;

            // get important basic master info and log dropped registers
            try {
                // Sending continuous request only if the connection is a persistent connection
                if (connMgr.isPersistentConnectionOpen(connId)) {
                  // On a persistent connection, continuous trending is suspended before probing;
                  // the finally block sends the matching RESUME after disconnecting.
                  try {
                      DPCControlResponse ctrlRsp = new DPCControlResponse(DLinkControlCodeEnum.SUSPEND_CONTINUOUS, connection.getConnectionId());
                      connection.sendContinuousTrendingCtrlMsg(ctrlRsp);
                  } catch (DPCControlResponseCreationException e) {
                      // Ignore this exception if the given master has not been authorized
                      if (DlinkServiceLocator.getDlinkDeviceService().findDeviceBySerial(context.getSerialNumber()) != null) {
                          // Rethrowing reaches the catch below, which leaves serialNumber null, so
                          // the master is then skipped.
                          throw  e;
                      }
                      logger.debug("Failed to create control response due to master with serial number=" + context.getSerialNumber() + " has not been authorized - Ignore this exception", e);
                  }
                }
                // Overriding the timeout interval of messages for Device Discovery.
                connection.setDirectedRequestTimeout(context.getDlinkServiceConfiguration().getActiveDiscoveryTimeout().intValue());
                // Overriding the minimum interval between messages for Device Discovery.
                connection.setMinDirectedRequestGap(context.getDlinkServiceConfiguration().getActiveDiscoveryInterval().intValue());


                // get the serial number
                responses.serialNumber = getRegisterValueCountTimeoutsAndHandleErrors(connection, timeouts, requests, masterUnitAddr, DLinkConstants.REGISTER_SERIAL_NUMBER, true, null);
                // Every later read targets the address the master reported, not the starting
                // address.
                if (responses.serialNumber != null  &&  DLinkUtils.isValidRegularUnitAddress(responses.serialNumber.getUnitAddr()) )
                    masterUnitAddr = responses.serialNumber.getUnitAddr();

                // get the sd-type (d type)
                responses.dType = getRegisterValueCountTimeoutsAndHandleErrors(connection, timeouts, requests, masterUnitAddr, 120, true, null);

                // Raw revision string, parsed later by parseFirmwareRev.
                responses.firmwareRev = getRegisterValueCountTimeoutsAndHandleErrors(connection, timeouts, requests, masterUnitAddr, 103, true, null);

                // get the wireless mode
                responses.sdRadioMode = getRegisterValueCountTimeoutsAndHandleErrors(connection, timeouts, requests, masterUnitAddr, 2481, true, null);

                // get the radio type if the wireless mode could not be read
                if ( ! DLinkUtils.isSuccessMsg( responses.sdRadioMode ) )
                    responses.radioType = getRegisterValueCountTimeoutsAndHandleErrors(connection, timeouts, requests, masterUnitAddr, 102, true, null);

                // The counts cover only the reads made so far; the reads made later still bump the
                // counters but are not logged again.
                if (timeouts.intValue() > 0) {
                    logger.info(
                            "There were {} timeouts for {} requests while talking to {}:{}", //$NON-NLS-1$
                            new Object[]{timeouts.intValue(), requests.intValue(), context.getHostAddress(), context.getDLinkTCPPort()});
                }
            } catch ( Exception e ) {
                // Any failure while probing is absorbed here rather than aborting the run.
                logger.debug( "ignoring exception getting basic master info", e );
                // Clearing the serial number makes any exception in the block above lead to the
                // skip below, even if the serial number had already been read.
                responses.serialNumber = null;
            }

            // if we were cancelled or got no serial number, bail out
            if (context.isCancelled() || Thread.currentThread().isInterrupted() || !DLinkUtils.isSuccessMsg( responses.serialNumber )) {
                // Unlike the connect failures, this path skips the host without calling
                // cleanupAfterException, but it counts the hosts the same way.
                context.getPipeline().getResults().getDLinkStats().incHostsSkipped( context.getNumHosts() );
                logger.warn("skipping this device (cancelled, interrupted or bad serial number)");
                return true;
            }

            // Checked only when the d type was read. A value other than ROOT adds a problem;
            // probing continues, but the check near the end then skips the real discovery.
            if( DLinkUtils.isSuccessMsg( responses.dType ) && ! responses.dType.getStringValue().equals( SdDtype.ROOT.getValue() ) ) {
                logger.info( "Found master with misconfigured diagnostic type: {}", responses.dType.getIntValue() );
                context.addDiscoveryProblem( DlinkDiscoveryProblem.DTYPENOTROOT );
            }

            // Null when the register was not read or holds an out-of-range value.
            SdRadioMode sdRadioMode = getSDRadioMode( responses.sdRadioMode );

            FirmwareRev rev = parseFirmwareRev( responses.firmwareRev );

            DLinkResponseMsg firmwareVersion = getRegisterValueCountTimeoutsAndHandleErrors(
                    connection, timeouts, requests, masterUnitAddr, 2304, true, null);
            // An exact match of register 2304 against this fixed version string exempts the master
            // from the passive-discovery check below.
            boolean isSDMS = firmwareVersion != null && "06-6793A01".equals(firmwareVersion.getStringValue());

            // All conditions must hold. For example, a passive run on a master in PACKETWITHMAC
            // mode reporting "4.1.5" gets the problem, while an unparsed revision (null) never
            // does.
            if( context.isPassiveDiscovery() && ! isSDMS && SdRadioMode.PACKETWITHMAC == sdRadioMode && rev != null && ! revSupportsNodeDiscovery(rev) ) {
                logger.info( "Found SD master in Packet w/ MAC mode and firmware rev: {} <= 4.1.5", rev.major + "." + rev.minor + "." + rev.micro );
                context.addDiscoveryProblem( DlinkDiscoveryProblem.PASSIVEDISCOVERYUNSUPPORTED );
            }

            // Built from the radio type register, which was read only when the radio mode read
            // failed, and from the radio mode reply.
            DLinkRadioType radioType = DLinkRadioType.get(responses.radioType, responses.sdRadioMode);

            if (radioType == null) {
                context.addDiscoveryProblem( DlinkDiscoveryProblem.MASTERWITHOUTRADIOTYPE );
            } else {
                context.setRadioType(radioType);

                // Alarm sense is read only when the radio type is known.
                context.setAlarmSense( ResponseTopologyMapper.parseAlarmSense( getRegisterValueCountTimeoutsAndHandleErrors(connection, timeouts, requests, masterUnitAddr, DLinkConstants.REGISTER_ASENSE_SETTING, true, null) ) );

                // The dual radio configuration is read only for SD radios whose alarm sense is LO;
                // otherwise it is left unset on the context.
                if ( DLinkRadioType.SD == radioType  &&  AlarmSense.LO == context.getAlarmSense() )
                    context.setDualRadioConfig( ResponseTopologyMapper.parseDualRadioConfig( getRegisterValueCountTimeoutsAndHandleErrors(connection, timeouts, requests, masterUnitAddr, DLinkConstants.REGISTER_SDX_DUAL_RADIO_CFG, true, null) ) );
            }

            // ----- past this point, we were able to get enough info to consider master "reachable" by DLink -----
            context.setIsReachableByDLink(true);

            // serialNumber is non-null here because the success check above returns early
            // otherwise.
            String serialNumber = responses.serialNumber.getStringValue();
            context.setSerialNumber(serialNumber);

            // Taken from the serial reply itself, which may differ from masterUnitAddr if that
            // reply's address was not a valid regular one.
            String unitAddr = Integer.toString(responses.serialNumber.getUnitAddr());
            logger.debug("got master serial number : " + serialNumber + ", unit addr: " + unitAddr);
            context.setUnitAddr(unitAddr);

            context.setSdRadioMode(sdRadioMode);
            context.setFirmwareRev( rev );

            // Compares the master against each authorized device, using the serial number, host
            // address and port read in this run.
            addConsistencyRelatedDiscoveryIssues(context,
                    new MasterAuthorizedAsRemoteFilter(serialNumber), new MasterWithDifferentIpAddressFilter(
                            context.getHostAddress(), context.getDLinkTCPPort(), serialNumber));

            // Any problem, including those added earlier for d type, passive support or radio
            // type, skips the subclass discovery; the master stays marked reachable.
            if( !context.getDiscoveryProblems().isEmpty() ) {
                logger.debug( "Found discovery problem(s). Skipping the real discovery." );
                return true;
            }

            logger.debug( "starting the real discovery..." );
            // The subclass receives the connection while it is still open; the finally block
            // disconnects it after discover returns or throws.
            discover(context, connection);

            watch.stop();
            // Read after discover so it reflects what this run added to the pipeline results.
            int eligibleDeviceCount = context.getPipeline().getResults().getEligibleDeviceCount();
            logger.info( "DISCOVERY complete ({}), timeTaken={} for {}:{} (serialNumber={}) number of eligible devices={}",
                    getDiscoveryIntrusiveness().name(), watch.getTime(), context.getHostAddress(), context.getDLinkTCPPort(), serialNumber, eligibleDeviceCount);

            return true;
        } catch ( Throwable t ) {
            logger.error( "Error in discovery for " + context.getHostAddress() + "/" + context.getDLinkTCPPort(), t );
            return true;
        } finally {
            // disconnect
            try {
                // The connection is disconnected first; if the manager still reports a persistent
                // connection open, continuous trending is resumed to pair with the earlier
                // suspend.
                connMgr.disconnect(connId, true);
                if (connMgr.isPersistentConnectionOpen(connId)) {
                    DPCControlResponse ctrlRsp = new DPCControlResponse(DLinkControlCodeEnum.RESUME_CONTINUOUS, connection.getConnectionId());
                    connection.sendContinuousTrendingCtrlMsg(ctrlRsp);
                }
            } catch ( Exception e ) {
                logger.debug( "ignoring exception disconnecting dlink connection", e );
            }
        }
    }

    /**
     * The caller gets null for a timeout or an I/O failure alike, with only I/O failures logged at
     * info; other runtime exceptions still propagate.
     */
    private DLinkResponseMsg getRegisterValueCountTimeoutsAndHandleErrors(IDLinkConnection connection, MutableInt timeouts, MutableInt requests,
            int unitAddr, int register, boolean active, ResponseTime rTime) {
        try {
            return getRegisterValueCountTimeouts( connection, timeouts, requests, unitAddr, register, active, rTime );
        } catch (IOException ioe){
            logger.info("Unable to collect register {} for device with unit ID {}", register, unitAddr);
        }
        return null;
    }

    /**
     * Find all known discovery issues that could be raised from comparing a device to a given list of
     * {@link DLinkDiscoveryProblemPredicate}s. The method checks each authorized device of the context
     * against every given predicate and adds the matching {@link DlinkDiscoveryProblem}s.
     */
    private void addConsistencyRelatedDiscoveryIssues(DLinkMasterContext context, DLinkDiscoveryProblemPredicate... problemsToSearchFor) {
        // Each device is checked against every predicate, so one problem can be added once per
        // matching device; an empty device list adds nothing.
        for (Device device : context.getAuthorizedDevices()) {
            for (DLinkDiscoveryProblemPredicate problemPredicate : problemsToSearchFor) {
                if (problemPredicate.apply(device)) {
                    context.addDiscoveryProblem(problemPredicate.getDiscoveryProblem());
                }
            }
        }
    }

    /**
     * Used only for connect failures: counts all of the context's hosts as skipped.
     */
    private void cleanupAfterException( DLinkMasterContext context ) {
        context.getPipeline().getResults().getDLinkStats().incHostsSkipped( context.getNumHosts() );
        logger.debug( "skipping this device (cleanup after exception)" );
    }

    /**
     * The register value is used as an enum ordinal; for example, 2 maps to values()[2], while a
     * negative value or one past the last constant gives null.
     */
    private SdRadioMode getSDRadioMode( DLinkResponseMsg response ) {
        if( !DLinkUtils.isSuccessMsg( response ) ) {
            return null;
        }

        int m = response.getIntValue();

        if (m < 0 || m >= SdRadioMode.values().length) return null;

        return SdRadioMode.values()[m];
    }

    /**
     * Null when the register was not read or no pattern matches the whole string.
     */
    private FirmwareRev parseFirmwareRev( DLinkResponseMsg response ) {
        if( !DLinkUtils.isSuccessMsg( response ) ) {
            return null;
        }

        String revString = response.getStringValue();

        for( Pattern revPattern : FIRMWARE_REV_PATTERNS ) {
            Matcher matcher = revPattern.matcher( revString );
            FirmwareRev rev = parseFirmwareRev( matcher );

            if( rev != null ) {
                return rev;
            }
        }

        return null;
    }

    /**
     * matches() requires the entire string to fit; for example, " 4 . 2 . 0-x" yields 4, 2 and 0,
     * and the suffix is dropped.
     */
    private FirmwareRev parseFirmwareRev( Matcher matcher ) {
        if( matcher.matches() ) {
            logger.debug( "Firmware detected " + matcher.toString() );
            return new FirmwareRev( matcher.group( 1 ), matcher.group( 2 ), matcher.group( 3 ) );
        }
        return null;
    }

    /**
     * Strictly greater than 4.1.5 according to FirmwareRev.compareTo, so a revision equal to 4.1.5
     * returns false.
     */
    boolean revSupportsNodeDiscovery( FirmwareRev rev ) {
        return rev.compareTo( LAST_PASSIVE_UNSUPPORTED ) > 0;
    }

    /**
     * Raw register replies for one discovery run; a null field means the register was not read or
     * the read failed.
     */
    private static class Responses {
        public DLinkResponseMsg serialNumber, sdRadioMode, radioType, dType, firmwareRev, alarmSense, dualRadioConfig;
    }
}
