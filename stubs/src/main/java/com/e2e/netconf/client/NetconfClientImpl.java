// Stand-in for the NETCONF client library: a client over one NetconfConnection (connect opens the
// session, disconnect closes it).
package com.e2e.netconf.client;

import java.io.IOException;
import java.io.UncheckedIOException;

public class NetconfClientImpl implements NetconfClient {

    protected NetconfConnection connection;

    public NetconfClientImpl(NetconfConnection connection) {
        this.connection = connection;
    }

    @Override
    public void connect() {
        try {
            connection.connect();
        } catch (IOException e) {
            throw new UncheckedIOException("NETCONF connect to " + connection + " failed", e);
        }
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }
}
