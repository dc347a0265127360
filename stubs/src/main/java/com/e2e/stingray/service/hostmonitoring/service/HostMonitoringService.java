// Stand-in for the platform's host monitoring service: lifecycle only (logs start and stop).
package com.e2e.stingray.service.hostmonitoring.service;

import com.e2e.stingray.core.service.service.ManagedService;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class HostMonitoringService implements ManagedService {
	private static final Logger logger = LoggerFactory.getLogger(HostMonitoringService.class);
	private volatile String host;

	public void start(String host) {
		this.host = host;
		logger.info("host monitoring service started for {}", host);
	}

	@Override
	public void start() {
		logger.info("host monitoring service started");
	}

	@Override
	public void stop() {
		logger.info("host monitoring service stopped{}", host == null ? "" : " for " + host);
		host = null;
	}
}
