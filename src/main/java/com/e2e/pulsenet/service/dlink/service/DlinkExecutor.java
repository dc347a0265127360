/*
 * Owns the shared DLink worker pool. start sizes it from DlinkServiceConfiguration,
 * updateConfiguration resizes it when that configuration changes, and stop interrupts it and drops
 * the reference. getExecutorService returns null until start runs and again after stop, so callers
 * depend on start having run first.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class DlinkExecutor {
    @Inject
    private ConfigurationService configurationService;
    private ThreadPoolExecutor threadPoolExecutor;

    public void start() {
        DlinkServiceConfiguration configuration =
                configurationService.retrieveConfiguration(DlinkServiceConfiguration.class);
        int numThreads = configuration.getNumThreads();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past numThreads; extra tasks wait in the queue instead.
        threadPoolExecutor = new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
        // The factory is set before any task is submitted, so every worker gets a numbered name
        // and runs as a daemon thread that does not keep the JVM alive.
        threadPoolExecutor.setThreadFactory(new ThreadFactoryBuilder().
                setNameFormat("pn-DLinkWorker-%d").setDaemon(true).build());
    }

    public ExecutorService getExecutorService() {
        return threadPoolExecutor;
    }

    public void updateConfiguration(DlinkServiceConfiguration dlinkConfiguration) {
        int numThreads = dlinkConfiguration.getNumThreads();
        // A growing pool raises its maximum first: the core size may never exceed it.
        threadPoolExecutor.setMaximumPoolSize(Math.max(numThreads, threadPoolExecutor.getMaximumPoolSize()));
        // When shrinking from 8 to 4, the maximum first stays at 8, the core drops to 4, and then
        // the maximum drops to 4. When growing from 4 to 8, the maximum is raised to 8 before the
        // core follows.
        threadPoolExecutor.setCorePoolSize(numThreads);
        threadPoolExecutor.setMaximumPoolSize(numThreads);
    }

    public void stop() {
        // shutdownNow interrupts running workers and discards queued tasks, and clearing the field
        // means the pool must be rebuilt by start before it can be used again.
        threadPoolExecutor.shutdownNow();
        threadPoolExecutor = null;
    }
}
