package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.common.model.dlink.DlinkConnectionType;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.pulsenet.service.dlink.exception.DPCControlResponseCreationException;
import com.e2e.pulsenet.service.dlink.message.DLinkCharMatcher;
import com.e2e.pulsenet.service.dlink.message.DLinkMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatException;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatter;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgInfo;
import com.e2e.pulsenet.service.dlink.message.DLinkPutMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.message.DLinkVariable;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.stingray.common.util.AddressMapper;
import com.e2e.stingray.common.util.StringUtil;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractFuture;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DLinkPersistentConnection represents a persistent connection to a remote DLink device.
 * This class handles sending and receiving of DLink messages through an instance
 * of {@link TCPConnection}.
 */
public class DLinkPersistentConnection implements IDLinkConnection, Runnable {
	private static final Logger logger = LoggerFactory.getLogger(DLinkPersistentConnection.class);
	private static final int DLINK_RESEND_RESET_LIMIT = 30 * 1000;
	// Error codes, a positive return value represents the number of connection attempts it took
	public static final int ERROR_SLEEP_INTERRUPTED = -3;
	public static final int ERROR_UNKNOWN_HOST = -2;
	public static final int ERROR_RECONNECTION_FAILED = -1;

	private static final Set<String> IGNORABLE_ERRORS = Sets.newHashSet("socket closed", "Socket closed");
	private static final int RECONNECT_DELAY = 1000;
	private static final int SLEEP_INHIBIT_REGISTER = 0x70;
	private static final int SO_TIMEOUT = 2000; // milliseconds, max wait time for data from readline
	private static final int SO_LINGER = 1; // seconds, max wait time for graceful close. 0 == abortive close

	private static final int DIAGNOSTIC_REGISTER = 77;
	private static final int FAULT_STATE_REGISTER = 92;
	private static final int NODE_DISCOVERY_REGISTER = 113;
	private static final int PASSIVE_TRENDING_COPY_REGISTER = 126;
	private static final int RADIO_TEXT_REGISTER = 352;
	private static final int RADIO_TEXT_LINE_SIZE = 16;
	private static final int DISCOVERABLE_RTU_COLLECTOR_UNIT_ID = 65024;
	private static final int GLOBAL_UNIT_ID = 65279;
	private static final int DASH_FIELD_ID = -1;

	private ConnectionId currConnId;
	private ConnectionId lastSuccessfulConnId;
	private final Dispatcher dispatcher = new Dispatcher();
	private final Cache<String, Boolean> dlinkMessageRequestSendCache;
	/**
	 * Both queues hold at most 1024 responses. A full queue makes offer fail rather than block the
	 * reader thread.
	 */
	private final BlockingQueue<DPCDeviceResponse> readerQueue = new ArrayBlockingQueue<DPCDeviceResponse>(1024);
	private final BlockingQueue<DPCDeviceResponse> demandTrendingQueue = new ArrayBlockingQueue<DPCDeviceResponse>(1024);
	/**
	 * Null until a consumer is set. Until then, continuous-trending responses and control messages
	 * are discarded.
	 */
	private volatile BlockingQueue<DPCResponse> continuousTrendingQueue = null;

	private volatile ConnectionStateEnum connectionState = ConnectionStateEnum.DISCONNECTED;

	private enum ConnectionStateEnum {
	    CONNECTED,
	    DISCONNECTED
	}

