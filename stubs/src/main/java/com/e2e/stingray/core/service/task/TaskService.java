// Stand-in for the platform's task scheduler: a ScheduledExecutorService; a failing run is logged and a periodic task keeps running.
package com.e2e.stingray.core.service.task;

import com.e2e.stingray.core.data.model.schedule.ScheduleTimeUnit;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class TaskService {
	private static final Logger logger = LoggerFactory.getLogger(TaskService.class);
	private static final int THREADS = 8;
	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(THREADS, threadFactory());

	public TaskService() {
		executor.setRemoveOnCancelPolicy(true);
	}

	/** Runs the task every period after the initial delay until it is cancelled. */
	public Task scheduleAtFixedRate(Runnable task, long initialDelay, long period, ScheduleTimeUnit unit) {
		return new Task(executor.scheduleAtFixedRate(guarded(task), initialDelay, period, timeUnit(unit)));
	}

	public Task scheduleOnce(Runnable task, long delay, ScheduleTimeUnit unit) {
		return new Task(executor.schedule(guarded(task), delay, timeUnit(unit)));
	}

	/** Cancels the task's future runs; null is ignored. */
	public void cancelTask(Task task) {
		if (task != null) {
			task.cancel(false);
		}
	}

	@PreDestroy
	void shutdown() {
		executor.shutdownNow();
	}

	private static TimeUnit timeUnit(ScheduleTimeUnit unit) {
		return TimeUnit.valueOf(unit.name());
	}

	private static Runnable guarded(Runnable task) {
		return () -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				logger.error("task {} failed", task, e);
			}
		};
	}

	private static ThreadFactory threadFactory() {
		AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread thread = new Thread(r, "task-service-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
