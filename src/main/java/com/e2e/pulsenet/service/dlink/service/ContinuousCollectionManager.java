package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.MdsData;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryProblem;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryResult;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.DLinkControlCodeEnum;
import com.e2e.pulsenet.service.dlink.common.DLinkPersistentConnection;
import com.e2e.pulsenet.service.dlink.common.DPCControlResponse;
import com.e2e.pulsenet.service.dlink.common.DPCDeviceResponse;
import com.e2e.pulsenet.service.dlink.common.DPCResponse;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.pulsenet.service.dlink.exception.ContinuousConnectionRemovalException;
import com.e2e.pulsenet.service.dlink.message.DLinkMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatException;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatter;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgInfo;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.util.ResponseTopologyMapper;
import com.e2e.pulsenet.service.dlink.util.TopologyUtils;
import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.DiscoveryProblem;
import com.e2e.stingray.core.data.model.schedule.ScheduleTimeUnit;
import com.e2e.stingray.core.service.task.Task;
import com.e2e.stingray.core.service.task.TaskService;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Continuous collection manager with two queues, an input queue and an output queue. 
 * {@link RequestSender} periodically checks the persistent connections for timeouts and sends the next register
 * request when the current poll cycle is done.
 * The responses from the Master are placed into the input queue and processed. Possible response types are control message or 
 * response received from the Master. 
 * <ul>
 * <li>As far as control message is received, synchronize on {@link AbstractPersistentConnectionStateDetails}, 
 * update the suspended state, optionally stop the trending sender thread and queue the response to the outputQueue</li>
 * <li>As far as Master response is received from the persistent connection, synchronize on the 
 * {@link ConnectionState#getConnectionStateDetails()}, mark the master available, record the seen unit id 
 * and queue the response to the outputQueue</li>
 * </ul>
 * <p/>
 * A thread takes the responses from the outputQueue and processes them, submitting the results with the {@link DataSubmitter}.
 */
@ApplicationScoped
public class ContinuousCollectionManager implements Runnable {

    /**
     * Logger instance.
     */
    private static final Logger logger = LoggerFactory.getLogger(ContinuousCollectionManager.class);

    /**
     * Request Id set on the discovery result of the passive collection.
     */
    private static final String CONTINUOUS_REQUEST_ID = "dlink";

    /**
     * Sending Request every 15 sec
     * {@link RequestSender} runs in this interval.
     */
    private static final long SEND_REQUEST_CHECK_FREQ = 15 * 1000;

    /** DPC responses received for all device connections. */
    private final BlockingQueue<DPCResponse> inputQueue = new LinkedBlockingQueue<DPCResponse>();

    /**
     * Processed responses, taken by the ResponseSubmitter thread.
     */
    private final BlockingQueue<DPCResponse> outputQueue = new LinkedBlockingQueue<DPCResponse>();

    /** Cache of radios of newly discovered devices. */
    private final Cache<String, Device> discoveredDevices = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS).build();

    /** Discovery result of the passively discovered devices. */
    private DlinkDiscoveryResult discoveryResults;
    
    /**
     * Opens, looks up and removes the persistent connections; add, remove, addOrUpdateConnection
     * and getPersistentConnection all go through it.
     */
    @Inject
    private ConnectionManager connectionManager;

    /**
     * Supplies ConnectionState and state details per connection; the response-handling methods
     * look state up here rather than in connectionStateMap.
     */
    @Inject
    private DlinkDeviceService dlinkDeviceService;

    /**
     * Used on the input thread for cold cluster updates and on the ResponseSubmitter thread for
     * discovery and collection submission.
     */
    @Inject
    private DataSubmitter dataSubmitter;

    /**
     * Schedules RequestSender at a fixed rate from start.
     */
    @Inject
    private TaskService taskService;

    /**
     * Null until start and again after stop cancels it, which is why stop checks it first.
     */
    private Task requestSenderTask;

    /**
     * Continuous Collection Manager thread.
     */
    private Thread ccmThread;

    /**
     * Drains outputQueue; stop ends it by interrupting it, which makes outputQueue.take throw and
     * sets the submitter's done flag.
     */
    private Thread responseSubmitterThread;

    /**
     * Holds one daemon thread named pn-Sentinel that runs only the sentinel loop; stop shuts it
     * down after cancelling the sentinel future.
     */
    private ExecutorService executorService;

    /** Disconnects persistent connections whose write has been running too long. */
    private Future<?> sentinel;

    /**
     * Must be called once before responses can flow. It creates the discovery result that
     * sendNewDiscoveryResult fills, and starts the input thread (this Runnable), the response
     * submitter, the RequestSender task and the sentinel.
     */
    public void start() {

        // Kept for the manager's lifetime; every passively discovered device is added to it, and
        // each later submission sends the whole accumulated result.
        discoveryResults = new DlinkDiscoveryResult(CONTINUOUS_REQUEST_ID);

        ccmThread = new Thread(this, "pn-DLink Continuous Collection Manager");
        ccmThread.start();

        responseSubmitterThread = new Thread(new ResponseSubmitter(), "pn-DLink Continuous Response Submitter");
        responseSubmitterThread.start();

        // The first run comes one interval (15 000 ms) after start, then every 15 000 ms; a run
        // that starts while another holds RequestSender's runningLock returns at once.
        requestSenderTask = taskService.scheduleAtFixedRate(new RequestSender(), SEND_REQUEST_CHECK_FREQ, SEND_REQUEST_CHECK_FREQ, ScheduleTimeUnit.MILLISECONDS);

        executorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("pn-Sentinel").setDaemon(true).build());
        sentinel = executorService.submit(new Runnable() {
            @Override
            public void run() {
                // The loop ends once the interrupt flag is set, either by stop's cancel(true) or
                // by the catch below, which restores the flag after an interrupted sleep.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        logger.debug("Sentinel going to sleep for 15s");
                        Thread.sleep(15000L);
                        logger.debug("Sentinel woke up after 15s, starting to check connection states");
                        // connectionStateMap is a ConcurrentHashMap, so this weakly consistent
                        // iteration keeps going while add or remove change the map on other
                        // threads.
                        for (ConnectionState connState : connectionStateMap.values()) {
                            if (Thread.currentThread().isInterrupted()) {
                                logger.debug("Received interrupt");
                                break;
                            }
                            // getConnection also copies the state's passive repeat intervals and
                            // poll timeout onto the connection, so each sentinel pass refreshes
                            // those settings before the timeout test.
                            DLinkPersistentConnection conn = connState != null ? getConnection(connState) : null;
                            // The timeout test is left to the connection, with the state's passive
                            // response gap as the allowed write duration; states with no
                            // persistent connection are skipped.
                            if (conn != null && conn.isWriteTimeoutExceeded(connState.getPassiveResponseGap())) {
                                logger.debug("Killing " + conn + " because it has been running since " + conn.getWriteStartTime());
                                // An IOException from disconnect is caught outside the for loop,
                                // so it ends the current pass over the map and the thread sleeps
                                // again before checking the rest.
                                conn.disconnect();
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.debug("Encountered InterruptedException, interrupting thread");
                        // Catching InterruptedException cleared the flag; setting it again is what
                        // lets the while test end the loop.
                        Thread.currentThread().interrupt();
                    } catch (IOException e) {
                        logger.debug("Encountered IOException: " + e.getMessage());
                    }
                }
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////
    // ////////////////////// Methods to add/update/remove connection //////////
    // /////////////////////////////////////////////////////////////////////////
    private void add(ConnectionId connId) {
        // Order matters here. The connection is established before the lookup below, and the state
        // goes into connectionStateMap so the sentinel, removeNotIn and removeAll can see it.
        logger.debug("adding connectionState collection for: " + connId);

        connectionManager.establishPersistentConnection(connId);
        connectionStateMap.put(connId, dlinkDeviceService.getConnectionState(connId));

        DLinkPersistentConnection conn = getPersistentConnection(connId);
        if (conn != null) {         
            // The trending queue forwards offers to inputQueue, which routes this connection's
            // responses to the run loop; remove sets it back to null to stop that flow.
            conn.setContinuousTrendingQueue(createContinuousTrendingQueue());
        }
    }

    /**
     * Each master is taken by serial number and unit ID; masters already in the connection's map
     * keep their existing Device.
     */
    private void addMastersIfNewlyDiscovered(ConnectionId connId, Collection<Device> masters, boolean isAuthorized) {
        for (Device master : masters) {
            addMasterIfNewlyDiscovered(connId, master.getDataAsString(CoreDeviceData.SERIAL_NUMBER), master.getDataAsString(CoreDeviceData.UNIT_ID), isAuthorized);
        }
    }

    /**
     * If the given master has not been seen before, add it to the connection-specific map of devices
     * continuously discovered by the master.
     * 
     * @param connId Connection ID
     * @param serialNumber Serial number of the master
     * @param unitId Unit ID of the master
     * @param isAuthorized true if the master is an authorized Device and false if it is discovered
     * @return the corresponding Device, either one that was already saved in the device map, or a
     * newly-created access point radio
     */
    private Device addMasterIfNewlyDiscovered(ConnectionId connId, String serialNumber, String unitId, boolean isAuthorized) {
        // The per-connection map is keyed by serial number, so a second master with the same
        // serial reuses the Device stored first.
        Map<String, Device> serialNumberToAccessPointMap = getSerialNumberToAccessPointMap(connId);
        Device master = serialNumberToAccessPointMap.get(serialNumber);
        if (master == null) {
            // New entries become discovery access points tied to the connection's IP address and
            // port (as text), and are then given network mode NONE.
            master = TopologyUtils.createPnSdDiscoveryAccessPoint(serialNumber, unitId, isAuthorized, connId.getIpAddress(),
                    String.valueOf(connId.getPort()));
            master.setData(MdsData.NETWORK_MODE, NetworkMode.NONE.toProperty());
            serialNumberToAccessPointMap.put(serialNumber, master);
        }
        return master;
    }

    private Map<String, Device> getSerialNumberToAccessPointMap(ConnectionId connId) {
        // computeIfAbsent on the concurrent map leaves at most one inner map stored per
        // connection, even when caller threads and the ResponseSubmitter thread ask at once.
        return continuouslyDiscoveredDevicesByMaster.computeIfAbsent(connId, k -> Maps.newConcurrentMap());
    }

    /**
     * Cached devices discovered passively via continuous collection for each master. Written by the
     * callers of addOrUpdateConnection and remove and by the ResponseSubmitter thread.
     */
    private final Map<ConnectionId, Map<String, Device>> continuouslyDiscoveredDevicesByMaster = Maps.newConcurrentMap();

    /**
     * Only resets the availability list, sized by the forgive-missed-responses count; the open
     * connection and its trending queue are left as they are.
     */
    private void update(ConnectionId connId) {
        ConnectionState connectionState = dlinkDeviceService.getConnectionState(connId);
        connectionState.resetAvailabilityList(connectionState.getForgiveMissedResponses());
    }

    //check if the current authorized device is cached and can be discovered
    public void updateAuthDevices() {
        // Authorized devices are narrowed to the licensed, not blacked-out ones, and their serial
        // numbers are put in a set for the checks below.
        Collection<Device> licensedNotBlackedoutDevices = DLinkUtils.findLicensedNotBlackedoutDevices(dlinkDeviceService.getAllAuthorizedDevices());
        Collection<String> licensedNotBlackedoutSerialNumbers = Sets.newHashSet(DLinkUtils.getSerialNumbers(licensedNotBlackedoutDevices));
        for (ConnectionState connState : dlinkDeviceService.getConnectionStates()) {

            //if any of cached device is suddenly revoked to be authorized or removed
            //that should be taken off into discovery state
            boolean cachedDeviceNoLongerAuthorized = !CollectionUtils.containsAny(licensedNotBlackedoutSerialNumbers, connState.getMasterSerialNumbers());
            // containsAny keeps a state's radio masters while any of its master serials is still
            // licensed. Masters {B, C} against licensed {A, B} are kept, masters {C} are reset,
            // and a state with no master serials is reset.
            if (cachedDeviceNoLongerAuthorized) {
                connState.resetRadioMasters();
            }
        }
    }

    /**
     * Resets the active radio master of the connection state of the given device.
     * 
     * @param dev
     */
    protected void clearCacheForMaster(Device dev) {
        // A device without a connection state is ignored, and only the ACTIVE radio master is
        // reset, leaving the PASSIVE one used by continuous collection.
        ConnectionState connState = dlinkDeviceService.getConnectionState(dev);
        if (connState != null) {
            connState.resetRadioMaster(ConnectionStateDetails.RadioMasterIndex.ACTIVE);
        }
    }

    /**
     * The connection is keyed by the current master. An already open persistent connection only
     * has its availability reset; otherwise a new connection is opened and registered for
     * monitoring.
     */
    public void addOrUpdateConnection(ConnectionStateDetails connStateDetails) {
        Device master = connStateDetails.getCurrentMaster();
        ConnectionId connId = ConnectionId.getConnectionId(master);
        if (connectionManager.isPersistentConnectionOpen(connId)) {
            update(connId);
        } else {
            add(connId);
        }
        //check if there is new master-slave connection found
        //assuming all newly discovered masters are authorized
        addMastersIfNewlyDiscovered(connId, connStateDetails.getMastersByConnectionId(connId), true);
    }

    /**
     * outputQueue is an unbounded LinkedBlockingQueue, so offer returns false only if its
     * Integer.MAX_VALUE capacity is reached.
     */
    private boolean addMessage(DPCResponse message) {
        return outputQueue.offer(message);
    }

    /**
     * Control responses built here skip the run loop's process step and go straight to the
     * ResponseSubmitter thread.
     */
    private boolean addMessage(AbstractPersistentConnectionStateDetails connectionStateDetails, DLinkControlCodeEnum message) {
        // Create a control response and queue it to the outputQueue
        return addMessage(connectionStateDetails.createControlResponse(message));
    }

    /**
     * Stop passively monitoring connection.
     * 
     * @param connId {@link ConnectionId} of the connection to stop
     * @throws ContinuousConnectionRemovalException 
     */
    public void remove(ConnectionId connId) throws ContinuousConnectionRemovalException {
        // The state leaves connectionStateMap first so the sentinel and removeNotIn stop seeing
        // it. Then the trending queue is detached so no more responses reach inputQueue,
        // discovered devices are dropped, the connection is removed and SHUTDOWN_CONTINUOUS is
        // queued. A failure is wrapped in ContinuousConnectionRemovalException, and the steps
        // after it do not run.
        try {
            connectionStateMap.remove(connId);
                        
            DLinkPersistentConnection conn = getPersistentConnection(connId);
            if (conn != null) {
                conn.setContinuousTrendingQueue(null);
            }
            continuouslyDiscoveredDevicesByMaster.remove(connId);
            connectionManager.removePersistentConnection(connId);
            // processControlResponse only logs SHUTDOWN_CONTINUOUS; it triggers no submission.
            addMessage(new DPCControlResponse(DLinkControlCodeEnum.SHUTDOWN_CONTINUOUS, connId));
        } catch (Exception e) {
            throw new ContinuousConnectionRemovalException(e);
        }
    }

    /**
     * Stop passively monitoring all connections except the ones in the given set.
     * 
     * @param preserve Collection of {@link ConnectionId}s for connections to preserve
     * @throws ContinuousConnectionRemovalException 
     */
    public void removeNotIn(Set<ConnectionId> preserve) throws ContinuousConnectionRemovalException {
        // A null or empty preserve set removes every monitored connection.
        if (CollectionUtils.isEmpty(preserve)) {
            removeAll();
        } else {
            Predicate<ConnectionId> notPreservePredicate = new Predicate<ConnectionId>() {
                @Override
                public boolean apply(ConnectionId connId) {
                    return !preserve.contains(connId);
                }
            };
            // Sets.filter gives a live view over the map's key set; remove deletes from the map
            // while removeAll walks the view, which the ConcurrentHashMap's weakly consistent
            // iterator allows.
            removeAll(Sets.filter(connectionStateMap.keySet(), notPreservePredicate));
        }
    }

    /**
     * Stop passively monitoring all connections.
     * @throws ContinuousConnectionRemovalException 
     */
    public void removeAll() throws ContinuousConnectionRemovalException {
        // Passes the live key set, so keys removed during the loop are not visited again.
        removeAll(connectionStateMap.keySet());
    }

    /**
     * A failure does not stop the loop. Each failing connection is logged and the rest are still
     * removed, and only the last exception is rethrown. For ids a, b, c where a and c fail, both
     * are logged, b is removed and c's exception is thrown.
     */
    private void removeAll(Set<ConnectionId> connIdSet) throws ContinuousConnectionRemovalException {
        if (CollectionUtils.isEmpty(connIdSet)) {
            return;
        }
        ContinuousConnectionRemovalException exception = null;
        
        for (ConnectionId connId : connIdSet) {
            try {
                remove(connId);
            } catch (ContinuousConnectionRemovalException e) { 
                logger.error("Failed to remove connection for connId=" + connId, e); 
                exception = e; 
            }
        }
        if (exception != null) { 
            throw exception; 
        }
    }

    /**
     * Input thread body: takes each response from inputQueue, runs the matching process method,
     * and forwards the response to outputQueue unless that method returned false.
     */
    @Override
    public void run() {
        logger.debug("<run>receiver thread started");
        DPCResponse response;

        // Thread.interrupted clears the flag; an interrupt while blocked in take ends the loop
        // through the catch below instead.
        while (!Thread.interrupted()) {

            try {
                response = inputQueue.take();
                logger.debug("<run>>>> CCM got response ... " + response);
            } catch (InterruptedException e) {
                logger.debug("<run>CCM is interrupted ... exiting");
                break;
            }

            try {
                boolean processed;
                // isControlMsg picks the cast, so a response reporting a control message must be a
                // DPCControlResponse, and any other must be a DPCDeviceResponse.
                if (response.isControlMsg()) {
                    processed = process((DPCControlResponse)response);
                } else {
                    processed = process((DPCDeviceResponse)response);
                }

                // Responses with no state details or connection state stop here and never reach
                // ResponseSubmitter.
                if (!processed) {
                    continue;
                }
            } catch (Exception e) {
                // After an exception, control falls through to addMessage, so the response is
                // still forwarded to outputQueue.
                logger.error("<run>CCM got error before synchronization ", e);
            }

            if (!addMessage(response)) {
                logger.error("<run>outputQueue is full. response discarded");
                continue;
            }
        }
    }

    /**
     * Changes the state details under their monitor, so RequestSender, which locks the same kind
     * of object, does not see a half-applied change. Only SUSPEND_CONTINUOUS and RESUME_CONTINUOUS
     * change anything; any other code passes through as processed.
     */
    private boolean process(DPCControlResponse controlResponse) {
        boolean isProcessed = true;
        AbstractPersistentConnectionStateDetails connStateDetail = controlResponse.retrieveConnectionStateDetails();
        if (connStateDetail != null) {
            synchronized (connStateDetail) {
                boolean stopTrendingSenderThread = false;
                switch (controlResponse.getControlCode()) {
                    case SUSPEND_CONTINUOUS:
                        // stop collection
                        connStateDetail.setSuspended(true);
                        logger.debug("<run>>>> Killing the submitter as we got a SUSPEND_CONTINUOUS message");

                        stopTrendingSenderThread = true;
                        break;
                    case RESUME_CONTINUOUS:
                        // restart collection
                        connStateDetail.setSuspended(false);
                        logger.debug("<run>>>> Starting the submitter as we got a RESUME_CONTINUOUS message");
                        break;
                    default:
                        break;
                }
                // The stop-and-wait happens only when the passive repeat trending interval is
                // above 0, and it runs while this monitor is held.
                if (stopTrendingSenderThread && connStateDetail.getCollectionPassiveRepeatTrendingInterval() > 0) {
                    connStateDetail.stopTrendingSenderThreadAndWaitForCompletion();
                }
            }
        } else {
            logger.info("There is no connection detail associated with response" + controlResponse
                    + ". It could be the corresponding device was not authorized");
            // Returning false keeps the response out of outputQueue.
            isProcessed = false;
        }
        return isProcessed;
    }

    /**
     * Preprocess DPC responses. 
     */
    private boolean process(DPCDeviceResponse deviceResponse) {
        // isProcessed turns false only when there is no connection state; an exception later on is
        // logged at debug level and the response still counts as processed.
        boolean isProcessed = true;
        try {
            ConnectionState connState = dlinkDeviceService.getConnectionState(deviceResponse.getConnectionId());

            if (connState == null) {
                logger.info("There is no connection state with connection id="
                        + deviceResponse.getConnectionId() + ". It could be the corresponding device was not authorized");
                isProcessed = false;
            } else {

                // The master is marked available before the monitor is taken, so the mark stays
                // even if the locked block below throws.
                ConnectionStateDetails connStateDetails = connState.getConnectionStateDetails();
                //mark master available
                connStateDetails.setMasterAvailable();

                synchronized (connStateDetails) {
                    processResponseReceivedForMaster(connStateDetails);

                    DLinkMsgInfo dlinkMsgInfo = deviceResponse.getMsgInfo();
                    if (dlinkMsgInfo != null) {

                        // The unit address is turned into text (12 becomes "12"), the form used by
                        // the master unit ID check and the seen-unit set.
                        String unitId = String.valueOf(dlinkMsgInfo.getUnitAddr());
                        // Only the first poll from a unit that is not one of the masters counts.
                        // It sets the flag that stops RequestSender from sending
                        // TIME_OUT_WITH_NO_POLL and restarts the poll timer.
                        // Responses from the masters' own unit IDs do not set it.
                        if (!connState.isPollReceivedFromFirstRemote() && !connState.hasMasterWithUnitId(unitId)) {
                            connState.setPollReceivedFromFirstRemote(true);
                            connState.resetTimedOutTime(AbstractPersistentConnectionStateDetails.CONTINUOUS_POLL_TIMER);
                            logger.debug("<run>>>> Master " + connState.getMasterSerialNumbers() + " is polled");
                        }
                        // Recorded for every response that carries message info, masters included,
                        // whether or not the first-remote flag was set above.
                        connState.addSeenUnitId(unitId);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("<run>CCM got error", e);
        }
        return isProcessed;
    }

    /**
     * Runs under the caller's lock on connStateDetails; non-cluster connections and clusters that
     * need no update event submit nothing.
     */
    private void processResponseReceivedForMaster(ConnectionStateDetails connStateDetails) {
        // submit a cold cluster update if the cluster needs one
        if (connStateDetails.isCluster() && connStateDetails.isClusterUpdateEventNeeded()) {
            dataSubmitter.submitColdClusterUpdate(connStateDetails);
        }
    }

    /**
     * Periodically checks the persistent connections for timeouts and sends the next register request
     * when the current poll cycle is done.
     */
    private class RequestSender implements Runnable {
        /**
         * With tryLock, only one run does the work at a time; a run finding the lock held returns
         * at once, and the finally block releases it.
         */
        private final Lock runningLock = new ReentrantLock();

        private boolean isTrendingSenderThreadNotAlive(AbstractPersistentConnectionStateDetails connectionStateDetails) {
            return !connectionStateDetails.isTrendingSenderThreadAlive();
        }

        /**
         * Becomes true once timeouts plus seen unit IDs reach the available device count. With 5
         * available devices, 2 timeouts and 2 seen IDs give 4 (false); one more timeout gives 5
         * (true).
         */
        private boolean isMoreRequestsSentThanAvailableDevices(AbstractPersistentConnectionStateDetails connectionStateDetails) {
            return (connectionStateDetails.getCollectionTimedOutCount() + connectionStateDetails.getAlreadySeenUID().size()) >= connectionStateDetails.getAvailableDeviceCount();
        }

        /**
         * Checks if any of the connections are timed out and performs these actions;
         * <li> 1. Sends TIME_OUT_WITH_NO_POLL if the poller timed out without a response from any Remote
         * <li> 2. Counts the timeout while the current register is still in progress, otherwise
         * ends the poll and sends the next register
         */
        @Override
        public void run() {

            // A run that cannot get the lock returns without touching any state and leaves the
            // work to a later scheduled run.
            if (!runningLock.tryLock()) {

                return;

            }

            logger.debug("run() start");

            try {

                // One timestamp is taken per run and used for every connection's timeout checks,
                // so all connections are judged against the same instant.
                long now = System.currentTimeMillis();

                for (AbstractPersistentConnectionStateDetails connectionStateDetails : dlinkDeviceService.getAllPersistentConnectionStateDetails()) {

                    // Thread.interrupted clears the flag; returning here still unlocks through the
                    // finally block.
                    if (Thread.interrupted()) {

                        return;
                    }

                    // State details without persistent connections are skipped entirely, including
                    // the poll-timeout report below.
                    if (!connectionStateDetails.hasPersistentConnections()) {

                        continue;
                    }

                    // Held while deciding and sending, so the input thread's suspend/resume and
                    // poll bookkeeping on this object wait until the connection has been handled.
                    synchronized (connectionStateDetails) {

                        // Both timeout flags are read before any timer reset below, so restarting
                        // the poll timer in this pass does not change the register decision.
                        boolean isPassivePollerTimedOut = connectionStateDetails.isPassivePollerTimedOut(now);

                        boolean isContinousCollectionTimedOut = connectionStateDetails.isContinousCollectionTimedOut(now);

                        logger.debug("Available devices={}; TimedOutCount={}; Already seen devices={}; poller timeout={}; collection timeout={}; system polled={}", 
                                connectionStateDetails.getAvailableDeviceCount(), connectionStateDetails.getCollectionTimedOutCount(), 
                                connectionStateDetails.getAlreadySeenUID().size(), isPassivePollerTimedOut,
                                isContinousCollectionTimedOut, connectionStateDetails.isPollReceivedFromFirstRemote());

                        // This runs before the suspended check, so a poller timeout with no Remote
                        // response is reported even for a suspended connection. The trending
                        // sender is stopped before the message is queued, and the poll timer
                        // is then restarted.
                        if (isPassivePollerTimedOut && !connectionStateDetails.isPollReceivedFromFirstRemote()) {

                            //no Remote responded before the poller timed out
                            logger.info("Poll for Master(s) " + connectionStateDetails.getMasterSerialNumbers() + " has timed out without a response from any Remotes, sending "
                                    + "TIME_OUT_WITH_NO_POLL");
                            // The trending sender is stopped and awaited before
                            // TIME_OUT_WITH_NO_POLL is queued, so the sub-network is marked
                            // unavailable and submitted only after that sender has stopped.
                            connectionStateDetails.stopTrendingSenderThreadAndWaitForCompletion();
                            addMessage(connectionStateDetails, DLinkControlCodeEnum.TIME_OUT_WITH_NO_POLL);
                            // Restarting the poll timer keeps the same missed poll from being
                            // reported again before a full poll timeout passes.
                            connectionStateDetails.resetTimedOutTime(AbstractPersistentConnectionStateDetails.CONTINUOUS_POLL_TIMER);
                        }

                        // For a suspended connection, register handling is skipped, and its
                        // collection timer is neither counted nor reset.
                        if (connectionStateDetails.isSuspended()) {

                            logger.debug("Connection state for " + connectionStateDetails.getConnectionDetailKey().getId() + " is suspended, skipping");

                            continue;
                        }

                        // The first register request goes to the else branch whatever the timers
                        // say.
                        boolean isFirstRegisterRequest = connectionStateDetails.isFirstRegisterRequest();

                        // It stays on the current register when the collection has not timed out,
                        // or when repeat trending is on and timeouts plus seen IDs are still below
                        // the available device count, or when no Remote has polled yet and the
                        // trending sender is alive. Otherwise it moves on. Example: timed out,
                        // interval nonzero, 5 devices, 1 timeout and 3 seen IDs give 4 < 5, so it
                        // stays and the count becomes 2.
                        if (!isFirstRegisterRequest && (

                        !isContinousCollectionTimedOut ||

                                (connectionStateDetails.getCollectionPassiveRepeatTrendingInterval() != 0 &&
                                        !isMoreRequestsSentThanAvailableDevices(connectionStateDetails)) ||

                                (!connectionStateDetails.isPollReceivedFromFirstRemote()
                                        && !isTrendingSenderThreadNotAlive(connectionStateDetails))

                        )) {

                            // While staying on the register, a collection timeout only raises the
                            // timed-out count and restarts the collection timer.
                            // Without a timeout nothing changes.
                            if (isContinousCollectionTimedOut) {

                                //current register is still in progress, count the timeout
                                connectionStateDetails.setCollectionTimedOutCount(connectionStateDetails.getCollectionTimedOutCount() + 1);

                                // Restarting the collection timer gives the current register
                                // another full period before the next timeout is counted.
                                connectionStateDetails.resetTimedOutTime(AbstractPersistentConnectionStateDetails.CONTINUOUS_COLLECTION_TIMER);

                                logger.debug("continuous collection timeout = reset continuous collection timeout");

                            }

                        } else {

                            logger.debug("Stopping the TrendingSenderRepeater thread in order to go to the next register.");

                            // A trending sender thread still alive is stopped, and the seen unit IDs
                            // and serial numbers of its register are cleared.
                            if (!isTrendingSenderThreadNotAlive(connectionStateDetails)) {

                                // Seen unit IDs and serial numbers are cleared only when a
                                // trending sender was still alive; otherwise they carry over into
                                // the next register.
                                connectionStateDetails.stopTrendingSenderThread();

                                connectionStateDetails.resetSeenUnitIds();

                                connectionStateDetails.resetSeenSerialNumbers();
                            }

                            // The serial numbers the master(s) actually reported decide below
                            // which members are flagged as reporting an unexpected serial number
                            // and which are matched.
                            Set<String> actualMasterSerialNumberSet = connectionStateDetails.getActualMasterSerialNumbers();

                            connectionStateDetails.updateMasterReportingUnexpectedSerialNumber(actualMasterSerialNumberSet);

                            Collection<? extends AbstractPersistentConnectionStateDetails> serialNumberUnmatchedDevices = connectionStateDetails.getSerialNumberUnmatchedMembers();

                            // Each unmatched member gets an
                            // INTERRUPT_POLL_INCONSISTENT_MASTER_SERIAL_NUMBER message on every
                            // pass that reaches here, so its sub-network is marked unavailable
                            // each time.
                            if (CollectionUtils.isNotEmpty(serialNumberUnmatchedDevices)) {

                                handleSerialNumberUnmatchedMasters(actualMasterSerialNumberSet, serialNumberUnmatchedDevices);

                            }

                            Collection<? extends AbstractPersistentConnectionStateDetails> serialNumberMatchedMembers = connectionStateDetails.getSerialNumberMatchedMembers();

                            if (CollectionUtils.isNotEmpty(serialNumberMatchedMembers)) {

                                for (AbstractPersistentConnectionStateDetails serialNumberMatchedMember : serialNumberMatchedMembers) {

                                    // Removal from inconsistentSerialNumbersReported logs the
                                    // recovery once and lets a later mismatch be warned about
                                    // again.
                                    if (inconsistentSerialNumbersReported.remove(serialNumberMatchedMember)) {

                                        logger.info("DLinkNetwork: {} (Serials={}) Data collections (previously halted) for master restarted as the master serial number and ASP record now in sync", 
                                                serialNumberMatchedMember.getConnectionIds().toString(), serialNumberMatchedMember.getMasterSerialNumbers().toString());

                                    }

                                }

                                // A next register is chosen and sent only when at least one member
                                // matches. With no matched members, nothing is sent and the
                                // collection timer is not restarted, so the timeout stays in
                                // effect for the next run.
                                int reg = connectionStateDetails.getNextRegister(now);

                                // END_OF_POLL, which makes ResponseSubmitter submit collected
                                // data, follows only a non-first register that was not the
                                // serial-number register; that register feeds discovery rather
                                // than collection.
                                if (!isFirstRegisterRequest && connectionStateDetails.getLastRegister() != DLinkConstants.REGISTER_SERIAL_NUMBER) {

                                    addMessage(connectionStateDetails, DLinkControlCodeEnum.END_OF_POLL);

                                    logger.debug("Sending End_Of_Poll message because: timeout is " + isContinousCollectionTimedOut);

                                }

                                // Used only in log messages; register 26, for example, reads
                                // "0x1a".
                                String registerInHex = "0x" + Integer.toHexString(reg);

                                // A new trending cycle is set up before the send, whether or not
                                // the send then succeeds.
                                connectionStateDetails.initializeNewContinuousTrending();

                                try {

                                    connectionStateDetails.sendContinuousTrending(reg);

                                    // lastRegister advances only on a successful send; after a
                                    // socket or I/O failure it keeps the previous register, while
                                    // the collection timer below is still restarted.
                                    connectionStateDetails.setLastRegister(reg);

                                } catch (SocketException e) {

                                    logger.warn("Master {} - Exception while sending trending message (exception = {}, current register={})",

                                            connectionStateDetails.getConnectionDetailKey().getId(), "SocketException", registerInHex);

                                } catch (IOException e) {

                                    logger.warn("Master {} - Exception while sending trending message (exception = {}, current register={})",

                                            connectionStateDetails.getConnectionDetailKey().getId(), "IOException", registerInHex);

                                }

                                if (logger.isDebugEnabled()) {

                                    logger.debug("sent a new register and reset the isPolled status " + reg + " (" + registerInHex + ") to " +

                                    connectionStateDetails.getConnectionDetailKey().getId());

                                    logger.debug(

                                    "Master: " + connectionStateDetails.getConnectionDetailKey().getId() + " (Serial=" + 

                                    actualMasterSerialNumberSet + ") - Passive data collection.. poll new register " 

                                            + registerInHex + "(" + reg + ")");

                                } else {

                                    logger.info("Master: {} (Serial={}) - Passive data collection.. poll new register",

                                            connectionStateDetails.getConnectionDetailKey().getId(), actualMasterSerialNumberSet.toString());

                                }

                                logger.debug("continuous collection timeout; poll new register: {}", registerInHex);

                                // Restarting the collection timer starts the timeout period for
                                // the register just sent.
                                connectionStateDetails.resetTimedOutTime(AbstractPersistentConnectionStateDetails.CONTINUOUS_COLLECTION_TIMER);

                            }

                        }

                    }
                }
            } finally {
                runningLock.unlock();
                logger.debug("run() end");
            }
        }

        /**
         * The warning is logged once per state details object while it stays in the set, since add
         * returns false for one already present, but the halt message is queued every time. The
         * set is a plain HashSet used only inside RequestSender.run, which runningLock limits to
         * one run at a time.
         */
        private void handleSerialNumberUnmatchedMasters(Set<String> actualMasterSerialNumberSet, Collection<? extends AbstractPersistentConnectionStateDetails> serialNumberUnmatchedDevices) {
            for (AbstractPersistentConnectionStateDetails device : serialNumberUnmatchedDevices) {

                if (inconsistentSerialNumbersReported.add(device)) {

                    logger.warn(
                            "DLinkNetwork: {} (Serials={}) Halting data collection for master and downstream remotes, could not find DLinkNetwork's serialNumber in serialNumbers({})",
                            device.getConnectionIds().toString(), device.getMasterSerialNumbers().toString(), actualMasterSerialNumberSet.toString());

                }

                addMessage(device, DLinkControlCodeEnum.INTERRUPT_POLL_INCONSISTENT_MASTER_SERIAL_NUMBER);
            }
        }
    }

    /** Connection state details already reported with a non-matching master serial number. */
    private final Set<AbstractPersistentConnectionStateDetails> inconsistentSerialNumbersReported = Sets.newHashSet();

    /**
     * Holds the connections this manager is monitoring, filled by add and emptied by remove. The
     * sentinel iterates it, and removeNotIn and removeAll take their keys from it; as a
     * ConcurrentHashMap it lets those iterations overlap with changes from other threads.
     */
    private final Map<ConnectionId, ConnectionState> connectionStateMap = new ConcurrentHashMap<>();

    /**
     * Output thread body: hands each response taken from outputQueue to processResponse until
     * interrupted.
     */
    private class ResponseSubmitter implements Runnable {
        private boolean done = false;

        @Override
        public void run() {
            while (!done) {
                try {
                    // take blocks while the queue is empty. An interrupt there ends the thread;
                    // any other exception is logged and the loop goes on with the next response.
                    processResponse(outputQueue.take());
                } catch (InterruptedException e) {
                    logger.debug("Interrupted while trying to get response", e);
                    done = true;
                } catch (Exception e) {
                    // should never be thrown indicate a bug elsewhere, log with stack trace
                    logger.error(">>> exception in processResponse", e);
                }
            }
        }
    }

    private void processResponse(DPCResponse dpcResponse) {
        logger.debug("Received response in the outputQueue " + dpcResponse);
        if (dpcResponse == null) {
            return;
        }

        // The same isControlMsg test as the input thread picks the handler and the cast.
        if (dpcResponse.isControlMsg()) {
            processControlResponse((DPCControlResponse)dpcResponse);
        } else {
            processDeviceResponse((DPCDeviceResponse)dpcResponse);
        }
    }

    /**
     * Each known code is logged by name, and an unknown code is logged as null. Only
     * TIME_OUT_WITH_NO_POLL, END_OF_POLL and INTERRUPT_POLL_INCONSISTENT_MASTER_SERIAL_NUMBER lead
     * to a submission.
     */
    private void processControlResponse(DPCControlResponse controlResponse) {
        AbstractPersistentConnectionStateDetails connStateDetail = controlResponse.retrieveConnectionStateDetails();
        if (connStateDetail == null) {
            logger.info("There is no connection state for response" + controlResponse);
        } else {
            String name;
            boolean submitCollection = false;
            switch (controlResponse.getControlCode()) {
                case SUSPEND_CONTINUOUS:
                    name = "SUSPEND_CONTINUOUS";
                    break;
                case RESUME_CONTINUOUS:
                    name = "RESUME_CONTINUOUS";
                    break;
                case SHUTDOWN_CONTINUOUS:
                    name = "SHUTDOWN_CONTINUOUS";
                    break;
                case START_CONTINUOUS:
                    name = "START_CONTINUOUS";
                    break;
                case TIME_OUT_WITH_NO_POLL:
                    name = "TIME_OUT_WITH_NO_POLL";
                    // The sub-network is marked unavailable before submitCollection runs after the
                    // switch, so the submission reflects the missed poll.
                    connStateDetail.markSubNetworkAsUnavailable();
                    submitCollection = true;
                    break;
                case END_OF_POLL:
                    name = "END_OF_POLL";
                    submitCollection = true;
                    // The failover event check runs before the submission, since submitCollection
                    // is called only after the switch.
                    connStateDetail.submitHRCFailoverEventIfRequired();
                    break;
                case INTERRUPT_POLL_INCONSISTENT_MASTER_SERIAL_NUMBER:
                    name = "INTERRUPT_POLL_INCONSISTENT_MASTER_SERIAL_NUMBER";
                    connStateDetail.markSubNetworkAsUnavailable();
                    submitCollection = true;
                    break;
                default:
                    name = null;
            }
            logger.debug("<processResponse>Processing control code: " + name);

            if (submitCollection) {
                submitCollection(connStateDetail, name);
            }
        }
    }

    /**
     * Runs on the ResponseSubmitter thread and looks the connection state up again, because remove
     * may run after the input thread accepted the response.
     */
    private void processDeviceResponse(DPCDeviceResponse deviceResponse) {
        ConnectionState connState = dlinkDeviceService.getConnectionState(deviceResponse.getConnectionId());
        // The connection was removed while its response was queued.
        if (connState == null) {
            return;
        }
        String response = deviceResponse.getResponse();
        logger.debug("<processResponse>Processing response: " + response);
        DLinkMsg responseMsg;
        try {
            // Unparseable responses, and responses of any type other than RESPONSE, are logged at
            // debug level and dropped.
            responseMsg = DLinkMsgFormatter.parse(response);
        } catch (DLinkMsgFormatException e) {
            logger.debug("<processResponse>invalid response: " + response, e);
            return;
        }

        if (!DLinkMsg.Type.RESPONSE.equals(responseMsg.getType())) {
            logger.debug("<processResponse>unexpected message type: " + responseMsg.getType());
            return;
        }

        DLinkResponseMsg msg = (DLinkResponseMsg) responseMsg;

        // The serial-number register drives passive discovery; every other register is mapped onto
        // the topology as collection data.
        switch (msg.getRegister()) {
            case DLinkConstants.REGISTER_SERIAL_NUMBER:
                String serialNumber = msg.getStringValue();
                // A serial number already belonging to a device in the cluster is not treated as a
                // discovery.
                if (DLinkUtils.findDeviceBySerialNumberInCluster(connState.getConnectionStateDetails(), serialNumber) == null) {
                    submitNewlyDiscoveredDevice(serialNumber, msg, connState);
                }
                break;
            default:
                logger.debug("<processResponse>send message for " + msg.getUnitAddr() + " msg " + msg);
                mapDLinkResponseToTopology(msg, connState.getConnectionId());
                break;
        }
    }

    /**
     * A serial number must be seen twice on a connection before it is reported. The first sighting
     * only records it among the seen serial numbers, and the second calls sendNewDiscoveryResult.
     * Reported radios are cached under "serial:unitId", for example "S100:7", for one day after
     * writing, so the same pair is not reported again in that time.
     */
    private void submitNewlyDiscoveredDevice(String serialNumber, DLinkResponseMsg msg, ConnectionState connState) {
        String unitId = Integer.toString(msg.getUnitAddr());
        String key = serialNumber + ":" + unitId;
        if (discoveredDevices.getIfPresent(key) == null) {   

            logger.debug("Found new device with serial number " + serialNumber);

            if (connState.getAlreadySeenSerialNumbers().contains(serialNumber)) {
                Device radio = sendNewDiscoveryResult(serialNumber, unitId, connState.getConnectionStateDetails(),
                                connState.getConnectionId());
                // A null result is not cached, so later sightings of the same pair try again.
                if (radio != null) {
                    discoveredDevices.put(key, radio);
                }
            } else {
                connState.addSeenSerialNumber(serialNumber);
            }
        }
    }

    /**
     * Maps a register response onto the connection's PASSIVE radio master, or onto a remote found
     * by unit ID, and returns that master. It returns null when the state or master is missing or
     * the master last reported an unexpected serial number.
     */
    private Device mapDLinkResponseToTopology(DLinkResponseMsg msg, ConnectionId connId) {
        String unitId = String.valueOf(msg.getUnitAddr());
        logger.debug("<mapDLinkResponseToTopology>received message: " + connId + " unitId: " + unitId + " msg " + msg);

        ConnectionState connState = dlinkDeviceService.getConnectionState(connId);
        if (connState == null) {
            logger.info("Master: {} - Missing connection state object: Unable to map response to topology",
                    connId.toString());
            return null;
        }

        if (connState.isMasterReportingUnexpectedSerialNumber()) {
            logger
                    .warn(
                            "Master: {} (Serial={}) - Skipping DLink response as DLink Master last reported an unexpected serial number (message = {})",
                            connId.toString(), connState.getMasterSerialNumbers().toString(), msg.toString());
            return null;
        }

        Device masterDevice = connState.getRadioMaster(ConnectionStateDetails.RadioMasterIndex.PASSIVE);

        if (masterDevice == null) {
            logger.warn("Master not found for connection: {}", connId.toString());
            return null;
        }

        // The count of authorized masters with this unit ID picks the path. None means a possible
        // Remote, one is used as is, two are resolved only for an X790 pair, and three or more
        // stay unmatched.
        Collection<Device> devices = connState.findAuthorizedMastersByUnitId(unitId);
        Device device = null;

        switch (devices.size()) {
            case 0:
                break;
            case 1:
                device = Iterables.getOnlyElement(devices);
                break;
            case 2:
                Device master1 = devices.toArray(new Device[0])[0];
                Device master2 = devices.toArray(new Device[0])[1];
                // Both masters must share a model and that model must be X790; the active one is
                // the master whose serial equals the connection's actual master serial number.
                if (StringUtils.equals(master1.getDataAsString(CoreDeviceData.MODEL), master2.getDataAsString(CoreDeviceData.MODEL))
                        && DLinkRadioType.get(master1.getDataAsString(CoreDeviceData.MODEL)) == DLinkRadioType.X790) {
                    final String sn = connState.getConnectionStateDetails().getActualMasterSerialNumber();
                    // Iterables.find throws NoSuchElementException when neither master has that
                    // serial; the exception leaves this method and is logged by ResponseSubmitter.
                    device = Iterables.find(devices, new Predicate<Device>() {
                        @Override
                        public boolean apply(Device master) {
                            return StringUtils.equals(master.getDataAsString(CoreDeviceData.SERIAL_NUMBER), sn);
                        }
                    });
                    logger.debug("X790 cluster(" + connState + ")'s active master is (" + device + ")");
                } else {
                    logger
                            .info(
                                    "Mapping response({}) find Master({}) and Master({}) have same unitAddress but not X790 model",
                                    msg.toString(), master1.toString(), master2.toString());
                }
                break;
            default:
                // more than two masters with the same unit address are not matched
        }

        if (CollectionUtils.isNotEmpty(devices)) {
            if (device == null) {
                logger.info("Could not found matched master in collection[" + devices + "]");
            } else {
                // The matched master's serial only drives the cold cluster failover check. The
                // response itself is mapped onto the PASSIVE radio master, which is then marked
                // fully available.
                connState.getConnectionStateDetails().sendColdClusterFailoverIfRequired(
                        device.getDataAsString(CoreDeviceData.SERIAL_NUMBER));

                ResponseTopologyMapper.mapResponse(msg, masterDevice, masterDevice, connState.getRadioType(),
                        ConnectionStateDetails.RadioMasterIndex.PASSIVE);
                connState.resetMasterAvailability();
                logger.debug("set master available: {}", masterDevice.getId());
                masterDevice.setData(CoreDeviceData.AVAILABILITY, 100d);
                masterDevice.setData(CoreDeviceData.AVAILABLE, true);
            }

        } else {
            // With no authorized master on this unit ID, only a downstream device of the cluster
            // with that unit ID is mapped; other unit IDs are logged and dropped.
            Device remoteDevice = DLinkUtils.findDeviceByUnitId(connState.getConnectionStateDetails()
                    .getDownstreamDevices(), unitId);
            if (remoteDevice != null) {
                logger.debug("<mapDLinkResponseToTopology>Found authorized Remote under Master "
                        + connState.getMasterSerialNumbers());
                Device remote = createClusterRemote(remoteDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER),
                        masterDevice, connState.getConnectionStateDetails());
                ResponseTopologyMapper.mapResponse(msg, remote, masterDevice, connState.getRadioType(),
                        ConnectionStateDetails.RadioMasterIndex.PASSIVE);
            } else {
                logger.debug("<mapDLinkResponseToTopology>couldn't find authorized Remote with unitId " + unitId
                        + " under expected Master " + connState.getMasterSerialNumbers());
            }

        }

        return masterDevice;
    }

    /**
     * Remotes are reused from the remotes-to-submit cache by serial number, so repeated responses
     * from one remote in a cycle update a single Device. A new one gets role Remote, a parent
     * derived from the master and a reset availability counter, and is marked available.
     */
    private Device createClusterRemote(String serialNumber, Device masterDevice,
            ConnectionStateDetails connStateDetails) {
        Device remote;
        PnSdRadioCache radioCache = connStateDetails.getRemotesToSubmit();
        remote = radioCache.get(serialNumber);
        if (remote == null) {
            remote = TopologyUtils.createSdRadio(serialNumber);
            remote.setData(CoreDeviceData.ROLE, "Remote");
            TopologyUtils.setParentForRemote(remote, getParentDeviceForRemote(masterDevice, connStateDetails));

            radioCache.add(remote);
            connStateDetails.resetRemoteAvailability(remote.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
            logger.debug("set remote available: {}", remote.getId());
            remote.setData(CoreDeviceData.AVAILABILITY, 100d);
            remote.setData(CoreDeviceData.AVAILABLE, true);
        }
        return remote;
    }

    /**
     * With no active masters nothing is submitted, and the remote cache is left as it is.
     * Otherwise masters and remotes get availability and timestamps, and the collection is
     * submitted. Only after submitCollectionResults returns are the remote cache cleared and the
     * PASSIVE radio master reset for the next cycle.
     */
    private void submitCollection(AbstractPersistentConnectionStateDetails connStateDetail, String controlCode) {
        Set<Device> activeMasters = connStateDetail.getActiveMasters();

        if (CollectionUtils.isEmpty(activeMasters)) {
            logger.info("There is no active masters for connection detail key "
                    + connStateDetail.getConnectionDetailKey());
        } else {
            prepareMastersForSubmission(activeMasters);

            // map the cache to the list
            PnSdRadioCache remoteCache = connStateDetail.getRemotesToSubmit();
            prepareRemotesForSubmission(remoteCache, connStateDetail, activeMasters);

            int numDevicesSubmitted = dataSubmitter.submitCollectionResults(connStateDetail);

            // empty the remote cache.
            remoteCache.clear();
            connStateDetail.resetRadioMaster(ConnectionStateDetails.RadioMasterIndex.PASSIVE);

            logger
                    .info(
                            "Master: {} (Serial={}) - Passive data collection.. control code ({}) received. Submitted data for {} devices",
                            connStateDetail.getConnectionIds().toString(), connStateDetail.getMasterSerialNumbers()
                                    .toString(), controlCode, String.valueOf(numDevicesSubmitted));
        }
    }

    /**
     * For each active master, a missed cycle decrements its response counter and a seen master
     * resets it, and availability is then 0 or 100 from that counter. Timestamps, remote count and
     * normal status are set only when the master did not report an unexpected serial number.
     */
    private void prepareMastersForSubmission(Collection<Device> activeMasters) {
        for (Device authorizedMaster : activeMasters) {
            ConnectionState masterConnState = dlinkDeviceService.getConnectionState(authorizedMaster);

            DeviceResponseCounter masterDeviceCounter = masterConnState.getMasterResponseCounter();
            // The flag tested here is cleared at the end of this loop, so it reflects responses
            // since the previous submission.
            if (!masterConnState.isMasterAvailable()) {
                logger.debug("<submitCollection>Decrementing the master availability counter. "
                        + masterConnState.getMasterSerialNumbers());
                masterDeviceCounter.decrementCounter();
            } else {
                masterConnState.resetMasterAvailability();
            }
            Device master = masterConnState.getRadioMaster(ConnectionStateDetails.RadioMasterIndex.PASSIVE);

            // A result of 100 makes AVAILABLE true; 0 makes it false.
            double availability = getAvailability(masterDeviceCounter, masterConnState.getForgiveMissedResponses());
            master.setData(CoreDeviceData.AVAILABILITY, availability);
            master.setData(CoreDeviceData.AVAILABLE, availability > 0.0d);

            if (!masterConnState.isMasterReportingUnexpectedSerialNumber()) {
                if (masterConnState.isMasterAvailable()) {
                    // Both times are unboxed when compared with 0 in
                    // setCollectionTimestampForDevice, so they must not be null.
                    Long lastConfigPollTime = masterConnState.getLastConfigPollTime();
                    Long lastPollTime = masterConnState.getLastPollTime();

                    setCollectionTimestampForDevice(master, lastPollTime, lastConfigPollTime,
                            masterConnState.isLimited());

                    // Remotes get the master's poll times, so the whole sub-network carries the
                    // same timestamps.
                    for (Device deviceToSubmit : masterConnState.getRemotesToSubmit().getAll()) {

                        setCollectionTimestampForDevice(deviceToSubmit, lastPollTime, lastConfigPollTime,
                                masterConnState.isLimited());
                    }
                }
                master.setData(CoreDeviceData.CONN_REMOTES, Double.valueOf(masterConnState
                        .getConnectionStateDetails().getNumDownstreamDevices()));
                master.setData(CoreDeviceData.DEVICE_STATUS, DLinkConstants.DEVICE_STATUS_NORMAL);
            } else {
                // master reported an unexpected serial number; flag it unless suspended
                master.setData(CoreDeviceData.DEVICE_STATUS,
                        !masterConnState.isSuspended() ? DLinkConstants.DEVICE_STATUS_UNRECOGNIZED_SERIAL_NUMBER : DLinkConstants.DEVICE_STATUS_NORMAL);
            }
            // Cleared at the end, so the next submission counts the master available only if it is
            // marked available again first.
            masterConnState.clearMasterAvailability();
        }
    }

    /**
     * Walks every remote tracked for availability, not only those that answered. A remote in the
     * cache answered this cycle and has its counter reset; a missing one gets a placeholder Device
     * and a decremented counter.
     */
    private void prepareRemotesForSubmission(PnSdRadioCache remoteCache,
            AbstractPersistentConnectionStateDetails connStateDetail, Collection<Device> activeMasters) {
        for (DeviceResponseCounter remoteDevice : connStateDetail.getRemoteAvailabilityMap().values()) {
            String remoteSerialNumber = remoteDevice.getSerialNumber();
            Device remote = remoteCache.get(remoteSerialNumber);
            if (remote != null) {
                remoteDevice.resetCounter(connStateDetail.getForgiveMissedResponses());
            } else {
                logger.debug("<submitCollection>Creating the device for UNAVAILABLE device : " + remoteSerialNumber);
                // remote not in cache, create it and cache it for submission
                remote = TopologyUtils.createSdRadio(remoteSerialNumber);
                // Placeholders are parented under the first active master's PASSIVE radio master
                // and cached only when an active master exists; submitCollection calls this only
                // with a non-empty set.
                if (CollectionUtils.isNotEmpty(activeMasters)) {
                    Device masterDevice = ListUtils.getFirst(activeMasters);
                    ConnectionState masterConnState = dlinkDeviceService.getConnectionState(masterDevice);
                    remote.setData(CoreDeviceData.ROLE, "Remote");
                    TopologyUtils.setParentForRemote(remote, getParentDeviceForRemote(masterConnState
                            .getRadioMaster(ConnectionStateDetails.RadioMasterIndex.PASSIVE), connStateDetail));
                    remoteCache.add(remote);
                }
                remoteDevice.decrementCounter();
            }
            if (remote != null) {
                double availability = getAvailability(remoteDevice, connStateDetail.getForgiveMissedResponses());
                remote.setData(CoreDeviceData.AVAILABILITY, availability);
                remote.setData(CoreDeviceData.AVAILABLE, availability > 0.0d);
            }
        }
    }

    /**
     * Availability is all or nothing: counter state 0 gives 0.0 and any other state gives 100.0.
     * The forgive count is passed to the counter, which decides how many misses are tolerated.
     */
    private double getAvailability(DeviceResponseCounter responseCounter, int forgiveMissedResponses) {
        return (responseCounter.getAvailableState(forgiveMissedResponses) == 0) ? 0.0d : 100.0d;
    }

    /**
     * A time of 0 means not set and leaves the device's value unchanged. A config poll time is
     * stored as the last config poll time for limited polls and as the last extended poll time
     * otherwise.
     */
    private void setCollectionTimestampForDevice(Device device, Long lastPollTime, Long lastConfigPollTime,
            boolean isLimitedPoll) {
        if (device != null) {
            if (0 != lastPollTime) {
                TopologyUtils.setLastPollTime(device, lastPollTime);
            }
            if (0 != lastConfigPollTime) {
                if (isLimitedPoll) {
                    TopologyUtils.setLastConfigPollTime(device, lastConfigPollTime);
                } else {
                    TopologyUtils.setLastExtendedPollTime(device, lastConfigPollTime);
                }
            }
        }
    }

    /**
     * Returns null when the serial is one of the connection's masters, is already an access point
     * in the connection's map, or its expected master is not in that map; otherwise it returns the
     * new radio. A radio is returned and the discovery result submitted even when no list entry
     * was added for it.
     */
    private Device sendNewDiscoveryResult(String deviceSerialNumber, String deviceUnitId,
            ConnectionStateDetails connStateDetails, ConnectionId connId) {
        if (connStateDetails.hasMasterWithSerialNumber(deviceSerialNumber)) {
            return null;
        }

        Map<String, Device> serialNumberToAccessPointMap = getSerialNumberToAccessPointMap(connId);

        // The map comes from computeIfAbsent, and containsKey stops a serial already stored as an
        // access point from being reported again.
        if (serialNumberToAccessPointMap != null && !serialNumberToAccessPointMap.containsKey(deviceSerialNumber)) {

            // Only the first actual master serial number is used to decide between the master and
            // remote paths.
            String masterSerialNumber = ListUtils.getFirst(connStateDetails.getActualMasterSerialNumbers());

            Device radio = null;
            if (StringUtils.equals(deviceSerialNumber, masterSerialNumber)) {
                // if ASP radio found, add it as a master.
                Device master = addMasterIfNewlyDiscovered(connId, deviceSerialNumber, deviceUnitId, false);
                DLinkUtils.addDiscoveredDeviceToList(discoveryResults.getDevices(), master, "AccessPoint", connId,
                        connStateDetails.getMasterSerialNumbers());
                radio = master;
            } else {
                // A remote can be reported only once its master is in the map, put there by
                // addOrUpdateConnection or by the branch above.
                Device master = serialNumberToAccessPointMap.get(masterSerialNumber);

                if (master != null) {
                    Device remote = DLinkUtils.createDiscoveryRemote(deviceSerialNumber, deviceUnitId, new Date(), master,
                            NetworkMode.NONE.toProperty());
                    Device device = dlinkDeviceService.findDeviceBySerial(deviceSerialNumber);
                    // A serial already authorized as an access point is listed as "Existing", with
                    // the already-authorized-with-different-role problem added to its discovery
                    // problems.
                    if (DLinkUtils.isAccessPoint(device)) {
                        logger
                                .warn(
                                        "Master: {} (Serial={}) - Continuous Passive Discovery found a remote already authorized as a master (serial={})",
                                        connId.toString(), connStateDetails.getMasterSerialNumbers().toString(),
                                        deviceSerialNumber);

                        List<DiscoveryProblem> problems = new ArrayList<DiscoveryProblem>(remote
                                .getDataAsList(CoreDeviceData.DISCOVERY_PROBLEMS));
                        problems.add(DlinkDiscoveryProblem.DEVICEALREADYAUTHORIZEDWITHDIFFERENTROLE);
                        remote.setData(CoreDeviceData.DISCOVERY_PROBLEMS, problems);
                        DLinkUtils.addDiscoveredDeviceToList(discoveryResults.getDevices(), remote, "Existing", connId,
                                connStateDetails.getMasterSerialNumbers());
                    } else {
                        // Uses the parent state details when there is one, so a remote authorized
                        // under any master of the parent counts as already placed.
                        AbstractPersistentConnectionStateDetails topConnectionStateDetails =
                                ObjectUtils
                                        .defaultIfNull(connStateDetails.getParentConnectionStateDetails(),
                                                connStateDetails);

                        // Listed as a new Remote, together with its access point, when it is not
                        // authorized at all or its access point is not a master here.
                        if (device == null
                                || !topConnectionStateDetails.hasMasterWithSerialNumber(device
                                        .getDataAsString(CoreDeviceData.ACCESS_POINT))) {

                            DLinkUtils.addDiscoveredDeviceToList(discoveryResults.getDevices(), remote, "Remote", connId,
                                    connStateDetails.getMasterSerialNumbers());
                            DLinkUtils.addDiscoveredDeviceToList(discoveryResults.getDevices(), master, "AccessPoint",
                                    connId, connStateDetails.getMasterSerialNumbers());
                        }
                    }
                    radio = remote;
                }
            }

            if (radio != null) {
                // The whole accumulated discoveryResults is submitted each time, not only this
                // radio.
                dataSubmitter.submit(discoveryResults, true);

                logger.debug("<sendNewDiscoveryResult>submitted passively discovered " + radio.getClass() + " "
                        + deviceSerialNumber);

                return radio;
            }

        }

        return null;
    }

    /**
     * All persistent connection lookups in this class go through this cluster lookup on
     * ConnectionManager.
     */
    public DLinkPersistentConnection getPersistentConnection(ConnectionId connId) {
        return connectionManager.getPersistentConnectionForCluster(connId);
    }

    /**
     * Looks up the existing persistent connection for the given connection state and applies its
     * passive trending intervals and poll timeout.
     * 
     * @param state
     * @return The existing persistent connection for the ConnectionState object, or null if there is none.
     */
    public DLinkPersistentConnection getConnection(ConnectionState state) {
        // Each call writes the state's current intervals and poll timeout onto the connection, so
        // the sentinel's calls every 15 s keep them in step with the state.
        ConnectionId connId = state.getConnectionId();
        logger.debug("Trying to get existing persistent connection for connection ID " + connId);
        DLinkPersistentConnection conn = getPersistentConnection(connId);
        if (conn != null) {
            logger.debug("Found persistent connection for connection ID " + connId);
            conn.setCollectionPassiveRepeatTrendingInterval(state.getCollectionPassiveRepeatTrendingInterval());
            conn.setDiscoveryPassiveRepeatTrendingInterval(state.getDiscoveryPassiveRepeatTrendingInterval());
            conn.setPassivePollTimeout(state.getPassivePollTimeout());
        } 
        return conn;
    }

    /**
     * Only offer is overridden. What the connection offers here goes to the shared inputQueue and
     * this queue stays empty for those calls, so every connection feeds the one input thread.
     */
    private BlockingQueue<DPCResponse> createContinuousTrendingQueue() {
        return new LinkedBlockingQueue<DPCResponse>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean offer(DPCResponse response) {
                return inputQueue.offer(response);
            }
        };
    }

    private Device getParentDeviceForRemote(Device masterDevice, AbstractPersistentConnectionStateDetails connStateDetails) {
        return TopologyUtils.getParentDeviceForRemote(masterDevice, connStateDetails);
    }

    @Override
    public String toString() {
        return "ContinuousCollectionManager [connectionStateMap=" + connectionStateMap + ", connMgr=" + connectionManager + "]";
    }

    /**
     * Removes all connections first, queuing their SHUTDOWN_CONTINUOUS messages. It then cancels
     * RequestSender, interrupts the submitter and input threads, and cancels the sentinel before
     * shutting down its executor.
     */
    public void stop() {
        removeAll();
        if (requestSenderTask != null) {
            requestSenderTask.cancel(true);
            requestSenderTask = null;
        }
        if (responseSubmitterThread != null) {
            responseSubmitterThread.interrupt(); 
        }
        if (ccmThread != null) {
            ccmThread.interrupt();
        }
        if (sentinel != null) {
            sentinel.cancel(true);
            // cancel(true) interrupts the sentinel thread so its loop ends; shutdown then lets the
            // executor's thread finish.
            executorService.shutdown();
        }
    }
}
