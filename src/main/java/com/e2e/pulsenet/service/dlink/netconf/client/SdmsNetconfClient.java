/*
 * Extends the NETCONF client with one call that reprograms remotes from a named file and address.
 */
package com.e2e.pulsenet.service.dlink.netconf.client;

import com.e2e.netconf.client.NetconfClient;

public interface SdmsNetconfClient extends NetconfClient {
	boolean reprogramRemotes(String filename, String ipAddr);
}
