// Stand-in for the NETCONF client library: the client interface (open and close a NETCONF session).
package com.e2e.netconf.client;

public interface NetconfClient {

    /** Opens the session: connects and exchanges hello messages. */
    void connect();

    /** Closes the session if one is open; harmless on a client that never connected. */
    void disconnect();
}
