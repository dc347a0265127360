// Stand-in for the platform ICMP configuration (id "icmp"): ping timing in milliseconds, retries and the ping pool size.
package com.e2e.stingray.core.data.model.configuration;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class IcmpConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Wait for the first echo reply. */
    private int timeout = 1000;
    /** Pause before the first echo request. */
    private int pingDelay = 0;
    /** Wait for the reply of each retry. */
    private int retryTimeout = 1000;
    /** Retries after an unanswered first request. */
    private int retryCount = 1;
    /** Pause between two requests to the same host. */
    private int retryInterval = 500;
    /** Size of the ping thread pool. */
    private int numThreads = 4;
    /** Upper bound on the time spent on one host, all attempts together (0 = no bound). */
    private int pingTime = 10000;

    public IcmpConfiguration() {
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getPingDelay() {
        return pingDelay;
    }

    public void setPingDelay(int pingDelay) {
        this.pingDelay = pingDelay;
    }

    public int getRetryTimeout() {
        return retryTimeout;
    }

    public void setRetryTimeout(int retryTimeout) {
        this.retryTimeout = retryTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public int getNumThreads() {
        return numThreads;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public int getPingTime() {
        return pingTime;
    }

    public void setPingTime(int pingTime) {
        this.pingTime = pingTime;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("timeout", timeout).add("pingDelay", pingDelay)
                .add("retryTimeout", retryTimeout).add("retryCount", retryCount).add("retryInterval", retryInterval)
                .add("numThreads", numThreads).add("pingTime", pingTime).toString();
    }
}
