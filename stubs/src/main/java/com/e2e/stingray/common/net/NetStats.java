// Stand-in for the platform network-check progress counters (one kind of check over a number of hosts); thread-safe.
package com.e2e.stingray.common.net;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class NetStats {
    private final String name;
    private final int numHosts;
    private final AtomicInteger responded = new AtomicInteger();
    private final AtomicInteger timedOut = new AtomicInteger();
    private final AtomicInteger threwException = new AtomicInteger();
    private final AtomicInteger skipped = new AtomicInteger();

    public NetStats(String name, int numHosts) {
        this.name = name;
        this.numHosts = numHosts;
    }

    public void incHostsResponded() {
        responded.incrementAndGet();
    }

    public void incHostsTimedOut() {
        timedOut.incrementAndGet();
    }

    public void incHostsThrewException() {
        threwException.incrementAndGet();
    }

    public void incHostsSkipped() {
        skipped.incrementAndGet();
    }

    public void incHostsSkipped(int count) {
        skipped.addAndGet(count);
    }

    /** Hosts done (responded, timed out, failed or skipped) in percent of all hosts, 0-100; 100 when there are no hosts. */
    public double getPercentComplete() {
        if (numHosts <= 0) {
            return 100.0;
        }
        return Math.min(100.0, 100.0 * done() / numHosts);
    }

    private int done() {
        return responded.get() + timedOut.get() + threwException.get() + skipped.get();
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s: %d/%d hosts done (responded=%d, timedOut=%d, exceptions=%d, skipped=%d), %.1f%% complete",
                name, done(), numHosts, responded.get(), timedOut.get(), threwException.get(), skipped.get(),
                getPercentComplete());
    }
}
