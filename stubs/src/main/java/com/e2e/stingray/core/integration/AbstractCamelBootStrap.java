// Stand-in for the platform's Camel bootstrap: a Camel context whose sjms component uses the platform broker, holding the routes of every StingrayRouteBuilder bean (not started).
package com.e2e.stingray.core.integration;

import com.e2e.stingray.core.service.Stingray;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.BeforeDestroyed;
import javax.enterprise.event.Observes;
import javax.enterprise.event.Reception;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.component.sjms.SjmsComponent;
import org.apache.camel.impl.DefaultCamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes are added with autoStartup off; StingrayRouteBuilder.start(ids) starts them. Bodies travel as JMS object
 * messages (text messages for String bodies).
 */
public abstract class AbstractCamelBootStrap {
	private static final Logger logger = LoggerFactory.getLogger(AbstractCamelBootStrap.class);
	/**
	 * Consumers of a queue endpoint declared with synchronous=false: each takes a message while the others' calls run,
	 * so a later message (e.g. a cancel) is not held behind a long call.
	 */
	static final int ASYNC_QUEUE_CONSUMERS = 10;
	private static volatile CamelContext current;
	@Inject
	@Any
	private Instance<StingrayRouteBuilder> routeBuilders;
	private CamelContext camelContext;

	@PostConstruct
	protected void init() {
		try {
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(Stingray.brokerUrl());
			connectionFactory.setTrustAllPackages(true);
			// A consumer busy with a call holds no further queue message back from the idle consumers.
			connectionFactory.getPrefetchPolicy().setQueuePrefetch(1);
			SjmsComponent sjms = new SjmsComponent() {
				@Override
				protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters)
						throws Exception {
					if ("false".equals(String.valueOf(parameters.get("synchronous"))) && !remaining.startsWith("topic:")) {
						parameters.putIfAbsent("concurrentConsumers", ASYNC_QUEUE_CONSUMERS);
					}
					return super.createEndpoint(uri, remaining, parameters);
				}
			};
			sjms.setConnectionFactory(connectionFactory);
			camelContext = new DefaultCamelContext();
			camelContext.addComponent("sjms", sjms);
			for (StingrayRouteBuilder builder : routeBuilders) {
				builder.configureRoutes(camelContext).getRoutes().forEach(route -> route.autoStartup(false));
				camelContext.addRoutes(builder);
			}
			camelContext.start();
			current = camelContext;
			logger.info("Camel context started; routes added, not started: {}", camelContext.getRoutes().stream()
					.map(route -> route.getRouteId()).collect(Collectors.joining(", ")));
		} catch (Exception e) {
			throw new IllegalStateException("Could not start the Camel context", e);
		}
	}

	/** Stops the context before the container destroys any bean (the broker among them), so consumers end cleanly. */
	protected void beforeShutdown(@Observes(notifyObserver = Reception.IF_EXISTS)
			@BeforeDestroyed(ApplicationScoped.class) Object event) {
		shutdown();
	}

	@PreDestroy
	protected void shutdown() {
		current = null;
		if (camelContext != null) {
			camelContext.stop();
		}
	}

	/** The running context, for StingrayRouteBuilder instances other than the ones added here. */
	static CamelContext currentContext() {
		CamelContext context = current;
		if (context == null) {
			throw new IllegalStateException("no Camel context: no AbstractCamelBootStrap bean was created");
		}
		return context;
	}
}
