// Stand-in for the platform ping parameters of one pingHosts request (times in milliseconds).
package com.e2e.stingray.core.service.icmp;

public class ICMPParameters {
    private final int timeout;
    private final int pingDelay;
    private final int retryTimeout;
    private final int retryInterval;
    private final int retryAttempts;
    private final int numThreads;
    private final int pingTime;

    /**
     * @param timeout wait for the first reply
     * @param pingDelay pause before the first request
     * @param retryTimeout wait for the reply of each retry
     * @param retryInterval pause between two requests
     * @param retryAttempts retries after an unanswered first request
     * @param numThreads threads of the ping service (the pool itself is sized by the executor)
     * @param pingTime upper bound on the time spent on one host, all attempts together (0 = no bound)
     */
    public ICMPParameters(int timeout, int pingDelay, int retryTimeout, int retryInterval, int retryAttempts,
            int numThreads, int pingTime) {
        this.timeout = timeout;
        this.pingDelay = pingDelay;
        this.retryTimeout = retryTimeout;
        this.retryInterval = retryInterval;
        this.retryAttempts = retryAttempts;
        this.numThreads = numThreads;
        this.pingTime = pingTime;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getPingDelay() {
        return pingDelay;
    }

    public int getRetryTimeout() {
        return retryTimeout;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public int getNumThreads() {
        return numThreads;
    }

    public int getPingTime() {
        return pingTime;
    }

    @Override
    public String toString() {
        return "ICMPParameters[timeout=" + timeout + ", pingDelay=" + pingDelay + ", retryTimeout=" + retryTimeout
                + ", retryInterval=" + retryInterval + ", retryAttempts=" + retryAttempts + ", numThreads=" + numThreads
                + ", pingTime=" + pingTime + "]";
    }
}
