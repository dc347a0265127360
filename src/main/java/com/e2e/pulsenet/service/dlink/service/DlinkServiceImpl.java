/*
 * Runs the DLink service. start brings up the platform, service identity and host monitoring;
 * startService registers change listeners, validates the device network, and starts the routes,
 * worker pools, data submitter and collection manager. Discovery, collection, configuration-change
 * and change-request calls are handed to the matching collaborator. Database events are routed by
 * collection and id. Device changes are throttled through the event handler and revalidate the
 * network while collections are suspended. Two pieces of state are shared across threads:
 * discoveryInterimResults links a running discoverDevices to cancelDiscovery, and validNetwork
 * keeps the last validation outcome.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.DlinkCollectionRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkConfigCollectionRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkConfigurationRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryResult;
import com.e2e.pulsenet.common.model.dlink.DlinkInitialConfigRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkPerfCollectionRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.pulsenet.common.model.dlink.SeededMaster;
import com.e2e.pulsenet.common.model.dlink.UnitAddresses;
import com.e2e.pulsenet.common.service.dlink.DlinkService;
import com.e2e.pulsenet.common.service.dlink.DlinkServiceRoute;
import com.e2e.pulsenet.service.dlink.changemanagement.ConfigController;
import com.e2e.pulsenet.service.dlink.changemanagement.DlinkConfigChangeJob;
import com.e2e.pulsenet.service.dlink.changemanagement.DlinkConfigurationService;
import com.e2e.pulsenet.service.dlink.changemanagement.DlinkJob;
import com.e2e.pulsenet.service.dlink.changemanagement.RunDlinkChangeRequest;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.pulsenet.service.dlink.discovery.DiscoveryRunner;
import com.e2e.pulsenet.service.dlink.integration.DlinkServiceRoutes;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkResults;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.registry.PropertyChangeProcessor;
import com.e2e.pulsenet.service.dlink.state.Operation;
import com.e2e.pulsenet.service.dlink.validation.MonitoredNetworkBuilder;
import com.e2e.pulsenet.service.dlink.validation.strategies.DLinkValidationStrategy;
import com.e2e.pulsenet.service.dlink.validation.strategies.DLinkValidationStrategyFactory;
import com.e2e.pulsenet.service.dlink.validation.strategies.FailFastStrategy;
import com.e2e.pulsenet.service.dlink.validation.strategies.FaultToleranceStrategy;
import com.e2e.stingray.core.data.model.changemanagement.ChangeRequest;
import com.e2e.stingray.core.data.model.changemanagement.ChangeRequestJob;
import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.data.model.db.DbEvent;
import com.e2e.stingray.core.data.model.db.DbOperation;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.CancelDiscoveryRequest;
import com.e2e.stingray.core.data.model.schedule.ScheduleTimeUnit;
import com.e2e.stingray.core.data.model.service.ServiceStatus;
import com.e2e.stingray.core.service.ServiceException;
import com.e2e.stingray.core.service.Stingray;
import com.e2e.stingray.core.service.changemanagement.ChangeRequestService;
import com.e2e.stingray.core.service.component.LicensedComponentService;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.db.DbEventHandler;
import com.e2e.stingray.core.service.device.DeviceDataService;
import com.e2e.stingray.core.service.filemanagement.FileManagementService;
import com.e2e.stingray.core.service.jvm.JvmMonitoringService;
import com.e2e.stingray.core.service.log.LogService;
import com.e2e.stingray.core.service.service.HaService;
import com.e2e.stingray.core.service.service.ManagedService;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.service.hostmonitoring.service.HostMonitoringService;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@Named("dlinkService")
public class DlinkServiceImpl extends HaService implements DlinkService {
	private static final Logger logger = LoggerFactory.getLogger(DlinkServiceImpl.class);
	/**
	 * Period between interim result submissions of a running discovery, with the first run
	 * immediate.
	 */
	private static final long DISCOVERY_UPDATE_DELAY = 3000; //in milliseconds
	/**
	 * Delay handed to the event handler for the shared "deviceUpdate" key, used by both device and
	 * device-configuration events.
	 */
	private static final long DEVICE_HANDLER_DELAY = 15000; //in milliseconds
	@Inject
	private Stingray stingray;
	@Inject
	private ConfigurationService configurationService;
	@Inject
	private ConfigController controller;
	@Inject
	private LogService logService;
	@Inject
	private LicensedComponentService licensedComponentService;
	@Inject
	private DeviceDataService deviceDataService;
	@Inject
	private DlinkDeviceService dlinkDeviceService;
	@Inject
	private ConnectionManager connectionManager;
	@Inject
	private CollectionManager collectionManager;
	@Inject
	private DataSubmitter dataSubmitter;
	@Inject
	private MonitoredNetworkBuilder networkBuilder;
	@Inject
	private DlinkExecutor dlinkExecutor;
	@Inject
	private IcmpExecutor icmpExecutor;
	@Inject
	private DlinkConfigurationService dlinkConfigurationService;
	@Inject
	private ChangeRequestService changeRequestService;
	@Inject
	private Instance<ChangeRequestJob> changeRequestJobInstance;
	@Inject
	private Instance<RunDlinkChangeRequest> runDlinkChangeRequestInstance;
	@Inject
	@DlinkJob
	private Instance<DlinkConfigChangeJob> dlinkConfigChangeJobInstance;
	@Inject
	private TaskService taskService;
	@Inject
	private JvmMonitoringService jvmMonitoringService;
	@Inject
	private HostMonitoringService hostMonitoringService;
	@Inject
	private FileManagementService fileManagementService;
	@Inject
	private DbEventHandler eventHandler;
	@Inject
	@DlinkServiceRoute
	private DlinkServiceRoutes dlinkServiceRoutes;
	/**
	 * Assigned in startService; stopService wraps its use in a try, so an exception there is only
	 * logged.
	 */
	private PropertyChangeProcessor changeProcessor;
	/**
	 * Holds an entry only while discoverDevices runs for that request id. cancelDiscovery can
	 * reach a discovery only in that window. Discoveries and cancels run on several threads.
	 */
	private Map<String, DiscoveryInterimResult> discoveryInterimResults = Maps.newConcurrentMap();
	/**
	 * The network of the last validation; null when a strategy threw, which leaves the registry
	 * unchanged.
	 */
	private MonitoredNetwork validNetwork;

	@Override
	public void start() {
		try {
			stingray.start();
			initService("dlink");
			initMonitoring();
			hostMonitoringService.start(host);
		} catch (Exception e) {
			throw new ServiceException("Could not start Dlink Service", e);
		}
	}

	@Override
	public void startService() {
		try {
			logger.info("start Dlink service");
			licensedComponentService.start();
			deviceDataService.start();
			controller.setDlinkService(this);
			changeProcessor = PropertyChangeProcessor.getInstance();
			changeProcessor.addListener(collectionManager);
			changeProcessor.addListener(dlinkDeviceService);
			changeProcessor.addListener(dataSubmitter);
			// An invalid network only logs a warning inside validateNetwork, so startup continues
			// with the registry unchanged.
			validateNetwork();
			jvmMonitoringService.start(serviceId);
			fileManagementService.start("dlink");
			dlinkServiceRoutes.start();
			// Must precede onConfigurationUpdate, whose executor resize dereferences the pool that
			// start creates.
			dlinkExecutor.start();
			// The connection settings are applied at start too, not only on a configuration event.
			onConfigurationUpdate();
			// The collection manager starts last, after the connection settings, worker pools and
			// submitter are in place.
			icmpExecutor.start();
			dataSubmitter.start();
			collectionManager.start();
		} catch (Exception e) {
			// Any failure in the sequence aborts the rest and surfaces as ServiceException; steps
			// already started are not rolled back here.
			throw new ServiceException("Could not start Dlink Service", e);
		}
	}
	
	@Override
	public void discoverDevices(DlinkDiscoveryRequest request) {
		// Configuration is read per request, so a changed port or thread count applies to the next
		// discovery.
		DlinkServiceConfiguration configuration =
			configurationService.retrieveConfiguration(DlinkServiceConfiguration.class);
		List<String> includeIpList = request.getIncludeIps();
		List<String> excludeIpList = request.getExcludeIps();
		Integer defaultDLinkTcpPort = configuration.getPort();
		// Exclude any seeded masters that are operating on the default DLink port
		for (SeededMaster seed : request.getSeededMasters()) {
			if (seed.getPort().equals(defaultDLinkTcpPort)) {
				excludeIpList.add(seed.getIpAddress());
			}
		}
		IcmpConfiguration icmpConfiguration =
			configurationService.retrieveConfiguration(IcmpConfiguration.class);
		DiscoveryRunner dr = new DiscoveryRunner(configuration, icmpConfiguration,
				includeIpList, excludeIpList, request, connectionManager, dlinkExecutor, icmpExecutor);

		String requestId = request.getRequestId();
		// The submit task is scheduled with zero initial delay and then every 3000 ms, and it
		// receives its own timer handle.
		SubmitDiscoveryResultsTask submitResultsTask = new SubmitDiscoveryResultsTask(requestId, dr, dataSubmitter);
		submitResultsTask.setTimerServiceTask(taskService.scheduleAtFixedRate(submitResultsTask, 0,
				DISCOVERY_UPDATE_DELAY, ScheduleTimeUnit.MILLISECONDS));
		// The entry is registered before runAndWait, so a cancel arriving during the run finds it.
		discoveryInterimResults.put(requestId, new DiscoveryInterimResult(submitResultsTask, dr));

		long startTime = System.currentTimeMillis();

		try {
			String seedInfo = String.join(",",
				request.getSeededMasters().stream().
					map(s -> s.getIpAddress() + "/" + s.getPort() + "/" +
						BooleanUtils.isTrue(s.isPassiveDiscovery()) + "/" + BooleanUtils.isTrue(s.isSleepyDiscovery())).collect(Collectors.toList()));
			logger.info("BEGIN discoverDevices({}), includeIps=[{}],  excludeIps=[{}], ip/port/passive/sleepy=[{}].", request.getRequestId(),
				includeIpList, excludeIpList, seedInfo);
			// Blocks the calling thread until the discovery finishes or is cancelled.
			dr.runAndWait();
			DLinkResults results = dr.getResults();
			// The start time is captured before the run and the end time after it, so the span
			// covers the full execution.
			results.setStartTimestamp(new Date(startTime));
			results.setEndTimestamp(new Date());
			logger.info("discoverDevices({}) discovery execution completed... Marking discovery task for cancellation to submit final results: {}",
				requestId, results);

		} catch (Exception e) {
			logger.error("unexpected exception during discovery", e);
		} finally {
			logger.info("END discoverDevices({}), time taken: {} ms", requestId, System.currentTimeMillis()- startTime);
			// The entry is removed before the task ends, so a cancel arriving afterwards takes the
			// not-found branch in cancelDiscovery.
			discoveryInterimResults.remove(requestId);
			submitResultsTask.endTask();
		}
	}

	@Override
	public void cancelDiscovery(CancelDiscoveryRequest request) {
		String requestId = request.getRequestId();
		logger.info("CANCEL discoverDevices({})", requestId);
		// Only a discovery that is still inside discoverDevices is found; a finished or unknown id
		// falls to the else branch.
		DiscoveryInterimResult dir = discoveryInterimResults.get(requestId);
		if (dir != null) {
			dir.cancel();
		} else {
			logger.debug(requestId + " not found in the pending list");
			// The requester still receives a result flagged complete for an id that is not
			// running.
			DlinkDiscoveryResult result =
				SubmitDiscoveryResultsTask.createPnSdDiscoveryResult(requestId, 100.0, 100.0, 0);
			result.setComplete(true);
			dataSubmitter.submit(result);
		}
	}

	@Override
	public void runInitialConfigCollection(DlinkInitialConfigRequest request) {
		collectConfig(request, Operation.INITIAL_CONFIG_COLLECTION);
	}

	@Override
	public void runConfigCollection(DlinkConfigCollectionRequest request) {
		collectConfig(request, Operation.ON_DEMAND_CONFIGURATION_COLLECTION);
	}

	@Override
	public void runPerformanceCollection(DlinkPerfCollectionRequest request) {
		collectConfig(request, Operation.ON_DEMAND_PERFORMANCE_COLLECTION);
	}

	/**
	 * All three collection entry points share this path and differ only in the Operation; the unit
	 * list is joined only for the log line.
	 */
	private void collectConfig(DlinkCollectionRequest request, Operation operation) {
		String units = String.join(",",
			request.getUnitAddresses().stream().map(UnitAddresses::toString).collect(Collectors.toList()));
		logger.info("Scheduling {} {}", operation.getName(), units);
		collectionManager.scheduleCollection(operation, request.getUnitAddresses());
	}

	@Override
	public void changeConfiguration(DlinkConfigurationRequest request) {
		logger.info("BEGIN trigger configuration change for {}: {}", request.getDeviceId(), request.getConfigChange());
		dlinkConfigurationService.changeConfig(request);
		logger.info("END trigger configuration change for {}: {}", request.getDeviceId(), request.getConfigChange());
	}

	@Override
	public void runChangeRequest(String request) {
		ChangeRequest changeRequest = changeRequestService.retrieveChangeRequest(request);
		ChangeRequestJob job;
		// CONFIGURATION_CHANGE and RESTART_ACTIVE use the @DlinkJob bean; every other type uses
		// the generic job, which is first given the RunDlinkChangeRequest provider.
		switch (changeRequest.getType()) {
		case CONFIGURATION_CHANGE:
		case RESTART_ACTIVE:
			job = dlinkConfigChangeJobInstance.get();
			break;
		default:
			job = changeRequestJobInstance.get();
			job.setRunChangeRequestInstance(runDlinkChangeRequestInstance);
		}
		// The request name must be set before execute so the job can look up its change request.
		job.setRequestName(request);
		job.execute();
	}

	@Override
	public void onDbEvent(DbEvent event) {
		logger.debug("{}", event);
		// Throwable is caught so a failing handler never escapes to the event source; the error is
		// logged as a warning and the event is dropped.
		try {
			if (event.getCollection().equals("configuration")) {
				if (event.getId().equals("log")) {
					logService.setLogLevel();
				} else if (event.getId().equals("dlinkService")) {
					onConfigurationUpdate();
				} else if (event.getId().equals("icmp")) {
					onIcmpConfigurationUpdate();
				}
			} else if (event.getCollection().equals("devices") && isDlinkDevice(event)) {
				onDeviceUpdate(event.getOperation());
			} else if (event.getCollection().equals("deviceConfiguration")) {
				onDeviceConfigurationUpdate();
			}
		} catch (Throwable t) {
			logger.warn("error handling db event", t);
		}
	}

	/**
	 * Pushes connection type and three timing values into the connection manager, resizes the
	 * worker pool, and then tells the collection manager that properties changed; startService
	 * also relies on this path.
	 */
	private void onConfigurationUpdate() {
		logger.debug("handle dlink configuration update");
		DlinkServiceConfiguration dlinkConfiguration =
				configurationService.retrieveConfiguration(DlinkServiceConfiguration.class);
		connectionManager.setConnectionType(dlinkConfiguration.getConnectionType());
		connectionManager.setDirectedTimeoutMillis(dlinkConfiguration.getActiveCollectionTimeout());
		connectionManager.setMaxTrendingRequestGapMillis(dlinkConfiguration.getPassiveAutoDiscoveryTimeout());
		connectionManager.setMinDirectedRequestGapMillis(dlinkConfiguration.getActiveCollectionInterval());
		dlinkExecutor.updateConfiguration(dlinkConfiguration);
		collectionManager.propertiesChanged();
	}

	private void onIcmpConfigurationUpdate() {
		logger.debug("handle icmp configuration update");
		IcmpConfiguration icmpConfiguration =
				configurationService.retrieveConfiguration(IcmpConfiguration.class);
		icmpExecutor.updateConfiguration(icmpConfiguration);
	}

	/**
	 * An inserted device is not yet in the registry, so its service field decides. Updates and
	 * deletes are recognised only if the registry already holds a device whose serial equals the
	 * event id.
	 */
	private boolean isDlinkDevice(DbEvent event) {
		if (event.getOperation() == DbOperation.INSERT) {
			return "dlink".equals(event.getService());
		} else {
			return (dlinkDeviceService.findDeviceBySerial(event.getId()) != null);
		}
	}

	private void onDeviceUpdate(DbOperation operation) {
		// Only inserts and deletes revalidate the network; other operations just refresh
		// collection properties.
		logger.debug("handle device update");
		// Throttle the device update invocations
		eventHandler.handle("deviceUpdate",
				new DeviceUpdateHandler(operation == DbOperation.INSERT || operation == DbOperation.DELETE),
				DEVICE_HANDLER_DELAY);
	}

	/**
	 * Runs on the event handler's schedule. It suspends collections, optionally revalidates,
	 * refreshes properties, and always resumes.
	 */
	private class DeviceUpdateHandler implements Runnable {
		final boolean validateNetwork;
		DeviceUpdateHandler(boolean validateNetwork) {
			this.validateNetwork = validateNetwork;
		}
		@Override
		public void run() {
			try {
				logger.debug("run dlink device handler");
				collectionManager.suspendCollections();
				if (validateNetwork) {
					validateNetwork();
				}
				collectionManager.propertiesChanged();
			} finally {
				// Resuming in finally keeps a failure in validation or property refresh from
				// leaving collections suspended.
				collectionManager.resumeCollections();
			}
		}
	}

	/**
	 * A device-configuration change always revalidates, because the handler is built with true.
	 */
	private void onDeviceConfigurationUpdate() {
		// Throttle the device update invocations
		eventHandler.handle("deviceUpdate", new DeviceUpdateHandler(true),
				DEVICE_HANDLER_DELAY);
	}

	private void validateNetwork() {
		List<Device> devices = dlinkDeviceService.getDlinkDevices();
		// With no persistent connection details the fault-tolerant strategy is chosen; once any
		// exist, validation fails fast.
		Class<? extends DLinkValidationStrategy> strategy =
			dlinkDeviceService.getAllPersistentConnectionStateDetails().isEmpty()
				? FaultToleranceStrategy.class : FailFastStrategy.class;
		DLinkValidationStrategy validationStrategy =
			DLinkValidationStrategyFactory.getInstance().getStrategy(strategy);
		try {
			validNetwork = validationStrategy.execute(networkBuilder, devices);
		} catch (Exception e) {
			logger.error("Caught unexpected exception during validating ASP data/relationship", e);
			// A thrown exception is treated like an invalid result: validNetwork becomes null and
			// the registry is left as it was.
			validNetwork = null;
		}

		if (validNetwork == null) {
			logger.warn("The ASP relationship is invalid. It may be an interim result due to processing a sequence of " +
					"ASP change events. Make sure to check the status of the ASP relationship after " +
					"processing all ASP change events.");
			return;
		}
		// The registry is rebuilt only from a non-null validated network, together with the
		// devices it was validated against.
		dlinkDeviceService.clearAndUpdate(validNetwork, devices);
	}

	@Override
	public void stopService() {
		logger.info("Dlink Service stopped");
		// Routes stop first, so no new requests arrive while the rest shuts down.
		dlinkServiceRoutes.stop();
		ManagedService.stop(icmpExecutor);
		// Each teardown step has its own try, so one failure is logged at debug level and the
		// remaining steps still run.
		try {
			changeProcessor.removeAllListeners();
		} catch(Exception e) {
			logger.debug("error stopping PropertyChangeProcessor", e);
		}
		try {
			connectionManager.removeAllPersistentConnections();
		} catch(Exception e) {
			logger.debug("error stopping connectionManager", e);
		}
		try {
			collectionManager.stop();
		} catch(Exception e) {
			logger.debug("error stopping collectionManager", e);
		}
		try {
			dataSubmitter.stop();
		} catch(Exception e) {
			logger.debug("error stopping dataSubmitter", e);
		}
		ManagedService.stop(licensedComponentService);
		ManagedService.stop(jvmMonitoringService);
		ManagedService.stop(fileManagementService);
		try {
			// The worker pool stops last, after connections, collections and the submitter are
			// shut down.
			dlinkExecutor.stop();
		} catch(Exception e) {
			logger.debug("error stopping dlinkExecutor", e);
		}
	}

	@Override
	public void stop() {
		// The base stop runs first; the event handler, device data and host monitoring are stopped
		// after it.
		super.stop();
		try {
			eventHandler.stop();
		} catch(Exception e) {
			logger.debug("error stopping eventHandler", e);
		}
		ManagedService.stop(deviceDataService);
		ManagedService.stop(hostMonitoringService);
		// Status updates are sent only when a service id was assigned, which happens through
		// initService in start.
		if (serviceId != null) {
			ManagedService.stopProcess(() -> updateServiceStatus(ServiceStatus.NOT_RUNNING));
			ManagedService.stopProcess(() -> sendServiceStatus(ServiceStatus.NOT_RUNNING));
		}
	}
}
