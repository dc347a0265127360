// Stand-in for the platform's file management service: lifecycle only (logs start and stop).
package com.e2e.stingray.core.service.filemanagement;

import com.e2e.stingray.core.service.service.ManagedService;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class FileManagementService implements ManagedService {
	private static final Logger logger = LoggerFactory.getLogger(FileManagementService.class);
	private volatile String serviceName;

	public void start(String serviceName) {
		this.serviceName = serviceName;
		logger.info("file management service started for {}", serviceName);
	}

	@Override
	public void start() {
		logger.info("file management service started");
	}

	@Override
	public void stop() {
		logger.info("file management service stopped{}", serviceName == null ? "" : " for " + serviceName);
		serviceName = null;
	}
}
