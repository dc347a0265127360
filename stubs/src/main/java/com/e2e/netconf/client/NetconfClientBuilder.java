// Stand-in for the NETCONF client library: the fluent builder; its setters configure the connection that
// build() hands to the client. User and password are carried but unused (the stand-in speaks plain TCP).
package com.e2e.netconf.client;

import java.net.InetAddress;

public abstract class NetconfClientBuilder<B extends NetconfClientBuilder<B, C>, C extends NetconfClient> {

    protected NetconfConnection connection = new NetconfConnection();

    protected abstract B self();

    public abstract C build();

    public B address(InetAddress address) {
        connection.setAddress(address);
        return self();
    }

    public B port(Integer port) {
        connection.setPort(port);
        return self();
    }

    public B user(String user) {
        connection.setUser(user);
        return self();
    }

    public B password(String password) {
        connection.setPassword(password);
        return self();
    }

    /** Connect and reply timeout in milliseconds. */
    public B timeout(Integer timeout) {
        connection.setTimeout(timeout);
        return self();
    }
}
