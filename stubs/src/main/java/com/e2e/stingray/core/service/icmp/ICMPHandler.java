// Stand-in for the platform ICMP handler: the callbacks for the outcome of pinging one host.
package com.e2e.stingray.core.service.icmp;

import java.net.InetAddress;

public interface ICMPHandler {

    void onResponse(InetAddress host, long responseTime);

    void onTimeout(InetAddress host);

    void onException(InetAddress host, Exception exception);
}
