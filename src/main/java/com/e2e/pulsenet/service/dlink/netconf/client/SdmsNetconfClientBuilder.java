/*
 * Fluent builder whose self() returns this for chaining, and whose build() wraps the connection
 * configured on the base builder in an SdmsNetconfClientImpl.
 */
package com.e2e.pulsenet.service.dlink.netconf.client;

import com.e2e.netconf.client.NetconfClientBuilder;

public class SdmsNetconfClientBuilder extends NetconfClientBuilder<SdmsNetconfClientBuilder, SdmsNetconfClient> {
    @Override
    protected SdmsNetconfClientBuilder self() {
        return this;
    }

    @Override
    public SdmsNetconfClient build() {
        return new SdmsNetconfClientImpl(this.connection);
    }

}
