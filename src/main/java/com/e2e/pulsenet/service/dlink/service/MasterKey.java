/*
 * Connection-detail key for a master connection; its id is the string form of the connection id.
 */
package com.e2e.pulsenet.service.dlink.service;

public class MasterKey extends ConnectionDetailKey {
	
	private ConnectionId connectionId;
	
	public MasterKey(ConnectionId id) {
		this.connectionId = id;
	}

	public ConnectionId getConnectionId() {
		return connectionId;
	}

	@Override
	public String getId() {
		return getConnectionId().toString();
	}
}
