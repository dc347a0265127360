// Stand-in for the platform's JVM monitoring service: lifecycle only (logs start and stop).
package com.e2e.stingray.core.service.jvm;

import com.e2e.stingray.core.service.service.ManagedService;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class JvmMonitoringService implements ManagedService {
	private static final Logger logger = LoggerFactory.getLogger(JvmMonitoringService.class);
	private volatile String serviceId;

	public void start(String serviceId) {
		this.serviceId = serviceId;
		logger.info("JVM monitoring service started for {}", serviceId);
	}

	@Override
	public void start() {
		logger.info("JVM monitoring service started");
	}

	@Override
	public void stop() {
		logger.info("JVM monitoring service stopped{}", serviceId == null ? "" : " for " + serviceId);
		serviceId = null;
	}
}
