// Stand-in for the platform's DB event throttle: runs a task once after a delay, coalescing the calls made under the same key meanwhile.
package com.e2e.stingray.core.service.db;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first call for a key schedules a run after its delay; calls with the same key while that run is pending replace
 * its task (the latest task runs, once). A call made while the task runs schedules a new run.
 */
@ApplicationScoped
public class DbEventHandler {
	private static final Logger logger = LoggerFactory.getLogger(DbEventHandler.class);
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "db-event-handler");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, Runnable> pendingTasks = new HashMap<>();
	private final Map<String, ScheduledFuture<?>> pendingRuns = new HashMap<>();

	public synchronized void handle(String key, Runnable task, long delayMillis) {
		if (pendingTasks.put(key, task) == null) {
			pendingRuns.put(key, executor.schedule(() -> run(key), delayMillis, TimeUnit.MILLISECONDS));
		} else {
			logger.debug("{}: coalesced with the pending run", key);
		}
	}

	/** Cancels every pending run. */
	public synchronized void stop() {
		pendingRuns.values().forEach(run -> run.cancel(false));
		pendingRuns.clear();
		pendingTasks.clear();
	}

	@PreDestroy
	void shutdown() {
		executor.shutdownNow();
	}

	private void run(String key) {
		Runnable task;
		synchronized (this) {
			pendingRuns.remove(key);
			task = pendingTasks.remove(key);
		}
		if (task == null) {
			return;
		}
		try {
			task.run();
		} catch (RuntimeException e) {
			logger.error("{}: task failed", key, e);
		}
	}
}
