// Stand-in for the platform ICMP response queue: hands out one ping result per host of a pingHosts request.
package com.e2e.stingray.core.service.icmp;

public interface ICMPResponseQueueInterface {

    /** True until the result of every host of the request was taken. */
    boolean mightHaveNext();

    /** The next host's result (host, reachable, response time, exception), waiting until one is ready. */
    ICMPContext next() throws InterruptedException;
}
