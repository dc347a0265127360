// Stand-in for the platform's device data service: lifecycle only (logs start and stop).
package com.e2e.stingray.core.service.device;

import com.e2e.stingray.core.service.service.ManagedService;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class DeviceDataService implements ManagedService {
	private static final Logger logger = LoggerFactory.getLogger(DeviceDataService.class);

	@Override
	public void start() {
		logger.info("device data service started");
	}

	@Override
	public void stop() {
		logger.info("device data service stopped");
	}
}