	private final AtomicBoolean isReading = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);

	private long writeStartTime = 0;
	private volatile int maxConnectRetries;
	private volatile long directedRequestTimeout;
	private volatile long minDirectedRequestGap;
	private volatile long maxTrendingRequestGap;
	private volatile long discoveryPassiveRepeatTrendingInterval = 0L;
	private volatile long collectionPassiveRepeatTrendingInterval = 0L;
	private volatile long passivePollTimeout = 0;
	private long lastCloseSentTime = 0;
	private Thread reader;
	private TrendMessageRepeater sender;
	private boolean diagnosticConsoleResetSent = false;
	private DlinkConnectionType connectionType;
	private TCPConnection tcpConnection;

	private final DataSubmitter dataSubmitter;
	private final ReentrantLock lock = new ReentrantLock(true);

	private SpyStream spyStream = new SpyStream();


	/**
	 * Specifies needed parameters to create a DLinkConnection.
	 * @param maxConnectRetries max number times to attempt connection to device
	 * @param directedTimeoutMillis general timeout for an operation in milliseconds
	 * @param minDirectedRequestGapMillis time to wait between sending directed requests
	 * @param maxTrendingRequestGapMillis max time to wait between getting trending responses
	 */
	public DLinkPersistentConnection(int maxConnectRetries, long directedTimeoutMillis,
			long minDirectedRequestGapMillis, long maxTrendingRequestGapMillis, DlinkConnectionType connectionType, DataSubmitter dataSubmitter) {
		this.maxConnectRetries = maxConnectRetries;
		this.directedRequestTimeout = directedTimeoutMillis;
		this.minDirectedRequestGap = minDirectedRequestGapMillis;
		this.maxTrendingRequestGap = maxTrendingRequestGapMillis;
		this.connectionType = connectionType;
		this.dataSubmitter = dataSubmitter;
		// Sent requests are kept for twice the sum of the directed timeout and the trending gap.
		// For example, 5000 ms and 10000 ms keep entries for 30000 ms. After that, duplicate
		// detection in the dispatcher no longer sees them.
		this.dlinkMessageRequestSendCache = CacheBuilder.newBuilder()
		        .expireAfterWrite(2L*(directedTimeoutMillis + maxTrendingRequestGapMillis), TimeUnit.MILLISECONDS)
		        .build();
		logger.debug("DLinkPersistentConnection: creating new connection using {}", connectionType.toString());
	}

	public synchronized boolean connect(ConnectionId connId) throws SocketException, IOException {
		logger.debug("BEGIN Attempting to connect to {}", connId);

		// add wait time before trying to handle other devices in cluster for failover connections
		try {
			Thread.sleep(RECONNECT_DELAY);
		} catch (InterruptedException e) {
			// The interrupt status is restored, so doConnect ends the attempt.
			logger.debug("Interrupted while sleeping before reconnection attempt", e);
			Thread.currentThread().interrupt();
		}

		if (connId == null) {
			logger.debug("No connection id or a device in the cluster is already connected");
			return false;
		}

		// If the device is part of a cluster, make sure we're connecting to the current master
		ConnectionStateDetails connStateDetails = DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(connId);
		// This local shadows the field. In a cluster it resolves to the current master, and
		// doConnect stores that as the field.
		ConnectionId currConnId = (connStateDetails != null) ? ConnectionId.getConnectionId(connStateDetails.getCurrentMaster()) : connId;

		int connectionAttempts = doConnect(currConnId);
		boolean success = connectionAttempts > 0;

		if(success){
			lastSuccessfulConnId = currConnId;
			logger.info("successfully connected to {} after {} attempt(s)", currConnId, connectionAttempts);
			if (connStateDetails != null) {
				connStateDetails.setClusterUpdateEventNeeded(true);
			}
		} else {
			logger.info("failed connection to {} with error code: {}", currConnId, connectionAttempts);
		}

		return success;
	}

	public InetSocketAddress getSocketAddress(ConnectionId connId) throws UnknownHostException {
		return AddressMapper.getInstance().getSocketAddress(InetAddress.getByName(connId.getIpAddress()), connId.getPort());
	}

	private int doConnect(ConnectionId connId) throws SocketException, IOException {

		currConnId = connId;
		final InetSocketAddress hostSocketAddr;

		try {
			hostSocketAddr = getSocketAddress(connId);
		} catch (Exception e) {
			logger.error("Unable to establish DLinkConnection to " + connId, e);
			return ERROR_UNKNOWN_HOST;
		}

		logger.debug("BEGIN - DLink Connection to {}, {}", connId, hostSocketAddr);
		// Brief pause before connecting; an interrupt cancels the connection attempt
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			logger.debug("wait interrupted", e);
			return ERROR_SLEEP_INTERRUPTED;
		}

		// Launch spy stream if requested
		spyStream.startSpySession(hostSocketAddr);
		boolean success = false;
		int numConnectionAttempts = 0;
		// Connection retries
		while (!success && numConnectionAttempts <= maxConnectRetries) {
			numConnectionAttempts++;
			// Check for cancellation
			if (Thread.currentThread().isInterrupted() ) {
				logger.warn("interrupted before connecting, won't go to connect it!");
				return ERROR_SLEEP_INTERRUPTED;
			}
			try {
				// on the final connection attempt, don't ignore exceptions
				if (connectWithOptionalRetry(hostSocketAddr, numConnectionAttempts <= maxConnectRetries, SO_TIMEOUT, SO_LINGER)) {
					setConnectedState();

					// Fails while the previous reader is still running. The disconnect and sleep
					// give it time to notice and exit before the next attempt.
					if (startNewReaderThread()) {
						success = true;

					} else { // startNewReaderThread failed, disconnect and sleep before trying again
	                    disconnect();
	                    try {
	                        Thread.sleep(RECONNECT_DELAY);
	                    } catch (InterruptedException e1) {
	                        logger.debug("interrupted while connecting. Ignoring...", e1);
	                        Thread.currentThread().interrupt();
	                    }
	                }
				}

			} catch (InterruptedException ex) {
				// Restore the interrupt status and stop trying
				logger.debug("wait interrupted", ex);
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (!success) {
			logger.warn("DLink Connection to {} failed", connId);
            setDisconnectedState();
			return ERROR_RECONNECTION_FAILED;
		}

		// Brief pause after a successful connection
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			logger.warn("interrupted while connecting. Ignoring...", e1);
			Thread.currentThread().interrupt();
		}

		logger.debug("END - DLink Connection to {} succeeded", connId);
		return numConnectionAttempts;
	}

	public boolean connectWithOptionalRetry(InetSocketAddress hostSocketAddr, boolean retry) throws IOException, InterruptedException {
	    return connectWithOptionalRetry(hostSocketAddr, retry, SO_TIMEOUT, SO_LINGER);
	}

	public boolean connectWithOptionalRetry(InetSocketAddress hostSocketAddr, boolean retry, int soTimeout, int soLinger) throws IOException, InterruptedException {
	    // A closed instance cannot open a new transport. close() sets this flag only after
	    // disconnecting.
	    if (closed.get()) {
	        throw new IOException("The DLink persistent connection is already closed. Can't establish a new connection from an already-closed DLink persistent connection");
	    }
	    boolean success = false;
	    try {
	        InetAddress hostAddress = hostSocketAddr.getAddress();
	        int hostPort = hostSocketAddr.getPort();
	        logger.debug("Opening a ({}) DLink Connection to {}:{} with socket timeout {}ms", new Object[] {connectionType, hostAddress, hostPort, soTimeout});
	        if (connectionType == DlinkConnectionType.TELNET) {
	            tcpConnection = new TelnetConnection(new TelnetClient());
	        } else if (connectionType == DlinkConnectionType.TLS) {
	            // Relies on currConnId, which doConnect assigns before any attempt.
	            tcpConnection = new TLSConnection(currConnId);
            } else {
	            tcpConnection = new SocketTCPConnection();
	        }
	        tcpConnection.open(hostAddress, hostPort, soTimeout, soLinger);
	        success = true;
	    } catch (IOException e) {
	        // With retry set, the failure is swallowed and the RECONNECT_DELAY sleep below runs
	        // before the caller's next attempt.
	        if (!retry) throw e;
	    }
	    if (!success) {
	        logger.debug("Got exception during connect({}:{}). Retrying after {} ms...", hostSocketAddr.getAddress(), hostSocketAddr.getPort(), RECONNECT_DELAY);
	        Thread.sleep(RECONNECT_DELAY);
	    }
	    return success;
	}

	public synchronized void disconnect() throws IOException {

		logger.debug("Disconnecting from {}", currConnId);
		setDisconnectedState();

		if(reader != null) {
			logger.debug("Interrupting reader {} in order to disconnect from {}", reader.getName(), currConnId);
			reader.interrupt();
		}

		// The repeater thread itself can reach disconnect through send and reconnect. It must not
		// stop its own sending loop from inside.
		if (sender != null && sender != Thread.currentThread()) {
			logger.debug("Stopping sender {} in order to disconnect from {}", sender.getName(), currConnId);
			stopTrendingSenderThread();
		}

		if(tcpConnection != null) {
			logger.debug("Disconnecting TCP connection for {}", currConnId);
			tcpConnection.disconnect();
		}
		logger.debug("Disconnected from {}, stopping spystream if started", currConnId);
		stopSpyStream();
	}

	@Override
	public DLinkResponseMsg getRegisterValue(int unitAddr, int register, boolean active, ResponseTime rTime) throws SocketException, IOException {
		try {
			return getRegisterValueWithTimeout(unitAddr, register, active, rTime);
		} catch(TimeoutException e) {
			return null;
		}
	}

	@Override
	public DLinkResponseMsg getRegisterValueWithTimeout(int unitAddr, int register, boolean active, ResponseTime rTime) 
			throws SocketException, IOException, TimeoutException {
		if (rTime != null) rTime.clear();
		if (register == RADIO_TEXT_REGISTER) {
			return getRadioTextValues(unitAddr, active);
		} else if (register == DIAGNOSTIC_REGISTER) {
			return getHealthState(unitAddr, active, rTime);
		} else {
			return rawGetRegisterValue(
					unitAddr, register, active, rTime);
		}
	}

	/**
	 * Sends a message to stop the repeater.
	 */
	public void stopTrendingSenderThread(){
		logger.debug("STOPING TrendMessageRepeater.");
		if(isTrendingSenderThreadAlive()){
			sender.setStopped(true);
			// safe to interrupt this thread since its only used for letting know the repeater thread to stop.
			sender.interrupt();
			sender = null;
			logger.debug("STOP TrendMessageRepeater was sent.");
		}
	}

	/**
	 * Checks whether the repeater thread is still alive.
	 */
	public boolean isTrendingSenderThreadAlive(){
		return sender != null && sender.isAlive();
	}

	public void switchConsoleMode() throws SocketException, IOException {
		logger.debug("Sending CLOS command");
		send("CLOS", null);
	}

	private void drainDemandTrendingQueue() {
		synchronized (dispatcher.demandTrendingLock) {
			// Reset under the lock first, so the dispatcher stops adding to the demand queue
			// before it is drained.
			dispatcher.demandTrendingRegister = -1;
		}
		// Nothing reads the leftovers, so only the last call's are kept and the drain always fits.
		readerQueue.clear();
		while (!demandTrendingQueue.isEmpty()) {
			demandTrendingQueue.drainTo(readerQueue);
		}
	}

	/**
	 * This request will be sent with a successful response per device type
	 * and will contain multiple returned values for a single read request.
	 */
	@Override
	public void getTrendingRegisterValues(int register, boolean active, Collection<DLinkResponseMsg> responses, AtomicBoolean cancelFlag)
			throws SocketException, IOException{
		DLinkPutMsg msg = new DLinkPutMsg(active, DISCOVERABLE_RTU_COLLECTOR_UNIT_ID, PASSIVE_TRENDING_COPY_REGISTER,
				new DLinkVariable[] { DLinkUtils.createVariable(register)});
		String dlMsg = DLinkMsgFormatter.print(msg);
		// set up the handler for this register!
		dispatcher.demandTrendingRegister = register;
		try {
			if(discoveryPassiveRepeatTrendingInterval > 0){
				// send the trending request repeatedly
				sendTrendingMsgRepeated(dlMsg, discoveryPassiveRepeatTrendingInterval);
				demandTrendingReceiveWithRepeater(register, responses, cancelFlag);
			} else {
				// send a single request
				send(dlMsg, null);
				demandTrendingReceive(register, responses, cancelFlag);	
			}
		} finally {
			// Always resets the demand register, so later replies on this register go to
			// continuous trending again.
			drainDemandTrendingQueue();
		}
	}

	public void getTrendingRegisterValuesTest(int register, boolean active, Map<String, Integer> responses, AtomicBoolean cancelFlag)
			throws SocketException, IOException, DPCControlResponseCreationException{

		// pause the continuous trending requests (if any: without a continuous-trending consumer, as in the
		// console, there is no connection state to build the control message from)
		sendContinuousTrendingCtrlMsg(continuousTrendingQueue == null ? null : new DPCControlResponse(DLinkControlCodeEnum.SUSPEND_CONTINUOUS, currConnId));
		DLinkPutMsg msg = new DLinkPutMsg(active, DISCOVERABLE_RTU_COLLECTOR_UNIT_ID, PASSIVE_TRENDING_COPY_REGISTER,
				new DLinkVariable[] { DLinkUtils.createVariable(register)});
		String dlMsg = DLinkMsgFormatter.print(msg);
		// set up the handler for this register!
		dispatcher.demandTrendingRegister = register;
		try {

			// do the test ie send the trending request repeatedly and simultaneously listen
			// for trending responses until cancelled
			if(discoveryPassiveRepeatTrendingInterval > 0){
				sendTrendingMsgRepeated(dlMsg, discoveryPassiveRepeatTrendingInterval);
				demandTrendingReceiveWithRepeaterTest(register, responses, cancelFlag);
			}

		} finally {
			drainDemandTrendingQueue();

			// resume the continuous trending requests
			sendContinuousTrendingCtrlMsg(continuousTrendingQueue == null ? null : new DPCControlResponse(DLinkControlCodeEnum.RESUME_CONTINUOUS, currConnId));

		}
	}

	/**
	 * This request will be sent with a successful response per device type
	 * and will contain multiple returned values for a single read request.
	 */
	@Override
	public void getNodeDiscoveryValues(int maxDelay, int repeats, boolean active, Collection<DLinkResponseMsg> responses, AtomicBoolean cancelFlag)
			throws SocketException, IOException {
		DLinkPutMsg msg = new DLinkPutMsg(active, DISCOVERABLE_RTU_COLLECTOR_UNIT_ID, NODE_DISCOVERY_REGISTER,
				new DLinkVariable[] { DLinkUtils.createVariable(maxDelay), DLinkUtils.createVariable(repeats)});
		String dlMsg = DLinkMsgFormatter.print(msg);
		// set up the handler for this register!
		dispatcher.demandTrendingRegister = NODE_DISCOVERY_REGISTER;
		try {
			send(dlMsg, null);
			demandTrendingReceive(NODE_DISCOVERY_REGISTER, responses, cancelFlag);
		} finally {
			drainDemandTrendingQueue();
		}
	}

	/**
	 * Sends a message to stop the repeater and waits for the repeater thread to finish
	 */
	public void stopTrendingSenderThreadAndWaitForCompletion(){
		long SLEEP_TIME = 5; /* ms */
		int i = 0;
		while(isTrendingSenderThreadAlive()) {
			// Logs on the first pass and every 100th pass after that, which is about every 500 ms
			// at the 5 ms sleep.
			boolean logMessage = ((i++)%100 == 0);
			if(logMessage) logger.debug("TrendingSenderRepeater is still alive ... try to kill it.");
			stopTrendingSenderThread();
			try {
				Thread.sleep(SLEEP_TIME);
				if(logMessage) logger.debug("TrendingSenderReapeater is still alive ... sleep for " + SLEEP_TIME + " ms.");
			} catch (InterruptedException e) {
				logger.warn("Interrupted exception - not safe to ignore", e);
				Thread.currentThread().interrupt();
			}
		}
	}
	/**
	 * Repeatedly sends message at specified interval
	 * @param dlMsg message to send
	 * @param interval interval to send messages
	 */
	private void sendTrendingMsgRepeated(String dlMsg, long interval) {

		// Stop existing sender thread if necessary
		stopTrendingSenderThreadAndWaitForCompletion();

		logger.debug("Starting TrendingSenderRepeater ... sending message: {}", dlMsg);
		sender = startNewTrendingThread(dlMsg, interval, "pn-TrendingSenderRepeater");
	}

	private TrendMessageRepeater startNewTrendingThread(String dlMsg, long interval, String threadName) {
		return new TrendMessageRepeater(threadName, dlMsg, interval);
	}

	/**
	 * Sends a passive trending request for the given register, repeatedly if a
	 * collection repeat interval is set.
	 * @param register the register to trend
	 */
	public void sendContinuousTrending(int register) throws SocketException, IOException{

		DLinkPutMsg msg = new DLinkPutMsg(false, DISCOVERABLE_RTU_COLLECTOR_UNIT_ID,
				PASSIVE_TRENDING_COPY_REGISTER, new DLinkVariable[] { DLinkUtils.createVariable(register) });
		String dlMsg = DLinkMsgFormatter.print(msg);

		logger.debug("sendContinuousTrending ... sending message {} to {}", dlMsg, currConnId);

		if(collectionPassiveRepeatTrendingInterval > 0){
			sendTrendingMsgRepeated(dlMsg, collectionPassiveRepeatTrendingInterval);
		} else {
			send(dlMsg, null);
		}
	}

	@Override
	public DLinkResponseMsg putRegisterValue(int unitAddr, int register, boolean active, DLinkVariable[] values) throws IOException {

        if (register == RADIO_TEXT_REGISTER) {
            return putRadioTextValue(unitAddr, active, values);
        } else {
            return putBasicRegisterValue(unitAddr, register, active, values);
        }
    }

    private DLinkResponseMsg putBasicRegisterValue(int unitAddr, int register, boolean active, DLinkVariable[] values) throws IOException {
        DLinkPutMsg msg = new DLinkPutMsg(active, unitAddr, register, values);
        String dlPut = DLinkMsgFormatter.print(msg);
		Future<DPCDeviceResponse> f = register(unitAddr, register, active);

		send(dlPut, null);

		return directedReceiveIgnoreTimeout(f, null, unitAddr, register);
	}

	private DLinkResponseMsg putRadioTextValue(int unitAddr, boolean active, DLinkVariable[] values) throws IOException {
		 // Expects at least two values: the text ID as an integer and the text itself.
		 int textId = values[0].toInt();
	        String value = values[1].toString();

	        return putRadioTextField(unitAddr, active, textId, value);
	}

	private DLinkResponseMsg putRadioTextField(int unitAddr, boolean active, int textId, String value) throws IOException {
		boolean done = false;
		int len = value.length();
		int startIdx = 0;
		int endIdx = RADIO_TEXT_LINE_SIZE;
		while (!done) {
			// Sends 16-character chunks at offsets 0, 16, 32 and so on. A 40-character value is
			// sent as 0-16, 16-32 and 32-40. A value of exactly 16 needs one put, and an empty
			// value sends one empty chunk.
			if (len <= endIdx) {
				endIdx = len;
				done = true;
			}
			String s = value.substring(startIdx, endIdx);
			DLinkResponseMsg response = putRadioText(unitAddr, active, textId, startIdx, s);
			// Any failed chunk aborts with null. Chunks already written are left on the device.
			if (!DLinkUtils.isSuccessMsg(response)) {
			    return null;
			}
			startIdx += RADIO_TEXT_LINE_SIZE;
			endIdx += RADIO_TEXT_LINE_SIZE;
		}
		// Synthesised from the requested value, not read back from the device.
		return new DLinkResponseMsg(active, DASH_FIELD_ID, unitAddr,
		        RADIO_TEXT_REGISTER, true, new DLinkVariable[] { DLinkUtils.createVariable(value) });
	}

	private DLinkResponseMsg putRadioText(int unitAddr, boolean active, int textId, int startIdx, String value) throws IOException {
		String dlPut = DLinkUtils.getRadioTextPutValue(active, unitAddr, textId, startIdx, value);
		Future<DPCDeviceResponse> f = register(unitAddr, RADIO_TEXT_REGISTER, active);

		send(dlPut, null);

		return directedReceiveIgnoreTimeout(f, null, unitAddr, RADIO_TEXT_REGISTER);
	}

	@Override
	public boolean sendWakeupSequence(int unitAddr,  boolean active, int wakeupIterations, int wakeupGapMillis, int sleepInhibitTimeoutMillis) 
			throws SocketException, IOException {
		// The register takes tens of milliseconds in 16 bits. 10000 ms becomes 1000. Negative
		// values and anything above 655350 ms become 65535.
		int sleepInhibitTimeoutInTensOfMillis = sleepInhibitTimeoutMillis / 10;
		if (sleepInhibitTimeoutInTensOfMillis < 0 || sleepInhibitTimeoutInTensOfMillis > 65535) {
			sleepInhibitTimeoutInTensOfMillis = 65535;
		}
		// Inputs from 0 to 9 ms would give 0, so they are raised to the minimum of 1 (10 ms).
		if (sleepInhibitTimeoutInTensOfMillis == 0) {
			sleepInhibitTimeoutInTensOfMillis = 1;
		}
		logger.debug(
				"sendWakeupSequence - Sending sleep mode wake up sequence (Register 0x70 (112): Sleep Inhibit) to unit: {} (timeout = {} x 10 ms)", 
				unitAddr, sleepInhibitTimeoutInTensOfMillis);
		// Create the wakeup message
		DLinkPutMsg msg = new DLinkPutMsg(active, unitAddr, SLEEP_INHIBIT_REGISTER, 
				new DLinkVariable[] {DLinkUtils.createVariable(sleepInhibitTimeoutInTensOfMillis)});
		String dlPut = DLinkMsgFormatter.print(msg);
		// Launch a sender thread
		TrendMessageRepeater wakeupMessageSenderThread = startNewTrendingThread(dlPut, wakeupGapMillis, "pn-Dlink Wakeup Device " + unitAddr + " Thread");
        boolean deviceSuccessfullyRespondedToWakeup = false;
		try {
			// Listen for the response to the wakeup message
			Future<DPCDeviceResponse> f = register(unitAddr, SLEEP_INHIBIT_REGISTER, active);
			logger.debug("sendWakeupSequence - Unit: {} - Waiting for response to wakeup message", unitAddr);
			// Wait as long as all wakeup iterations would take together
			int wakeupMsgTimeoutInMillis = wakeupGapMillis * wakeupIterations;
			DLinkResponseMsg keepAwakeResponse = directedReceiveIgnoreTimeout(f, null, wakeupMsgTimeoutInMillis, 0, unitAddr, SLEEP_INHIBIT_REGISTER);
			if (DLinkUtils.isSuccessMsg(keepAwakeResponse)) {
			    // Check if any request matched the response:
			    Boolean requestProcessed = dlinkMessageRequestSendCache.getIfPresent(dlPut);
			    if (requestProcessed == null) {
			        logger.warn("An unexpected sleep inhibit response was received. This may be the result of a low timeout value. Response: " + keepAwakeResponse);
			    } else {
			        logger.debug("Found a request match for response " + keepAwakeResponse + " in the local DLink message cache, marking entry as processed.");
			        // Marking the request as processed makes further wake-up replies from this
			        // unit and register count as duplicates in the dispatcher.
			        dlinkMessageRequestSendCache.put(dlPut, true);
			    }
				logger.debug("sendWakeupSequence - Unit: {} - Wakeup response received cancelling wakeup message sender thread...", unitAddr);
				deviceSuccessfullyRespondedToWakeup = true;
			} else {
				logger.debug("sendWakeupSequence - Unit: {} - Device failed to respond to wakeup requests...", unitAddr);
			}
		} finally {
			// Stop the wakeup sender thread
			wakeupMessageSenderThread.setStopped(true);
			wakeupMessageSenderThread.interrupt();
		}
		return deviceSuccessfullyRespondedToWakeup;
	}
	
    @Override
    public boolean sendCancelWakeup(int unitAddr, boolean active) throws SocketException, IOException {
        logger.debug(
                "Sending sleep mode CANCEL wake up sequence (Register 0x70 (112): Sleep Inhibit) to unit: {}",
                unitAddr);
        // 10000 ms becomes a timeout of 1000 tens of milliseconds. The reply is awaited for up to
        // 10 x 1000 ms.
        int sleepInhibitTimeoutMillis = 10000;
        int wakeupGapMillis = 1000;
        int wakeupIterations = 10;
        return sendWakeupSequence(unitAddr, active, wakeupIterations, wakeupGapMillis, sleepInhibitTimeoutMillis);
    }

    @Override
    public void sendNoReply(int unitId, int register, DLinkVariable[] values, int numIterations, int sendGapMillis) throws IOException {
        // Always sent as active. No reply is registered or awaited.
        DLinkPutMsg msg = new DLinkPutMsg(true, unitId, register, values);
        String dlPut = DLinkMsgFormatter.print(msg);
        for (int i = 0; i < numIterations; i++) {
            send(dlPut, null);
            // Pause to give the device time to process
            try {
                // An interrupted sleep is ignored, and the interrupt status is cleared, so the
                // remaining iterations still run.
                Thread.sleep(sendGapMillis);
            } catch (InterruptedException e) {
                // Do nothing, keep going
            }
        }
    }

	/**
	 * Determines if this DLinkConnection is in the connected state.
	 *
	 * @return <code>true</code> if the connection is established, else
	 * false
	 */
	@Override
	public boolean isConnected() {
		return ConnectionStateEnum.CONNECTED == connectionState;
	}

	@Override
	public void registerSpyStream(BufferedOutputStream spyStream) {
		stopSpyStream();
		this.spyStream = new SpyStream(spyStream);
	}

	public void setContinuousTrendingQueue(BlockingQueue<DPCResponse> queue){
		continuousTrendingQueue = queue;
	}

	@Override
	public void sendContinuousTrendingCtrlMsg(DPCControlResponse rsp) {

		if(rsp == null) return;

		BlockingQueue<DPCResponse> cQueue = continuousTrendingQueue;
		if (cQueue != null) {
			cQueue.offer(rsp);
			// ignore failures on adding status messages
		}
	}

	/**
	 * Starts a new reader thread for this persistent connection. Note that if
	 * an existing reader thread is still alive, then no new reader thread
	 * will be started.
	 * @return true if a new reader thread was started. false if <i>any</i>
	 * reader thread still exists and is still running.
	 */
	private boolean startNewReaderThread() {
		// The compare-and-set keeps at most one reader thread per connection.
		if(!isReading.compareAndSet(false, true)) {
			// Check if a new reader thread can safely be launched
			if (logger.isDebugEnabled()) logger.debug("Reader thread exists and is running, not starting a new one");
			return false;
		}
		reader = new Thread(this, "pn-DLinkAgentReaderThread " + currConnId);
		reader.setDaemon(true);
		reader.start();
		if (logger.isDebugEnabled()) logger.debug("Started new reader thread " + reader.getName());
		return true;
	}

    @Override
    public synchronized boolean reconnect() throws IOException {
        logger.debug("BEGIN Attempting to reconnect to {}", currConnId);
        try {
            disconnect();
            try {
                connect(currConnId);
            } catch (Exception e) {
                // ignore, this is a best effort to reconnect
                logger.warn("Failed to reconnect to connectionId={} - Continue reconnection", currConnId);
                logger.debug("Caught exception during reconnecting", e);
            }
            boolean isConnected = isConnected();
            if (isConnected == false) {
                // First reconnect attempt failed. In a cluster, the next master is tried once, and
                // exceptions from that second connect propagate.
                ConnectionStateDetails connStateDetails = DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(currConnId);
                if (connStateDetails != null) {
                    Device nextMaster = connStateDetails.getNextMaster();
                    ConnectionId nextConnId = ConnectionId.getConnectionId(nextMaster);
                    if (!nextConnId.equals(currConnId)) {
                        currConnId = nextConnId;

                        // sets the serial number for the master that we failed over to
                        connStateDetails.setActiveMaster(nextMaster.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
                    }
                    logger.info("Reconnecting to {} for {}", currConnId, connStateDetails.getMasterSerialNumbers());

                    // Store the connection ID of the last successful connection
                    // so if the next connection attempt is successful, we can
                    // compare them and record a cold cluster failover.
                    ConnectionId preLastSuccessfulConnId = lastSuccessfulConnId;
                    connect(currConnId);
                    isConnected = isConnected();

                    // if we successfully reconnected to a different cluster
                    // member, record this as a cold cluster failover
                    if (isConnected && isClusterFailover(preLastSuccessfulConnId) && dataSubmitter != null) {
                        dataSubmitter.submitColdClusterFailover(connStateDetails);
                    }
                }
            }
            return isConnected;
        } catch (IOException e) {
            logger.warn("Failed to reconnect to {} following a dropped connection", currConnId);
            logger.debug("Caught exception during reconnecting", e);
            throw e;
        }
    }
    
    private boolean isClusterFailover(ConnectionId preLastSuccessfulConnId) {
        // No previous successful connection means a first connect, which is not counted as a
        // failover.
        return ((preLastSuccessfulConnId != null) && !lastSuccessfulConnId.equals(preLastSuccessfulConnId));
    }

    private DLinkResponseMsg getRadioTextValues(int unitAddr, boolean active) throws IOException {
		DLinkVariable[] vals = new DLinkVariable[2];
		vals[0] = getRadioTextField(unitAddr, active, 0);
		vals[1] = getRadioTextField(unitAddr, active, 1);

		// Null only when both fields failed. If one failed, its slot in the returned values is
		// null.
		if (vals[0] == null && vals[1] == null) {
			return null;
		}

		return new DLinkResponseMsg(active, DASH_FIELD_ID, unitAddr,RADIO_TEXT_REGISTER, true, vals);
	}

	private DLinkVariable getRadioTextField(int unitAddr, boolean active, int fieldId) throws IOException  {
		StringBuilder buf = new StringBuilder();
		boolean done = false;
		int startCol = 0;
		while (!done) {
			String value = getRadioText(unitAddr, active, fieldId, startCol);
			// Any failed chunk discards the whole field.
			if (value == null) return null;
			buf.append(value);
			// A field ends at the first chunk shorter than 16. A field of exactly 32 characters
			// therefore needs a third read that returns empty.
			if (value.length() < RADIO_TEXT_LINE_SIZE) done = true; // finish and move on.
			startCol += RADIO_TEXT_LINE_SIZE;
		}
		return DLinkUtils.createVariable(buf.toString());
	}

	private String getRadioText(int unitAddr, boolean active, int textID, int col) throws IOException  {
		// send "put" message
		String dlPut = DLinkUtils.getRadioTextPut(active, unitAddr, textID, col);
		Future<DPCDeviceResponse> f = register(unitAddr, RADIO_TEXT_REGISTER, active);

		send(dlPut, null);

		DLinkResponseMsg dlResponse = directedReceiveIgnoreTimeout(f, null,
				unitAddr, RADIO_TEXT_REGISTER);
		if (!DLinkUtils.isSuccessMsg(dlResponse)) {
			return null;
		}

		// send "get" message
		String dlGet = DLinkUtils.getRadioTextGet(active, unitAddr);
		f = register(unitAddr, RADIO_TEXT_REGISTER, active);
		send(dlGet, null);

		dlResponse = directedReceiveIgnoreTimeout(f, null, unitAddr, RADIO_TEXT_REGISTER);
		if (!DLinkUtils.isSuccessMsg(dlResponse)) {
			return null;
		}
		// empty return needs to return empty string not null.
		return (dlResponse.isEmpty() ? "" : dlResponse.getStringValue());
	}

	/**
	 * Reads the standard health state register. If there is a fault,
	 * the faulted bit is in the values, and responds with an additional register
	 * read, the fault state register 0x5C (92).
	 */
	private DLinkResponseMsg getHealthState(int unitAddr, boolean active, ResponseTime rTime) throws SocketException, IOException {
		DLinkResponseMsg health = rawGetRegisterValueIgnoreTimeout(
				unitAddr, DIAGNOSTIC_REGISTER, active, rTime);
		// Only a successful 4-value reply is expanded. Value index 2 is the faulted flag, and the
		// fault state register value is appended as index 4.
		if(!DLinkUtils.isSuccessMsg(health) || health.hasSize(4) == false) {// incorrect format
			return health;
		}
		// should be a DLinkBoolean
		if (health.getValues()[2].toBoolean() == false) {
			return health; //not faulted, return health.
		}
		// read fault state register 0x5C (92)
		DLinkResponseMsg alarms = rawGetRegisterValueIgnoreTimeout(
				unitAddr, FAULT_STATE_REGISTER, active, null);
		// If the fault register cannot be read, the unexpanded health reply is returned rather
		// than null.
		if (!DLinkUtils.isSuccessMsg(alarms)) {
			return health; // couldn't read additional register. return original state.
		}
		// copy and add to the values.
		DLinkVariable[] vals = new DLinkVariable[5];
		System.arraycopy(health.getValues(), 0, vals, 0, health.getValues().length);
		vals[4] = alarms.getValue();

		// return representing the entire response.
		return new DLinkResponseMsg(active, DASH_FIELD_ID, unitAddr, DIAGNOSTIC_REGISTER, true, vals);
	}

	private DLinkResponseMsg rawGetRegisterValueIgnoreTimeout(int unitAddr, int register, boolean active, ResponseTime rTime)
			throws SocketException, IOException {
		try {
			return rawGetRegisterValue(unitAddr, register, active, rTime);
		} catch(TimeoutException e) {
			return null;
		}
	}

	private DLinkResponseMsg rawGetRegisterValue(int unitAddr, int register, boolean active, ResponseTime rTime) 
			throws SocketException, IOException, TimeoutException {
		// Cluster master unit IDs are addressed through GLOBAL_UNIT_ID on the wire. The
		// expected-response set then holds all master IDs, so a reply from whichever master
		// answers is accepted.
		int unitAddrToSend = getAllMasterUnitIdsInCluster().contains(unitAddr) ? GLOBAL_UNIT_ID : unitAddr;
		String dlGet = DLinkMsgFormatter.printGet(unitAddrToSend, register, active);
		// Registration must happen before send. Otherwise the reader thread could receive the
		// reply before any handler exists and route it to the trending queues.
		Future<DPCDeviceResponse> future = register(unitAddr, register, active);

		send(dlGet, rTime);

		return directedReceive(future, rTime, unitAddr, register);
	}

	static boolean isResponseForCorrectRegister(DLinkResponseMsg response, int register) {
	    if (response != null && response.getRegister() == register) {
	        return true;
	    }
	    logger.debug("Received response for different register than requested register ({}) vs {}", response != null ? response.getRegister() : null, register);
        return false;
    }

	private Future<DPCDeviceResponse> register(int unitAddr, int register, boolean active) {
		return dispatcher.register(getSetOfExpectedUnitIdsInResonses(unitAddr), register, active,
				active ? dispatcher.directedActive : dispatcher.directedPassive);
	}

	private Set<Integer> getSetOfExpectedUnitIdsInResonses(int unitAddr) {
		// A unit that is a cluster master is matched against every master unit ID. Any other unit
		// is matched only against itself.
		Set<Integer> clusterUnitIds = getAllMasterUnitIdsInCluster();
		return clusterUnitIds.contains(unitAddr) ? clusterUnitIds :
			Sets.newHashSet(unitAddr);
	}

	private void send(String dlMsg, ResponseTime rTime) throws IOException {
		boolean success;
		boolean retried;
		synchronized (DLinkPersistentConnection.this) {
			// When not connected and reconnect fails, the message is dropped without an exception.
			if(!isConnected() && !reconnect()) {
				return;
			}
			success = false;
			retried = false;
		}

		// One reconnect and a second attempt are allowed per message. A second failure ends the
		// loop, and the method returns normally. An already interrupted thread sends nothing.
		while(!success && !Thread.currentThread().isInterrupted()) {
			if(!isReading.get())
			    startNewReaderThread();
			try {
				logger.debug("Sending: {} and setting writeStartTime", dlMsg);
				// Record the time in case we need to check write starvation
                writeStartTime = System.currentTimeMillis();
				if(rTime != null) {
					rTime.setStart(writeStartTime);
                }
                tcpConnection.writeLine(dlMsg);
                logger.debug("Finished writing {} to TCP connection", dlMsg);
				Date sendTime = new Date();
				success = true;
				// Store the message in our internal cache that we can pull
				// later to determine whether the response request has already
				// been issued to the device we are contacting
				dlinkMessageRequestSendCache.put(dlMsg, false);
				logger.debug("Put {} in request cache, writing to spy stream if enabled...", dlMsg);
				spyStream.writeToSpyStream(dlMsg, sendTime);
				logger.debug("Done with spystream for {}", dlMsg);
			} catch (Exception e) {
				logger.debug("Exception occurred while sending message to " + currConnId, e);
				logger.warn("Lost connection while sending message to " + currConnId + "(attempt another reconnect=" + !retried  + ")");
				// Reconnect and try again; occasionally we get disconnected with no error and try again.
				if(!retried) {
					reconnect();
					retried = true;
				} else  {
					//OK, reconnect is not working.  Give up
					break;
				}
			} finally {
			    logger.debug("Finished writing, resetting writeStartTime");
                writeStartTime = 0;
			}
		}
		logger.debug(success ? "send succeeded" : "send failed");
	}

	public boolean isWriteTimeoutExceeded(long timeoutInterval) {
	    logger.debug("Checking if write timeout was exceeded for writeStartTime {} and timeoutInterval {}", writeStartTime, timeoutInterval);
		// For example, a write started at t=10000 with a 5000 ms interval counts as exceeded once
		// the clock passes 15000.
		return writeStartTime > 0 &&
		           System.currentTimeMillis() > writeStartTime + timeoutInterval;
	}

	public long getWriteStartTime() {
		return writeStartTime;
	}



	private DLinkResponseMsg directedReceiveIgnoreTimeout(
			Future<DPCDeviceResponse> responseFuture, ResponseTime rTime, int unitAddr, int register) {
		return directedReceiveIgnoreTimeout(responseFuture, rTime, directedRequestTimeout, minDirectedRequestGap, unitAddr, register);
	}

	private DLinkResponseMsg directedReceiveIgnoreTimeout(
			Future<DPCDeviceResponse> responseFuture, ResponseTime rTime, long responseTimeout, long returnDelay, int unitAddr, 
			int register) {
		try {
			return directedReceive(responseFuture, rTime, responseTimeout, returnDelay, unitAddr, register);
		} catch(TimeoutException t) {
			return null;
		}
	}

	private DLinkResponseMsg directedReceive(
			Future<DPCDeviceResponse> responseFuture, ResponseTime rTime, int unitAddr, int register) 
			throws TimeoutException {
		return directedReceive(responseFuture, rTime, directedRequestTimeout, minDirectedRequestGap, unitAddr, register);
	}

	private DLinkResponseMsg directedReceive(
			Future<DPCDeviceResponse> responseFuture, ResponseTime rTime, long responseTimeout, long returnDelay, int unitAddr, 
			int register) throws TimeoutException {
		boolean timedout = false;
		DPCDeviceResponse response = null;
		long startTime= System.currentTimeMillis();
		TimeUnit unit = TimeUnit.MILLISECONDS;

		try {
			response = responseFuture.get(responseTimeout, unit);
		} catch(InterruptedException e) {
			logger.debug("Interrupted exception thrown while waiting for response: this collection has been interrupted by another thread", e);
		} catch(ExecutionException e) {
			// should never happen so ignore as logically unavailable
			logger.warn("Ignoring ExecutionException (should never happen)", e);
		} catch(TimeoutException e) {
			logger.debug("Request for register {} from unitId {} timed out after {} {}",
				new Object[] { register, unitAddr, responseTimeout, unit});
			timedout = true;
		}

		// sleep no matter what so we don't send the next request too quickly...
		sleep(returnDelay - (System.currentTimeMillis() - startTime));

		// Only a timeout throws. An interrupted wait or an ExecutionException leaves the response
		// null, and the method returns null.
		if(timedout) {
			throw new TimeoutException("Did not receive response for register within timeout of " + responseTimeout + "ms " + 
						((response != null && response.getConnectionId() != null) ? " for " + response.getConnectionId() : ""));
		} else if (response == null || response.getResponse() == null) {
            logger.debug("Response to directedReceive is null");
			return null;

		} else {
            DLinkResponseMsg result = parseResponse(response.getResponse());
            if (rTime != null) {
                // The end time is recorded only for a reply that parsed. A malformed reply leaves
                // rTime with only a start time.
                if (result != null) { // can only count well formed DLink messages
                    rTime.setEnd(response.getResponseTimestamp());
                }
            }
            return result;
        }
	}

	private void sleep(long millisToSleep) {
		try {
			if(millisToSleep > 0) {
				Thread.sleep(millisToSleep);
			}
		} catch (InterruptedException e) {
			logger.debug("receive: canceled during sleep.");
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Receives trending responses on a particular register until a poll times out
	 * or the request is cancelled.
	 */
	private void demandTrendingReceive(int register, Collection<DLinkResponseMsg> res, AtomicBoolean cancelFlag) {
		DPCDeviceResponse dlResponse;

		if (logger.isTraceEnabled()) {
			logger.debug("receiving for register: {}", register);
			logger.debug("timeout: {} ms", maxTrendingRequestGap);
		}

		// Each poll waits the full trending gap, and any response, even a non-matching one, starts
		// the next wait. Collection ends only after a full gap of silence, an interrupt or
		// cancellation.
		while (!cancelFlag.get()) {
			dlResponse = null;
			try {
				dlResponse = demandTrendingQueue.poll(maxTrendingRequestGap, TimeUnit.MILLISECONDS);

			} catch (InterruptedException e) {
				// cancel
				logger.debug("thread interrupted. cancelling...");
			}
			// An interrupted poll also lands here with null and ends collection. The interrupt
			// status has been cleared by then.
			if (dlResponse == null) {
				// timed out or error
				logger.debug("receive: poll timed out. end of data.");
				return;
			}

			if (StringUtils.isEmpty(dlResponse.getResponse())) {
				// skip empty response
				continue;
			}

			DLinkResponseMsg response = parseResponse(dlResponse.getResponse());
			if (DLinkUtils.isSuccessMsg(response) && isResponseForCorrectRegister(response, register)) {
				boolean seen = !res.add(response);
				logger.debug("Got {} discovery response: {}", 
					seen ? "ALREADY SEEN" : "NEW", response);
			}
		}

	}

	/**
	 * Receives trending responses on a particular register while the request is
	 * being repeated, until no new device responded within the trending gap.
	 */
	private void demandTrendingReceiveWithRepeater(int register, Collection<DLinkResponseMsg> res, AtomicBoolean cancelFlag) {
		DPCDeviceResponse dlResponse;

		if (logger.isTraceEnabled()) {
			logger.debug("receiving for register: {}", register);
			logger.debug("timeout: {} ms", maxTrendingRequestGap);
		}

		try {
			// starting the clock
			StopWatch watch = new StopWatch();
			watch.start();
			// The window restarts each time a new device answers, and duplicates do not extend it.
			// With a 5000 ms gap and a new device at 3000 ms, collection ends 5000 ms after that
			// device, or earlier if cancelled.
			while (!cancelFlag.get() && watch.getTime() <= maxTrendingRequestGap) {
				// poll with remaining timeout left.  If we wait through the whole time with no message, we will break out.
				dlResponse = demandTrendingQueue.poll(maxTrendingRequestGap - watch.getTime(), TimeUnit.MILLISECONDS);
				logger.debug("got response: {}", dlResponse == null ? "null (poll timed out)" : dlResponse.getResponse());
				if (dlResponse == null || StringUtils.isEmpty(dlResponse.getResponse())) {
					// poll timed out or error
					// skip empty response
					continue;
				}
				DLinkResponseMsg response = parseResponse(dlResponse.getResponse());
				if (DLinkUtils.isSuccessMsg(response) && isResponseForCorrectRegister(response, register)) {
					boolean foundNewDevice = res.add(response);
					logger.debug("Got {} discovery response: {}", 
							foundNewDevice ? "NEW" : "ALREADY SEEN", response.toString());
					if(foundNewDevice) {
						// reset the watch if found a NEW device to wait for any of the remaining messages in the queue
						watch.stop();
						watch.reset();
						watch.start();
						logger.info("{} Passive discovery found new device: unitID={}", currConnId, response.getUnitAddr());
					}
				}
			}

		} catch (InterruptedException e) {
			logger.info("Passive discovery cancelled by user: {}", currConnId);
		} finally {
			// stop the trending requests
			stopTrendingSenderThread();
		}
	}

	/**
	 * Receives trending responses on a particular register and counts them per
	 * unit ID until the request is cancelled.
	 */
	private void demandTrendingReceiveWithRepeaterTest(int register, Map<String, Integer> res, AtomicBoolean cancelFlag) {
		DPCDeviceResponse dlResponse;

		if (logger.isInfoEnabled()) {
			logger.info("Issued trending request for register: " + register + " awaiting responses...");
		}

		Set<String> unitsSeen = Sets.newHashSet();
		
		// Runs until cancelled
		while (!cancelFlag.get()) {

			if (logger.isInfoEnabled()) {
				Iterator<Map.Entry<String, Integer>> it = res.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, Integer> entry = it.next();
					if(!unitsSeen.contains(entry.getKey())) {
						// this device has not been seen within unitsSeen ... add to unitsSeen and log it.
						logger.info("UnitID responded: " +  entry.getKey() + " count: " + entry.getValue());
						unitsSeen.add(entry.getKey());
					}
				}
			}

			dlResponse = null;
			try {
				// non-blocking poll
				dlResponse = demandTrendingQueue.poll(); 
				logger.debug("got response: {}", dlResponse == null ? "null (poll timed out)" : dlResponse.getResponse());
				if(dlResponse == null) {
					// nothing here, sleep for a second 
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						// absorb, we will try and poll again in the next loop iteration
					}
					continue;
				}

				if (StringUtils.isEmpty(dlResponse.getResponse())) {
					// skip empty response
					logger.debug("Response is empty ... unexpected");
					continue;
				}

			} catch (Exception e) {
				logger.info("Exception while waiting for response", e);
				continue;
			}

			DLinkResponseMsg response = parseResponse(dlResponse.getResponse());
			if (DLinkUtils.isSuccessMsg(response) && isResponseForCorrectRegister(response, register)) {
				String key = Integer.toString(response.getUnitAddr());

				Integer oldValue = res.get(key);
				// The first response from a unit records 1 and each later one adds 1, so 3 replies
				// give 3.
				if (oldValue == null) {
					res.put(key, new Integer(1));
					logger.debug("is null");
				} else {
					res.put(key, Integer.valueOf(oldValue.intValue()+1));
					logger.debug("not null");
				}

				// remove this unit ID from the seen list so we can relog it if it responds!
				unitsSeen.remove(key);
			} 
		}

		// stop the trending requests
		stopTrendingSenderThread();
	}


	private DLinkResponseMsg parseResponse(String response) {
		DLinkResponseMsg parsedResponse = null;

		// The result is ignored. The call runs here for its console-mode side effects.
		isValidDLinkStatusFromResponse(response);

		try {
			parsedResponse = DLinkMsgFormatter.parseResponse(response);
		} catch (DLinkMsgFormatException e) {
			logger.warn("Could not parse response: \"" + response + "\" skipping...");
		}

		return parsedResponse;
	}

	private boolean isValidDLinkStatusFromResponse(String response) {
		// Returns true only for DLINK and unlisted types. Console, console-closed, autobaud and
		// garbage lines are reported as invalid.
		switch (DLinkCharMatcher.getStringType(response)) {
			case CONSOLE_CLOSED:
				// for next close command
				diagnosticConsoleResetSent = false;
				break;
			case DLINK:
				// for next close command.
				diagnosticConsoleResetSent = false;
				return true;
			case CONSOLE:
				logger.warn("Detected DLink Console mode. Please check the DLink terminal server settings/state for: " + currConnId
					+ ", response: " + response + ", diagnosticConsoleResetSent: " + diagnosticConsoleResetSent + ", lastCloseSentTime: " + lastCloseSentTime);
				try {
					long now = System.currentTimeMillis();
					// send command to terminal server to get off Console mode.
					if(!diagnosticConsoleResetSent && lastCloseSentTime < now - DLINK_RESEND_RESET_LIMIT) {
						this.switchConsoleMode();
						lastCloseSentTime = now;
						diagnosticConsoleResetSent = true;
					}
				} catch (IOException e) {
					// log and move on
					logger.debug("Trying to send CLOS to device .. got error: ", e);
				}
				break;
			case AUTOBAUD:
				logger.warn("Detected possible DLink autobaud mode. Please check your DLink terminal server settings for: " + currConnId);
				break;
			case GARBAGE:
				// ignore
				break;
			default:
				return true;
		}
		return false;
	}

	/**
	 * Used to determine if a received DLink matches a specified unit address
	 * and register.
	 */
	private class ResponseMatcher {
		private final Set<Integer> unitAddrs;
		private final int register;
		private final boolean active;

		public ResponseMatcher(Set<Integer> unitAddr, int register, boolean active) {
			this.unitAddrs = unitAddr;
			this.register = register;
			this.active = active;
		}

		public boolean matches(DLinkMsg msg) {
			return msg != null &&
					msg.getType() == DLinkMsg.Type.RESPONSE &&
					(active == msg.isActive() ||
							DLinkUtils.isPassivePollingOnly()) && // if passive polling only, it's possible that an active response is treated as passive
							(unitAddrs.contains(GLOBAL_UNIT_ID) || unitAddrs.contains(msg.getUnitAddr())) &&
							register == msg.getRegister();
		}

		@Override
		public String toString() {
			return "ResponseMatcher [unitAddr=" + unitAddrs + ", register="
					+ register + ", active=" + active + "]";
		}
	}

	/**
	 * Handles dispatching of DeviceResponses that may be one of DLinkMsgs.
	 */
	class Dispatcher implements ResponseDispatcher<DPCDeviceResponse> {

		private final AtomicReference<DirectedHandler> directedActive = new AtomicReference<DirectedHandler>();
		private final AtomicReference<DirectedHandler> directedPassive = new AtomicReference<DirectedHandler>();
		private volatile int demandTrendingRegister = -1;
		private final Object demandTrendingLock = new Object();

		private class DirectedHandler extends AbstractFuture<DPCDeviceResponse> {
			private final ResponseMatcher matcher;
			private volatile boolean isTimedOut = false;
			private final Object lock = new Object();

			public DirectedHandler(ResponseMatcher matcher) {
				this.matcher = matcher;
			}

			public boolean handle(DPCDeviceResponse response) throws DLinkMsgFormatException {
				if (matcher.matches(response.getMsgInfo())) {
					synchronized (lock) {
						if (isTimedOut) {
							return false;
						}
						// set() returns false if a value was already set, so only the first
						// matching response completes the future.
						return set(response);
					}
				}
				return false;
			}

			@Override
			public DPCDeviceResponse get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException,
																			 ExecutionException {
				try {
					return super.get(timeout, unit);
				} catch (TimeoutException e) {
					synchronized (lock) {
						if (isDone()) {
							return get();
						}
						isTimedOut = true;
					}
					throw e;
				}
			}
		}

		/**
		 * Replaces whatever handler was registered for this active or passive slot, so only one
		 * directed request per slot can be awaited at a time.
		 */
		private Future<DPCDeviceResponse> register(Set<Integer> unitAddr, int register, boolean active,
				AtomicReference<DirectedHandler> dfRef) {
			DirectedHandler future = new DirectedHandler(new ResponseMatcher(unitAddr, register, active));
			dfRef.set(future);
			return future;
		}

		/**
		 * Attempts to hand over the provided response to the provided directed future. If the
		 * directed future times out or returns false, following the hand over, then false is returned.
		 */
		private boolean handle(DPCDeviceResponse response, AtomicReference<DirectedHandler> dfRef,
				DirectedHandler df) throws DLinkMsgFormatException {
		    // Before any handler sees a response, the sent-request cache is searched for an entry
		    // with the same register and unit address whose value is true. A true value means a
		    // response to that request was already processed. A match returns true, so a late
		    // duplicate is treated as handled and goes no further. Responses that match no
		    // processed request are guarded against only when they carry that same unit and
		    // register.
		    Set<Map.Entry<String, Boolean>> cacheEntries = dlinkMessageRequestSendCache.asMap().entrySet();
		    // This check is to avoid processing the same response multiple times in case that device responds with a huge delay.
		    // Responses that do not correspond to a request are guarded against only if they
		    // are directed to the same device and register.
		    try {
                // Iterators.find without a default throws NoSuchElementException when no entry
                // matches. The catch below is therefore the normal "not processed yet" path, not
                // an error.
                Map.Entry<String, Boolean> cacheEntryCorrespondingToResponse = // this entry's Key is the dlMsg that returned this response
                Iterators.find(cacheEntries.iterator(), new Predicate<Map.Entry<String, Boolean>>() {
                    @Override
                    public boolean apply(Map.Entry<String, Boolean> entry) {
                        String entryKey = entry.getKey();
                        try {
                            DLinkMsg parsedMsgEntry = DLinkMsgFormatter.parse(entryKey);
                            return (parsedMsgEntry.getRegister() == response.getMsgInfo().getRegister()) &&
                                    (parsedMsgEntry.getUnitAddr() == response.getMsgInfo().getUnitAddr()) &&
                                    (entry.getValue() == true);
                        } catch (DLinkMsgFormatException e) {
                            logger.warn("Could not match response to a previously issued request. " +
                                    "Either the request or the response is malformed.");
                            return false;
                        }
                    }
                });
                if (cacheEntryCorrespondingToResponse != null) {
                    logger.debug("The response " + response.getResponse() + " has already been processed");
                    return true;
                }
            } catch (NoSuchElementException e) {
                // We were not able to find a previously processed request for the response using our cached entries,
                // keep on going
                logger.debug("The response " + response.getResponse() + " has not been handled yet; continue checking...");
            }
		    // When the waiting caller has already timed out, the stale handler is cleared with a
		    // compare-and-set so a newer registration is never wiped out. If the swap fails,
		    // another request registered in between, and the loop re-checks that newer handler
		    // instead.
		    for (;;) {
		        if (df.isTimedOut) {
		            if (dfRef.compareAndSet(df, null)) { // clear the timed-out handler
		                return false;
		            }
		            df = dfRef.get(); // this is possible when the caller times out while we are handling the response
		        } else {
		            break; // not timed out
		        }
		    }
			// The reference is cleared only if it still holds this handler. A handler registered
			// after the response arrived must stay in place for its own reply.
			if (df.handle(response)) {
				if (!dfRef.compareAndSet(df, null)) {
				    logger.debug("Failed to set directedHandler to null, instance was different than expected");
                }
				return true;
			}
			return false;
		}

		private boolean handleRequest(DPCDeviceResponse response, AtomicReference<DirectedHandler> directedRequest) throws DLinkMsgFormatException {
			DirectedHandler df = directedRequest.get();
			return (df != null) ? handle(response, directedRequest, df) : false;
		}

		@Override
		public void dispatch(DPCDeviceResponse response) throws InterruptedException, ClassCastException,
																NullPointerException, IllegalArgumentException,
																DLinkMsgFormatException {

			if (response == null || StringUtils.isEmpty(response.getResponse())) {
				return;
			}

			if(!isValidDLinkStatusFromResponse(response.getResponse())) {
				logger.debug("Encountered invalid response:{}", response.getResponse());
				return;
			}
			// Dispatch order is the active directed handler first. An unmatched active response is
			// dropped with a warning, except during node discovery. Everything else goes to the
			// passive directed handler, then to the demand-trending queue if its register is the
			// one being trended, and otherwise to the continuous-trending queue.
			boolean activeRequestHandled = handleRequest(response, directedActive);
			if (!activeRequestHandled) {
				// Node discovery replies may arrive flagged as active, so during discovery they
				// are allowed through to the passive and trending paths.
				if (response.isActiveResponse() && demandTrendingRegister != NODE_DISCOVERY_REGISTER) {
					logger.warn("An unexpected active response was received. The UnitId, Register or ResponseType did not match the current request. " + 
								"This may be the result of a low timeout value. Response:" + response.getResponse());
				} else {
					// The passive handler's result is not checked. A response it consumes is still
					// forwarded to the trending queues below.
					handleRequest(response, directedPassive);
						// handler for a response on this register?
						if (demandTrendingRegister >= 0) {
							DLinkMsgInfo info = response.getMsgInfo();
							if (info == null) { //possibly header only.
								return;
							}
	
							// we synchronize here, if we are looking
							// to send this value to the DemandTrendingQueue
							// it could be being de-registered at the same time.
							// so we need to sync here so that it is protected.
							synchronized(demandTrendingLock) {
								if (info.getRegister() == demandTrendingRegister) {
									// copy.
									if (demandTrendingQueue.offer(response)) {
										// copied
										return;
									}
									// copy was unsuccessful, put it in the general queue.
								}
							}
						}
	
						// otherwise hand it to the continuous trending queue
						BlockingQueue<DPCResponse> cQueue = continuousTrendingQueue;
						if (cQueue != null){
							cQueue.offer(response);
							// ignore failures on adding status messages
						}
				}
			}
		}
	}

	/**
	 * Sets the maximum number of discrete connection attempts to make when
	 * trying to reconnect on a lost connection
	 * @param count the maximum number of times to try connecting
	 */
	@Override
	public void setMaxConnectRetries(int count)
	{
		this.maxConnectRetries = count;
	}

	@Override
	public int getMaxConnectRetries() {
		return this.maxConnectRetries;
	}

	/**
	 * Sets the maximum number of milliseconds to wait for a response to a
	 * directed read command
	 * @param millis the number of milliseconds to wait
	 */
	@Override
	public void setDirectedRequestTimeout(long millis) {
		this.directedRequestTimeout = millis;
	}

	@Override
	public long getDirectedRequestTimeout() {
		return directedRequestTimeout;
	}

	/**
	 * Sets the minimum number of milliseconds to wait between directed requests
	 * @param millis the number of milliseconds to wait
	 */
	@Override
	public void setMinDirectedRequestGap(long millis) {
		this.minDirectedRequestGap = millis;
	}

	@Override
	public long getMinDirectedRequestGap() {
		return minDirectedRequestGap;
	}

	/**
	 * Sets the maximum number of milliseconds to wait between responses to a
	 * single demand trending command, continuous trending does not abide by this
	 * @param millis the number of milliseconds to wait
	 */
	@Override
	public void setMaxTrendingRequestGap(long millis) {
		this.maxTrendingRequestGap = millis;
	}

	@Override
	public long getMaxTrendingRequestGap() {
		return maxTrendingRequestGap;
	}

	@Override
	public ConnectionId getConnectionId() {
		return currConnId;
	}

	public Set<Integer> getAllMasterUnitIdsInCluster() {
		ConnectionStateDetails connStateDetails = currConnId != null ? DlinkServiceLocator.getDlinkDeviceService().
				getConnectionStateDetails(currConnId) : null;
			// Without a connection ID or cluster details the set is empty, so every unit is
			// addressed directly.
			return connStateDetails != null ? connStateDetails.getMasterUnitIds() : Sets.<Integer> newHashSet();
	}

	@Override
	public String toString() {
		return "DLinkPersistentConnection [connId = " + currConnId + "]";
	}

	static String readLineIntoBuffer(TCPConnection conn, ByteArrayOutputStream buff) throws IOException {
	    buff.reset();
	    if (logger.isDebugEnabled()) {
	        logger.debug("Reset output stream, beginning to read from TCP connection");
        }
        // Reads one unit at a time until an end-of-line. End of stream returns null even if part
        // of a line is buffered, and that partial line is discarded.
        for (int c = conn.read(); !StringUtil.isEndOfLine(c); c = conn.read()) {
            if (StringUtil.isEndOfStream(c)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Reached end of stream while reading from TCP connection");
                }
                return null; // end the connection
            }
            buff.write(c);
        }
        String lineRead = new String(buff.toByteArray(), TCPConnection.DLINK_CHARSET);
        if (logger.isDebugEnabled()) {
            logger.debug("Read the following line from the TCP Connection into buffer: " + lineRead);
        }
        return lineRead;
    }

	@Override
	public void run() {
	    // Captured once, so a reconnect that replaces the field does not switch this reader onto
	    // the new transport. A new reader is started for it instead.
	    TCPConnection currentTcpConnection = this.tcpConnection;
	    try {
            ByteArrayOutputStream buff = new ByteArrayOutputStream(30);
	        // Socket reads time out after SO_TIMEOUT (2000 ms), so the interrupt and connection
	        // state are re-checked at least that often.
	        while (!Thread.currentThread().isInterrupted() && isConnected()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Attempting to read line from TCPConnection");
                }
                try {
                    String result = readLineIntoBuffer(currentTcpConnection, buff);
                    if (result == null) { // end the connection
                        return;
                    }
                    if (!result.isEmpty()) {
						try {
							// Runtime exceptions from dispatch are not caught inside the loop.
							// They end the reader through the outer catch.
							dispatcher.dispatch(new DPCDeviceResponse(result, currConnId));
						} finally {
							// ALWAYS log the dlink response to the spy stream * even on errors.
							spyStream.writeToSpyStream(result);
						}
	                }
                } catch (SocketTimeoutException ex) {
                    // That's OK, it just means we timed out, just ignore this and try again
                    logger.debug("Reading from TCP connection timed out, ignoring and continuing");
                }
	        }
	    } catch (IOException ex) {
	        String msg = ex.getMessage();
	        // Both capitalisations of the closed-socket message are expected during disconnect and
	        // are not logged.
	        if (msg != null && IGNORABLE_ERRORS.contains(msg)) {
                // swallow benign exception when socket is closed
            } else {
                logger.info("IOException in reader thread: " + msg);
            }
        } catch (Exception ex) {
            logger.error("Exception in reader thread", ex);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("Done reading, setting isReading to false");
            }
            // Clearing the flag lets startNewReaderThread launch a replacement. It must run on
            // every exit path.
            isReading.set(false);
        }
	}

	@Override
	public void setDiscoveryPassiveRepeatTrendingInterval(long millis) {
		this.discoveryPassiveRepeatTrendingInterval = millis;
	}

	@Override
	public void setCollectionPassiveRepeatTrendingInterval(long millis) {
		this.collectionPassiveRepeatTrendingInterval = millis;
	}

	@Override
	public long getDiscoveryPassiveRepeatTrendingInterval() {
		return this.discoveryPassiveRepeatTrendingInterval;
	}

	@Override
	public long getCollectionPassiveRepeatTrendingInterval() {
		return this.collectionPassiveRepeatTrendingInterval;
	}

	@Override
	public long getPassivePollTimeout() {
		return this.passivePollTimeout;
	}

	@Override
	public void setPassivePollTimeout(long millis) {
		this.passivePollTimeout = millis;
	}

	@Override
	public void stopSpyStream() {
		spyStream.stopSpySession();
	}

	/**
	 * Exposes the lock of this connection so other classes can use it to order
	 * their reading and trending requests.
	 * @return the lock this connection was created with
	 */
	public ReentrantLock getLock() {
		return lock;
	}

	private class TrendMessageRepeater extends Thread {
		private final String dlMsg;
		private final long interval;
		volatile boolean stopped;

		/**
		 * Creates and starts a new message repeater.
		 *
		 * @param threadName name of the thread
		 * @param dlMsg message to send repeatedly
		 * @param interval time between sends in milliseconds
		 */
		TrendMessageRepeater(String threadName, String dlMsg, long interval) {
			this.dlMsg = dlMsg;
			this.interval = interval;
			setName(threadName);
			// The thread starts from the constructor, so sending begins before the caller has the
			// reference.
			start();
		}

		@Override
		public void run() {
			// Send the message once per interval until stopped or interrupted.
			// Within the send() method some basic retries are performed that may fail.

			ConnectionStateDetails connStateDetails = DlinkServiceLocator.getDlinkDeviceService().
					getConnectionStateDetails(getConnectionId());
			while(!Thread.currentThread().isInterrupted() && !stopped) {

				try {

					// send the message
					send(dlMsg, null);

					// sleep interval
					Thread.sleep(interval);

				} catch (IOException e) {
					// send had a problem ...
					// if this is a cluster, mark the master as unavailable
					logger.debug("TrendMessageRepeater breaks with error: ", e);

					// Send failures caused by this thread being stopped or interrupted are not
					// reported as the master being unavailable.
					if(connStateDetails != null && !Thread.currentThread().isInterrupted() && !stopped) {
						connStateDetails.getMasterResponseCounter().setUnavailable();
						connStateDetails.setMasterUnavailable();
					}
				} catch(InterruptedException e) {
					// The Sleep interrupted exception gets thrown
					logger.debug("TrendMessageRepeater was interrupted from sleep. Sender is stopped and nulled.");
					Thread.currentThread().interrupt();
				}
			}
		}
		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (!isClosed()) {
			logger.info("Closing DLink connection instance {} on behalf of caller", this);
		}
		try {
			logger.debug("Begin finalizing DLink persistent connection {}", this);
			super.finalize();
			// Runs close() even if the instance was closed already. disconnect tolerates missing
			// reader, sender and transport.
			close();
			logger.debug("End finalizing DLink connection {}", this);

		} catch (Throwable t) {
			logger.error("Failed to finalize DLink persistent connection", t);
			throw t;
		}
	}

	private boolean isClosed() {
		return closed.get();
	}

	@Override
	public void close() throws IOException {
		try {
			// The repeater is stopped before disconnecting. closed is set only if disconnect does
			// not throw.
			this.stopTrendingSenderThreadAndWaitForCompletion();
		} finally {
			disconnect();
		}
		closed.set(true);
	}

    private void setConnectedState() {
        setConnectionState(ConnectionStateEnum.CONNECTED);
    }

    private void setDisconnectedState() {
        setConnectionState(ConnectionStateEnum.DISCONNECTED);
    }

    private void setConnectionState(ConnectionStateEnum state) {
        Preconditions.checkArgument(state != null, "Connection state must not be null");
        this.connectionState = state;
    }

}
