// Stand-in for the platform's handle of a task scheduled by the TaskService.
package com.e2e.stingray.core.service.task;

import java.util.concurrent.Future;

public class Task {
	private final Future<?> future;

	Task(Future<?> future) {
		this.future = future;
	}

	/** Stops future executions (and the running one if mayInterruptIfRunning); false if it already ended or was cancelled. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}
}
