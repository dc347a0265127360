/*
 * State is split by thread: the schedule, property and suspension fields are volatile and replaced
 * whole by callers, scheduledCollections and skippedBlackedOut belong to the scheduler thread
 * alone, and the pending queue is synchronized because scheduleCollection adds from other threads.
 * Every registry and property callback only raises the dirty flag, so all rebuilding happens on
 * the tick. Within a tick, queued on-demand requests are tried before scheduled ones. Scheduled
 * ones are tried in their sort order. A collection begins only if its master's state accepts it;
 * otherwise it stays queued or ready and is tried on a later tick.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.dlink.UnitAddresses;
import com.e2e.pulsenet.service.dlink.datasource.DLinkMasterStateRegistry;
import com.e2e.pulsenet.service.dlink.exception.ContinuousConnectionRemovalException;
import com.e2e.pulsenet.service.dlink.monitoring.CollectionRunner;
import com.e2e.pulsenet.service.dlink.monitoring.ResultsMapper;
import com.e2e.pulsenet.service.dlink.registry.AspChangeAdapter;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.RedundantCluster;
import com.e2e.pulsenet.service.dlink.state.DLinkMasterState;
import com.e2e.pulsenet.service.dlink.state.DLinkMasterState.OnDemandOperationExecutedResult;
import com.e2e.pulsenet.service.dlink.state.Intrusiveness;
import com.e2e.pulsenet.service.dlink.state.Operation;
import com.e2e.pulsenet.service.dlink.state.OperationDepth;
import com.e2e.stingray.core.data.model.collection.CollectionType;
import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the scheduled, on-demand and continuous collections of the validated network. One scheduler
 * thread ticks every second: it rebuilds the per top structure ScheduledCollections and the continuous
 * connections when the network, the schedules or the properties changed, then begins the ready
 * scheduled collections and the queued on-demand requests on their master's DLinkMasterState and runs
 * a CollectionRunner for each on the DlinkExecutor (the collection commands submit the results through
 * DataSubmitter; MasterTask ends the operation). Continuous top structures go to the
 * ContinuousCollectionManager.
 */
@ApplicationScoped
public class CollectionManager extends AspChangeAdapter implements ServicePropertyChangeListener {
	private static final Logger logger = LoggerFactory.getLogger(CollectionManager.class);
	/**
	 * Both initial delay and the gap between ticks; with a fixed delay a slow tick pushes the next
	 * one back, so ticks never overlap.
	 */
	private static final long TICK_SECONDS = 1;

	@Inject
	private DlinkDeviceService dlinkDeviceService;
	@Inject
	private DLinkMasterStateRegistry masterStateRegistry;
	@Inject
	private ConnectionManager connectionManager;
	/**
	 * Its executor service being null is read by tick as not running, and nothing begins then.
	 */
	@Inject
	private DlinkExecutor dlinkExecutor;
	@Inject
	private ConfigurationService configurationService;
	@Inject
	private ContinuousCollectionManager continuousCollectionManager;

	/**
	 * Created by start and nulled by stop; both are synchronized so they never see a half-set
	 * scheduler.
	 */
	private ScheduledExecutorService scheduler;
	/** Set by every change of network, schedule, properties or suspension; the next tick rebuilds. */
	private final AtomicBoolean dirty = new AtomicBoolean(true);
	/**
	 * While true every tick returns before rebuilding, so a dirty flag raised meanwhile stays set
	 * until resume.
	 */
	private volatile boolean suspended;
	/** Top structure key (ConnectionDetailKey.toString()) to its schedule and properties, as the registry gives them. */
	private volatile Map<String, MasterSchedule> masterSchedules = Collections.emptyMap();
	/**
	 * Keyed like masterSchedules, by the top structure's key text; a hot cluster member reads its
	 * cluster's entry.
	 */
	private volatile Map<String, DlinkDeviceConfiguration> collectionProperties = Collections.emptyMap();
	/** Scheduler thread only: "<top key>|<operation>" to its collection, kept across rebuilds so schedules keep their next run. */
	private final Map<String, ScheduledCollection> scheduledCollections = Maps.newHashMap();
	/** Scheduler thread only: collections skipped for a blackout that have not run since; their skip is logged once. */
	private final Set<ScheduledCollection> skippedBlackedOut = Sets.newHashSet();
	/** On-demand requests not begun yet, in arrival order. */
	private final Set<OnDemand> pending = Collections.synchronizedSet(Sets.newLinkedHashSet());
	/**
	 * Only the continuous structures this class suspended, so resume leaves structures suspended
	 * by anything else untouched.
	 */
	private final Set<AbstractPersistentConnectionStateDetails> suspendedContinuous = ConcurrentHashMap.newKeySet();

