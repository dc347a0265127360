// Stand-in for the platform's high-availability base service: a single node, always the active one.
package com.e2e.stingray.core.service.service;

import com.e2e.stingray.core.data.model.service.ServiceStatus;
import com.e2e.stingray.core.service.DataFolder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * initService registers the instance (serviceId = name-host); initMonitoring makes it the active node, which runs
 * startService once; stop runs stopService first when the node is active. The status is recorded as
 * serviceStatus/<name>.json of the data folder.
 */
public abstract class HaService implements ManagedService {
	private static final Logger logger = LoggerFactory.getLogger(HaService.class);
	protected String host;
	protected String serviceId;
	private String serviceName;
	private boolean active;

	protected HaService() {
	}

	public abstract void startService();

	public abstract void stopService();

	/**
	 * The name is a CharSequence, not a String: Camel's bean binding also weighs the non-private one-argument methods
	 * of the routed service, and a String parameter here would compete with its String-bodied route method.
	 */
	protected void initService(CharSequence name) throws Exception {
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.warn("local host name unknown, using localhost", e);
			host = "localhost";
		}
		serviceName = name.toString();
		serviceId = serviceName + "-" + host;
		logger.info("service {} registered as {} on {}", name, serviceId, host);
	}

	/** Single node: this instance becomes the active one at once and its service is started. */
	protected synchronized void initMonitoring() throws Exception {
		if (serviceId == null) {
			throw new IllegalStateException("initService must run before initMonitoring");
		}
		if (active) {
			return;
		}
		active = true;
		logger.info("{} is the active node", serviceId);
		startService();
		updateServiceStatus(ServiceStatus.RUNNING);
		sendServiceStatus(ServiceStatus.RUNNING);
	}

	/** Runs stopService if this node is active; a failure there is logged. */
	@Override
	public synchronized void stop() {
		if (!active) {
			return;
		}
		active = false;
		try {
			stopService();
		} catch (Exception e) {
			logger.warn("error stopping service {}", serviceId, e);
		}
	}

	/** Records the status as the stored status of this service. */
	protected void updateServiceStatus(ServiceStatus status) {
		recordStatus(status);
		logger.info("status of {} updated: {}", serviceId, status);
	}

	/** Publishes the status; the stand-in records it like updateServiceStatus. */
	protected void sendServiceStatus(ServiceStatus status) {
		recordStatus(status);
		logger.info("status of {} sent: {}", serviceId, status);
	}

	private void recordStatus(ServiceStatus status) {
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("name", serviceName);
		record.put("serviceId", serviceId);
		record.put("host", host);
		record.put("status", status);
		record.put("time", Instant.now().toString());
		DataFolder.write("serviceStatus", serviceName, record);
	}
}
