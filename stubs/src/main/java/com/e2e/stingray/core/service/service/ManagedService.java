// Stand-in for the platform's managed-service contract: start/stop plus quiet stop helpers.
package com.e2e.stingray.core.service.service;

import org.slf4j.LoggerFactory;

public interface ManagedService {

	void start();

	void stop();

	/** Stops the service if there is one; a failure is logged, not thrown. */
	static void stop(ManagedService service) {
		if (service == null) {
			return;
		}
		try {
			service.stop();
		} catch (Exception e) {
			LoggerFactory.getLogger(ManagedService.class).warn("error stopping {}", service.getClass().getName(), e);
		}
	}

	/** Runs one step of a stop sequence; a failure is logged, not thrown, so the next step still runs. */
	static void stopProcess(Runnable process) {
		try {
			process.run();
		} catch (Exception e) {
			LoggerFactory.getLogger(ManagedService.class).warn("error in stop process", e);
		}
	}
}
