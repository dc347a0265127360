// Stand-in for the platform core: starts the embedded message broker (system property stingray.broker) that the routes use and applies the stored log configuration.
package com.e2e.stingray.core.service;

import com.e2e.stingray.core.service.log.LogService;

import java.net.URI;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.activemq.broker.BrokerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tcp:// URL opens a connector at that address; a vm://name URL starts an in-JVM broker of that name. The log
 * levels of the data folder's log configuration are applied at start; a configuration/log DB event re-applies them.
 */
@ApplicationScoped
public class Stingray {
	private static final Logger logger = LoggerFactory.getLogger(Stingray.class);
	@Inject
	private LogService logService;
	private BrokerService broker;

	public static String brokerUrl() {
		return System.getProperty("stingray.broker", "tcp://localhost:61616");
	}

	/** Starts the broker (once; later calls do nothing). */
	public synchronized void start() throws Exception {
		if (broker != null) {
			return;
		}
		logService.setLogLevel();
		String url = brokerUrl();
		BrokerService service = new BrokerService();
		service.setPersistent(false);
		service.setUseJmx(false);
		service.setUseShutdownHook(false);
		URI uri = new URI(url);
		if ("vm".equals(uri.getScheme())) {
			service.setBrokerName(uri.getHost());
		} else {
			service.addConnector(url);
		}
		service.start();
		service.waitUntilStarted();
		broker = service;
		logger.info("platform started: broker {}, data folder {}", url, DataFolder.root().toAbsolutePath());
	}

	@PreDestroy
	synchronized void shutdown() {
		if (broker == null) {
			return;
		}
		try {
			broker.stop();
			broker.waitUntilStopped();
			logger.info("broker stopped");
		} catch (Exception e) {
			logger.warn("error stopping the broker", e);
		}
		broker = null;
	}
}
