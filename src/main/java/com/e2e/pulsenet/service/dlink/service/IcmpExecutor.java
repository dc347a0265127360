/*
 * Builds the thread pool that the ICMP executor runs its work on. It is sized from the ICMP
 * configuration, which is read through the service locator each time the pool is requested.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.icmp.ICMPExecutor;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class IcmpExecutor extends ICMPExecutor {

    @Override
    public ExecutorService getExecutorService() {
        IcmpConfiguration icmpConfiguration = ServiceLocator.getConfigurationService().retrieveConfiguration(IcmpConfiguration.class);
        // Core and maximum sizes are equal, so the pool stays at the configured thread count.
        // Waiting tasks sit in a priority queue and run by their natural ordering, so queued tasks
        // must be Comparable.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(icmpConfiguration.getNumThreads(), 
                icmpConfiguration.getNumThreads(), 0, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        // Daemon threads do not keep the JVM alive.
        executor.setThreadFactory(new ThreadFactoryBuilder().setNameFormat("icmp-executor-%d").setDaemon(true).build());
        return executor;
    }

}
