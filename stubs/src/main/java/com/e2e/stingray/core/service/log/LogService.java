// Stand-in for the platform's log service: applies configuration/LogConfiguration.json of the data folder to logback.
package com.e2e.stingray.core.service.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.e2e.stingray.core.service.DataFolder;
import com.fasterxml.jackson.databind.JsonNode;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration layout: {@code {"level": "INFO", "loggers": {"com.e2e.pulsenet": "DEBUG"}}} - "level" is the root
 * logger's level, "loggers" sets named loggers; both are optional.
 */
@ApplicationScoped
public class LogService {
	private static final Logger logger = LoggerFactory.getLogger(LogService.class);

	public void setLogLevel() {
		JsonNode configuration = DataFolder.read("configuration", "LogConfiguration", JsonNode.class);
		if (configuration == null) {
			logger.info("no log configuration in {}", DataFolder.root());
			return;
		}
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		apply(context.getLogger(Logger.ROOT_LOGGER_NAME), configuration.path("level"));
		configuration.path("loggers").fields()
				.forEachRemaining(e -> apply(context.getLogger(e.getKey()), e.getValue()));
	}

	private void apply(ch.qos.logback.classic.Logger target, JsonNode value) {
		if (value.isMissingNode()) {
			return;
		}
		Level level = Level.toLevel(value.asText(), null);
		if (level == null) {
			logger.warn("unknown log level {} for {}", value, target.getName());
			return;
		}
		target.setLevel(level);
		logger.info("log level of {} set to {}", target.getName(), level);
	}
}
