// Stand-in for the platform's route builder: a Camel RouteBuilder whose routes are started and stopped by id.
package com.e2e.stingray.core.integration;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.RuntimeCamelException;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bootstrap adds the routes of its own instance of each builder; another instance of the builder (e.g. one
 * injected into a service) starts and stops those routes by id in the bootstrap's context.
 */
public abstract class StingrayRouteBuilder extends RouteBuilder {
	private static final Logger logger = LoggerFactory.getLogger(StingrayRouteBuilder.class);
	private final Set<String> startedRoutes = ConcurrentHashMap.newKeySet();

	public void start(String... routeIds) {
		CamelContext context = AbstractCamelBootStrap.currentContext();
		for (String routeId : routeIds) {
			try {
				context.getRouteController().startRoute(routeId);
			} catch (Exception e) {
				throw new RuntimeCamelException("Could not start route " + routeId, e);
			}
			startedRoutes.add(routeId);
			logger.info("route {} started", routeId);
		}
	}

	/** Stops the routes this builder started; a failure is logged and the other routes are still stopped. */
	public void stop() {
		for (String routeId : startedRoutes) {
			try {
				AbstractCamelBootStrap.currentContext().getRouteController().stopRoute(routeId);
				logger.info("route {} stopped", routeId);
			} catch (Exception e) {
				logger.warn("error stopping route {}", routeId, e);
			}
			startedRoutes.remove(routeId);
		}
	}
}
