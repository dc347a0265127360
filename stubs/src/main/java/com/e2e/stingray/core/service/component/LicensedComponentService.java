// Stand-in for the platform's licensed component service: lifecycle only (logs start and stop).
package com.e2e.stingray.core.service.component;

import com.e2e.stingray.core.service.service.ManagedService;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class LicensedComponentService implements ManagedService {
	private static final Logger logger = LoggerFactory.getLogger(LicensedComponentService.class);

	@Override
	public void start() {
		logger.info("licensed component service started");
	}

	@Override
	public void stop() {
		logger.info("licensed component service stopped");
	}
}