	/** An on-demand request: its operation and the master and units it names. An equal request is queued once. */
	private static class OnDemand {
		private final Operation operation;
		private final UnitAddresses unitAddresses;

		OnDemand(Operation operation, UnitAddresses unitAddresses) {
			this.operation = operation;
			this.unitAddresses = unitAddresses;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof OnDemand)) {
				return false;
			}
			OnDemand other = (OnDemand) obj;
			return operation == other.operation && unitAddresses.equals(other.unitAddresses);
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields equals compares, so the linked set drops a second
			// identical request while keeping the first one's place.
			return Objects.hashCode(operation, unitAddresses);
		}
	}

	/**
	 * Starts continuous collection first and raises dirty, so the first tick, one second later,
	 * rebuilds from the registry's current data.
	 */
	public synchronized void start() {
		continuousCollectionManager.start();
		dirty.set(true);
		// A daemon thread, so the scheduler never keeps the JVM alive by itself.
		scheduler = Executors.newSingleThreadScheduledExecutor(
				new ThreadFactoryBuilder().setNameFormat("pn-DLink Collection Scheduler").setDaemon(true).build());
		scheduler.scheduleWithFixedDelay(this::tick, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
		logger.info("Collection manager started");
	}

	/**
	 * Interrupts the scheduler, waits up to ten seconds for a running tick, then drops queued
	 * requests; a failure stopping continuous collection is only logged, so stop always reaches
	 * its end.
	 */
	public synchronized void stop() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			try {
				// A tick that is beginning a collection finishes it before the executors stop.
				scheduler.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller still sees the interruption.
				Thread.currentThread().interrupt();
			}
			scheduler = null;
		}
		// Queued on-demand requests are dropped, not kept for the next start.
		pending.clear();
		try {
			continuousCollectionManager.stop();
		} catch (RuntimeException e) {
			logger.warn("error stopping continuous collection", e);
		}
		logger.info("Collection manager stopped");
	}

	/**
	 * On demand: each UnitAddresses names a master (ip/port) and the unit ids of its remotes to read;
	 * it is queued and begun by the next tick once its master is free.
	 */
	public void scheduleCollection(Operation operation, Collection<UnitAddresses> unitAddresses) {
		// Each address set becomes its own request. Checking runs with logging on, so unknown
		// masters or unit ids are warned about once, now, and not on every tick.
		for (UnitAddresses ua : unitAddresses) {
			OnDemand request = new OnDemand(operation, ua);
			// A request no validated master holds is dropped here and never queued; a duplicate of
			// one already queued is absorbed by the set.
			if (devicesOf(request, true) != null) {
				pending.add(request);
			}
		}
	}

	public void suspendCollections() {
		suspended = true;
		for (AbstractPersistentConnectionStateDetails details : dlinkDeviceService.getAllPersistentConnectionStateDetails()) {
			// Skipping structures already suspended keeps them out of suspendedContinuous, so
			// resume does not wake them.
			if (details.isContinuousCollection() && !details.isSuspended()) {
				details.setSuspended(true);
				suspendedContinuous.add(details);
			}
		}
		logger.debug("collections suspended");
	}

	/**
	 * Wakes only the continuous structures suspend marked, then clears the flag and forces a
	 * rebuild on the next tick even if nothing changed meanwhile.
	 */
	public void resumeCollections() {
		suspendedContinuous.forEach(details -> details.setSuspended(false));
		suspendedContinuous.clear();
		suspended = false;
		dirty.set(true);
		logger.debug("collections resumed");
	}

	/**
	 * Like the network and cluster callbacks below, this only marks dirty; the rebuild itself runs
	 * on the scheduler thread, so callers never touch its maps.
	 */
	@Override
	public void propertiesChanged() {
		dirty.set(true);
	}

	@Override
	public void masterNetworkDelete(MasterNetwork masterNetwork) {
		dirty.set(true);
	}

	@Override
	public void masterNetworkAdd(MasterNetwork masterNetwork) {
		dirty.set(true);
	}

	@Override
	public void redundantClusterDelete(RedundantCluster redundantCluster) {
		dirty.set(true);
	}

	@Override
	public void redundantClusterAdd(RedundantCluster redundantCluster) {
		dirty.set(true);
	}

	@Override
	public void updateMasterScheduleAndCollectionProperties(Map<String, MasterSchedule> masterSchedules,
			Map<String, DlinkDeviceConfiguration> collectionProperties) {
		// Copies are taken, so later changes to the caller's maps do not reach the tick until the
		// next call replaces these fields whole.
		this.masterSchedules = Maps.newHashMap(masterSchedules);
		this.collectionProperties = Maps.newHashMap(collectionProperties);
		dirty.set(true);
	}

	/**
	 * Catching RuntimeException keeps the periodic task alive, because an exception escaping
	 * scheduleWithFixedDelay cancels every later tick.
	 */
	private void tick() {
		try {
			// Nothing begins while suspended or before/after the executor runs (a rejected task would
			// never end its operation).
			if (suspended || dlinkExecutor.getExecutorService() == null) {
				return;
			}
			// getAndSet clears the flag before rebuilding, so a change that arrives during the
			// rebuild raises it again and is picked up next tick.
			if (dirty.getAndSet(false)) {
				rebuild();
			}
			// One instant for the whole tick, so every readiness check and last run time in it
			// agree.
			long now = System.currentTimeMillis();
			// A copy is iterated because requests are removed in the loop and scheduleCollection
			// may add concurrently. A request stays queued only while its master is busy; every
			// other result removes it.
			for (OnDemand request : Lists.newArrayList(pending)) {
				if (runOnDemand(request) != OnDemandOperationExecutedResult.EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE) {
					pending.remove(request);
				}
			}
			List<ScheduledCollection> collections = Lists.newArrayList(scheduledCollections.values());
			// ScheduledCollection's natural order decides which collection claims a free master
			// first when several are ready in one tick.
			Collections.sort(collections);
			for (ScheduledCollection collection : collections) {
				if (collection.isReady(now)) {
					runScheduled(collection, now);
				}
			}
		} catch (RuntimeException e) {
			logger.error("collection scheduler error", e);
		}
	}

	private void runScheduled(ScheduledCollection collection, long now) {
		ConnectionStateDetails details = collection.getConnectionStateDetails();
		if (collection.isBlackedOut()) {
			// add returns false once the collection is marked, so a collection that stays due
			// while blacked out is logged once, not every second.
			if (skippedBlackedOut.add(collection)) {
				logger.info("SKIP {} for {}: the network is blacked out", collection.getCollectionId(), details.getConnectionDetailKey());
			}
			collection.skipScheduledCollection(now);
			// A cron collection moves on to its next time and logs its skip there again; an interval one stays due.
			if (!collection.isReady(now)) {
				skippedBlackedOut.remove(collection);
			}
			return;
		}
		// Running again clears the skip mark, so a later blackout of this collection is logged
		// afresh.
		skippedBlackedOut.remove(collection);
		Device master = details.getCurrentMaster();
		// With no current master nothing runs and the last run time stays put, so the collection
		// remains ready and is tried again every tick.
		if (master == null) {
			return;
		}
		// The master comes first, and devices.size() becomes the unit count given to the master
		// state.
		List<Device> devices = Lists.newArrayList(master);
		devices.addAll(details.getDownstreamDevices());
		Operation operation = collection.getCollectionId();
		// Only CONFIG_COLLECTION maps to config results; any other scheduled operation is mapped
		// as performance.
		ResultsMapper.CollectionType type = operation == Operation.CONFIG_COLLECTION
				? ResultsMapper.CollectionType.CONFIG : ResultsMapper.CollectionType.PERF;
		OnDemandOperationExecutedResult result = run(true, operation, master, devices, propertiesOf(details),
				collection.isLimited(), false, type);
		// A collection that has to wait for the current one stays ready and is tried again next tick.
		if (result != OnDemandOperationExecutedResult.EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE) {
			// Example: IGNORE for missing properties still records a run, so the collection waits
			// its full period instead of warning every second.
			collection.updateLastRunTime(now);
		}
	}

	private OnDemandOperationExecutedResult runOnDemand(OnDemand request) {
		// Devices are resolved again at run time with logging off, since the network may have
		// changed since queueing; a master that is gone gives IGNORE, which removes the request.
		List<Device> devices = devicesOf(request, false);
		if (devices == null) {
			return OnDemandOperationExecutedResult.IGNORE;
		}
		UnitAddresses ua = request.unitAddresses;
		Operation operation = request.operation;
		// Initial when the operation says so or the addresses carry the initial flag. Example:
		// ON_DEMAND_PERFORMANCE_COLLECTION maps to PERF even when initial is true; otherwise
		// initial gives INITIAL_CONFIG and anything else ON_DEMAND_CONFIGURATION_COLLECTION.
		boolean initial = operation == Operation.INITIAL_CONFIG_COLLECTION || ua.isInitialConfig();
		ResultsMapper.CollectionType type = operation == Operation.ON_DEMAND_PERFORMANCE_COLLECTION ? ResultsMapper.CollectionType.PERF
				: initial ? ResultsMapper.CollectionType.INITIAL_CONFIG : ResultsMapper.CollectionType.ON_DEMAND_CONFIGURATION_COLLECTION;
		// On-demand runs are never limited, and devices.get(0) is the master because devicesOf
		// always puts it first.
		return run(false, operation, devices.get(0), devices, propertiesOf(findDetails(ua)), false, initial, type);
	}

	/**
	 * The master at the request's address, then its remotes with the requested unit ids; null when no
	 * validated master holds the request. Problems are logged when the request arrives.
	 */
	private List<Device> devicesOf(OnDemand request, boolean log) {
		UnitAddresses ua = request.unitAddresses;
		ConnectionStateDetails details = findDetails(ua);
		// Takes the first master registered under the request's connection id; unknown or
		// unparsable addresses give null details and so no master.
		Device master = details == null ? null
				: Iterables.getFirst(details.getMastersByConnectionId(ConnectionId.getConnectionId(ua)), null);
		// A non-empty master unit address must equal that master's UNIT_ID; an empty or null one
		// matches any master.
		if (master == null || (StringUtils.isNotEmpty(ua.getMasterUnitAddress())
				&& !ua.getMasterUnitAddress().equals(master.getDataAsString(CoreDeviceData.UNIT_ID)))) {
			logger.warn("{} requested for {}: no validated master holds these units, nothing is collected", request.operation, ua);
			return null;
		}
		List<Device> devices = Lists.newArrayList(master);
		// A sorted, duplicate-free copy of the requested ids; the master's id is removed because
		// the master is always included.
		Set<String> unknownUnitIds = Sets.newTreeSet(ua.getUnitIds());
		unknownUnitIds.remove(master.getDataAsString(CoreDeviceData.UNIT_ID));
		// Only remotes whose UNIT_ID was requested are added, in the details' order. Example: ids
		// 5, 7, 9 with master 5 and remotes 7 and 8 give master then 7, and 9 is reported as not
		// held.
		for (Device remote : details.getDownstreamDevices()) {
			if (unknownUnitIds.remove(remote.getDataAsString(CoreDeviceData.UNIT_ID))) {
				devices.add(remote);
			}
		}
		if (log && !unknownUnitIds.isEmpty()) {
			logger.warn("{} requested for {}: units {} are not held by master {}, they are not collected", request.operation, ua,
					unknownUnitIds, master.getId());
		}
		return devices;
	}

	/**
	 * Begins the operation on the master's state and, once begun, hands a CollectionRunner to the
	 * DlinkExecutor; MasterTask ends the operation when the runner's task is done.
	 */
	private OnDemandOperationExecutedResult run(boolean scheduled, Operation operation, Device master, Collection<Device> devices,
			DlinkDeviceConfiguration properties, boolean limited, boolean initial, ResultsMapper.CollectionType type) {
		// Checked before the master state is touched, so a structure without properties never
		// begins an operation.
		if (properties == null) {
			logger.warn("{} for {}: no collection properties, nothing is collected", operation, master.getId());
			return OnDemandOperationExecutedResult.IGNORE;
		}
		DLinkMasterState state = masterStateRegistry.getMasterState(ConnectionId.getConnectionId(master));
		String serialNumber = master.getDataAsString(CoreDeviceData.SERIAL_NUMBER);
		// limited picks LIMITED depth, otherwise EXTENDED; intrusiveness is always ACTIVE here.
		OperationDepth depth = limited ? OperationDepth.LIMITED : OperationDepth.EXTENDED;
		// The state decides whether the operation may begin now, and its result is what callers
		// use to keep, retry or drop the collection.
		OnDemandOperationExecutedResult result = scheduled
				? state.beginScheduledOperation(serialNumber, operation, Intrusiveness.ACTIVE, depth, devices.size())
				: state.beginOnDemandOperation(serialNumber, operation, Intrusiveness.ACTIVE, depth, devices.size());
		// Any result other than SUCCESS returns at once, with no runner and no endOperation call.
		if (result != OnDemandOperationExecutedResult.SUCCESS) {
			return result;
		}
		CollectionRunner runner;
		// If building the runner throws, the begun operation is ended first, so the master is not
		// left busy, and the exception then reaches the tick's catch.
		try {
			runner = new CollectionRunner(devices, master, properties, configurationService.retrieveConfiguration(IcmpConfiguration.class),
					operation, limited, connectionManager, dlinkExecutor, initial, type);
		} catch (RuntimeException e) {
			state.endOperation();
			throw e;
		}
		// No task (blacked-out or unresolvable master): no MasterTask will end the operation.
		if (runner.isDone()) {
			logger.info("{} for {}: master blacked out or unresolvable, nothing is collected", operation, master.getId());
			state.endOperation();
			// Returns SUCCESS even though nothing ran, so a scheduled collection records its run
			// and an on-demand request is removed from the queue.
			return result;
		}
		// The runner is attached to the master state before it starts running.
		state.setOperationRunner(runner);
		runner.run();
		return result;
	}

	private ConnectionStateDetails findDetails(UnitAddresses ua) {
		// Any RuntimeException from resolving the id or looking up the details is logged at debug
		// and treated as no details, which callers read as no master.
		try {
			return dlinkDeviceService.getConnectionStateDetails(ConnectionId.getConnectionId(ua));
		} catch (RuntimeException e) {
			logger.debug("bad unit addresses {}", ua, e);
			return null;
		}
	}

	/** Properties are keyed by the top structure: the details' own key, or its hot cluster's. */
	private DlinkDeviceConfiguration propertiesOf(AbstractPersistentConnectionStateDetails details) {
		if (details == null) {
			return null;
		}
		// Example: a member of a hot cluster has a parent and so uses the cluster's key, so all
		// members of one cluster share one set of properties.
		AbstractPersistentConnectionStateDetails top = details.getParentConnectionStateDetails() != null
				? details.getParentConnectionStateDetails() : details;
		return collectionProperties.get(top.getConnectionDetailKey().toString());
	}

	private void rebuild() {
		// keys gathers every schedule id still valid and continuous every master id still
		// collected continuously; whatever is outside them is removed after the loop.
		Set<String> keys = Sets.newHashSet();
		Set<ConnectionId> continuous = Sets.newHashSet();
		List<AbstractPersistentConnectionStateDetails> topStructures = Lists.newArrayList(dlinkDeviceService.getAllPersistentConnectionStateDetails());
		// Auth devices are refreshed once per rebuild, before any continuous connection is added,
		// and only when some top structure is continuous.
		if (topStructures.stream().anyMatch(AbstractPersistentConnectionStateDetails::isContinuousCollection)) {
			continuousCollectionManager.updateAuthDevices();
		}
		for (AbstractPersistentConnectionStateDetails details : topStructures) {
			String key = details.getConnectionDetailKey().toString();
			if (details.isContinuousCollection()) {
				addContinuous(details, continuous);
			} else if (details instanceof ConnectionStateDetails) {
				// Only a ConnectionStateDetails that is not continuous gets schedules; a
				// non-continuous top structure of any other class is only warned about and is not
				// collected.
				MasterSchedule schedule = masterSchedules.get(key);
				DlinkDeviceConfiguration properties = collectionProperties.get(key);
				// Configuration is scheduled when a config schedule is set; performance only when
				// its interval is positive, so an interval of zero or less disables it.
				if (schedule != null && schedule.getConfigSchedule() != null) {
					schedule(key, CollectionType.CONFIGURATION, schedule, properties, (ConnectionStateDetails) details, keys);
				}
				if (schedule != null && schedule.getPerformanceInterval() > 0) {
					schedule(key, CollectionType.PERFORMANCE, schedule, properties, (ConnectionStateDetails) details, keys);
				}
			} else {
				logger.warn("{} is not continuous: a hot cluster is collected continuously only", key);
			}
		}
		// Schedules of vanished structures, and of ones whose schedule failed to parse, are
		// dropped; the rest keep their state.
		scheduledCollections.keySet().retainAll(keys);
		// Skip marks of collections no longer scheduled are dropped with them.
		skippedBlackedOut.retainAll(scheduledCollections.values());
		try {
			// Continuous connections whose master id was not added in this rebuild are removed; a
			// failure is only logged, and the schedule changes above still stand.
			continuousCollectionManager.removeNotIn(continuous);
		} catch (ContinuousConnectionRemovalException e) {
			logger.warn("error removing continuous connections", e);
		}
		logger.debug("scheduled collections: {}, continuous connections: {}", scheduledCollections.values(), continuous);
	}

	private void schedule(String key, CollectionType type, MasterSchedule schedule, DlinkDeviceConfiguration properties,
			ConnectionStateDetails details, Set<String> keys) {
		// Example: key abc with PERFORMANCE gives the id abc|PERFORMANCE, so one structure can
		// hold one config and one performance collection.
		String id = key + "|" + type;
		// An existing collection is reused, so its last run time survives the rebuild.
		ScheduledCollection collection = scheduledCollections.computeIfAbsent(id, k -> new ScheduledCollection(type));
		try {
			if (type == CollectionType.CONFIGURATION) {
				collection.setSchedule(schedule.getConfigSchedule(), null);
			} else {
				collection.setSchedule(null, schedule.getPerformanceInterval());
			}
		} catch (ParseException | RuntimeException e) {
			// A bad schedule removes the entry and leaves its id out of keys, so a schedule that
			// was valid before for this structure stops as well.
			logger.warn("{} {} collection not scheduled: {}", key, type, e.getMessage());
			scheduledCollections.remove(id);
			return;
		}
		collection.setConnectionStateDetails(details);
		// Without properties the collection size is null.
		collection.setCollectionSize(properties != null ? properties.getCollectionSize() : null);
		keys.add(id);
	}

	/** Valid members go to the continuous collection; the licence and blackout check is ConnectionStateDetails.isValid. */
	private void addContinuous(AbstractPersistentConnectionStateDetails details, Set<ConnectionId> continuous) {
		// A hot cluster recurses into its members, which are checked and added one by one; the
		// cluster itself is never added.
		if (details instanceof HRCConnectionStateDetails) {
			((HRCConnectionStateDetails) details).getChildConnectionStateDetails().forEach(child -> addContinuous(child, continuous));
			return;
		}
		// Anything that is not a hot cluster must be a ConnectionStateDetails, or the cast throws.
		ConnectionStateDetails member = (ConnectionStateDetails) details;
		if (!member.isValid()) {
			// An invalid member is blacked out or else unlicensed, and the message names which.
			logger.info("Continuous collection of {} (masters {}) not started: {}", member.getConnectionDetailKey(),
					member.getMasterSerialNumbers(), member.isBlackedOut() ? "blacked out" : "not licensed");
			return;
		}
		continuousCollectionManager.addOrUpdateConnection(member);
		// Records the current master's id, the same id removeNotIn keeps.
		continuous.add(ConnectionId.getConnectionId(member.getCurrentMaster()));
	}
}
