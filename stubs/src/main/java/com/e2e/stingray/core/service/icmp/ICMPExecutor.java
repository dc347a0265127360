// Stand-in for the platform ICMP executor: pings hosts asynchronously with InetAddress.isReachable on the subclass's pool and queues one result per host.
package com.e2e.stingray.core.service.icmp;

import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.service.service.ManagedService;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ICMPExecutor implements ManagedService {
    private static final Logger logger = LoggerFactory.getLogger(ICMPExecutor.class);

    private final AtomicLong sequence = new AtomicLong();
    private ExecutorService executorService;

    /** A new pool for pings; called once per start and per configuration update. Tasks are Comparable. */
    public abstract ExecutorService getExecutorService();

    @Override
    public synchronized void start() {
        if (executorService == null) {
            executorService = getExecutorService();
            logger.info("ICMP executor started");
        }
    }

    /** Stops the pool; pings that had not started yet report a RejectedExecutionException. */
    @Override
    public synchronized void stop() {
        if (executorService != null) {
            abandon(executorService.shutdownNow());
            executorService = null;
            logger.info("ICMP executor stopped");
        }
    }

    /** Replaces a running pool by a new one; pings already queued finish on the old pool. */
    public synchronized void updateConfiguration(IcmpConfiguration configuration) {
        logger.info("ICMP configuration updated: {}", configuration);
        if (executorService != null) {
            ExecutorService old = executorService;
            executorService = getExecutorService();
            old.shutdown();
        }
    }

    /** Pings every host in the background; the queue yields one result per host, in completion order. */
    public ICMPResponseQueueInterface pingHosts(Collection<String> hosts, ICMPParameters parameters) {
        ResponseQueue queue = new ResponseQueue(hosts.size());
        long request = sequence.incrementAndGet();
        int index = 0;
        synchronized (this) {
            if (executorService == null) {
                throw new IllegalStateException("ICMP executor is not started");
            }
            for (String host : hosts) {
                PingTask task = new PingTask(request, index++, host, parameters, queue);
                try {
                    executorService.execute(task);
                } catch (RejectedExecutionException e) {
                    task.finish(null, e);
                }
            }
        }
        return queue;
    }

    private static void abandon(Collection<Runnable> tasks) {
        for (Runnable task : tasks) {
            if (task instanceof PingTask) {
                ((PingTask) task).finish(null, new RejectedExecutionException("ICMP executor stopped"));
            }
        }
    }

    /** Pings one host; ordered by request, then by position in the request. */
    private static final class PingTask implements Runnable, Comparable<PingTask> {
        private final long request;
        private final int index;
        private final String host;
        private final ICMPParameters parameters;
        private final ResponseQueue queue;

        PingTask(long request, int index, String host, ICMPParameters parameters, ResponseQueue queue) {
            this.request = request;
            this.index = index;
            this.host = host;
            this.parameters = parameters;
            this.queue = queue;
        }

        @Override
        public void run() {
            InetAddress address = null;
            try {
                address = InetAddress.getByName(host);
                ICMPContext result = new ICMPContext(address);
                sleep(parameters.getPingDelay());
                long start = System.nanoTime();
                long budget = parameters.getPingTime() > 0 ? parameters.getPingTime() : Long.MAX_VALUE;
                int attempts = 1 + Math.max(0, parameters.getRetryAttempts());
                for (int attempt = 0; attempt < attempts; attempt++) {
                    if (attempt > 0) {
                        sleep(parameters.getRetryInterval());
                    }
                    long left = budget - elapsed(start);
                    if (left <= 0) {
                        break;
                    }
                    int timeout = attempt == 0 ? parameters.getTimeout() : parameters.getRetryTimeout();
                    long sent = System.nanoTime();
                    if (address.isReachable((int) Math.max(1, Math.min(timeout, left)))) {
                        result.reachableByIcmp = true;
                        result.icmpResponseTime = (int) elapsed(sent);
                        break;
                    }
                }
                queue.add(result);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                finish(address, e);
            } catch (Exception e) {
                finish(address, e);
            }
        }

        /** Queues a failed result; without a resolved address, a literal IP is parsed (no name lookup). */
        void finish(InetAddress address, Exception exception) {
            if (address == null && InetAddresses.isInetAddress(host)) {
                address = InetAddresses.forString(host);
            }
            ICMPContext result = new ICMPContext(address);
            result.exception = exception;
            queue.add(result);
        }

        private static void sleep(int millis) throws InterruptedException {
            if (millis > 0) {
                Thread.sleep(millis);
            }
        }

        private static long elapsed(long startNanos) {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        }

        @Override
        public int compareTo(PingTask other) {
            int byRequest = Long.compare(request, other.request);
            return byRequest != 0 ? byRequest : Integer.compare(index, other.index);
        }
    }

    /** Results of one request; mightHaveNext() stays true until every host's result was taken. */
    private static final class ResponseQueue implements ICMPResponseQueueInterface {
        private final BlockingQueue<ICMPContext> results = new LinkedBlockingQueue<>();
        private final AtomicInteger untaken;

        ResponseQueue(int hosts) {
            untaken = new AtomicInteger(hosts);
        }

        void add(ICMPContext result) {
            results.add(result);
        }

        @Override
        public boolean mightHaveNext() {
            return untaken.get() > 0;
        }

        @Override
        public ICMPContext next() throws InterruptedException {
            ICMPContext result = results.take();
            untaken.decrementAndGet();
            return result;
        }
    }
}
