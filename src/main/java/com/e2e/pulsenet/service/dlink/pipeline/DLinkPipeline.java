/*
 * Runs a batch of MasterTasks on the DLink executor through a completion service whose queue it
 * shares with DLinkResults, so each finished task's future lands where the results object reads
 * it. run submits every task, runAndWait also blocks until each submitted future has completed,
 * and shutdownNow cancels both the futures and the tasks. The waiting flag keeps isDone false for
 * as long as a wait lasts.
 */
package com.e2e.pulsenet.service.dlink.pipeline;

import com.e2e.pulsenet.service.dlink.service.DlinkExecutor;
import com.e2e.stingray.common.util.AddressMapper;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLinkPipeline {
	private static final Logger logger = LoggerFactory.getLogger(DLinkPipeline.class);
	private final CompletionService<DLinkMasterContext> completionService;
	private final Collection<MasterTask> tasks;
	private final Collection<Future<DLinkMasterContext>> futures = Lists.newArrayList();
	private volatile boolean waiting = false;
	private final BlockingQueue<Future<DLinkMasterContext>> ecsQueue;
	private final DLinkResults results;
	
	/**
	 * Contexts are gathered in task order, and the same ecsQueue goes to both DLinkResults and the
	 * completion service, which links task completion to the results.
	 */
	public DLinkPipeline(Collection<MasterTask> tasks, DlinkExecutor dlinkExecutor) {
		this.tasks = Lists.newArrayList(tasks);
		this.ecsQueue = new LinkedBlockingQueue<Future<DLinkMasterContext>>();
		List<DLinkMasterContext> contexts  = Lists.newArrayListWithCapacity(tasks.size());
		for (MasterTask task : tasks) {
			contexts.add(task.getContext());
		}
		this.results = new DLinkResults(ecsQueue, contexts);
		this.completionService = new ExecutorCompletionService<DLinkMasterContext>(dlinkExecutor.getExecutorService(), ecsQueue);
	}

	public DLinkResults getResults() {
		return results;
	}

	public void run() {
		if (isDone()) {
			return;
		}
		AddressMapper.checkCacheUpdate();
		try {
			for(MasterTask task : tasks) {
				// The pipeline is set before submission, so it is already in place when the task
				// starts.
				task.setPipeline(DLinkPipeline.this);
				futures.add(completionService.submit(task));
			}
		} catch(RejectedExecutionException e) {
			logger.warn("DLink dispatching service cancelled: Aborting attempt to submit discovery request");
			// Futures submitted before the rejection are cancelled as well.
			shutdownNow();
		}
	}

	public void runAndWait() {
		if (isDone() || waiting) {
			return;
		}
		// Set before run() so that run's own isDone check reads false and the tasks are submitted.
		waiting = true;
		run();
		// Wait for every submitted task to complete (a task the executor rejected has no future),
		// then put the completed futures back for the results
		BlockingQueue<Future<DLinkMasterContext>> tmp = new LinkedBlockingQueue<Future<DLinkMasterContext>>();
		while (tmp.size() < futures.size()) {
			try {
				tmp.offer(ecsQueue.take());
			} catch (InterruptedException e) {
				// The cancelled futures are queued at once; the caller sees the interrupt.
				shutdownNow();
				Thread.currentThread().interrupt();
				break;
			}
		}
		tmp.drainTo(ecsQueue);
		waiting = false;
	}

	public void shutdownNow() {
		for(Future<DLinkMasterContext> future : futures) {
			future.cancel(true);
		}
		for(MasterTask task : tasks) {
			task.cancel();
		}
	}

	public boolean isDone() {
		// False while runAndWait is in progress; otherwise whatever DLinkResults reports.
		if (waiting) {
			return false;
		}
		return this.results.isDone();
	}
}
