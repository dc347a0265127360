// Stand-in for the platform ping-service configuration: the number of ping worker threads.
package com.e2e.stingray.core.data.model.configuration;

import java.io.Serializable;

public class PingServiceConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private int numThreads = 4;

    public PingServiceConfiguration() {
    }

    public int getNumThreads() {
        return numThreads;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    @Override
    public String toString() {
        return "PingServiceConfiguration[numThreads=" + numThreads + "]";
    }
}
