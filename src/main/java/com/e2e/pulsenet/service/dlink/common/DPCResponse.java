/*
 * Base of responses taken from a connection: each records its creation time, tells control
 * messages apart by its own runtime class, and gives the connection state details it belongs to.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails;

/**
 * A response taken from a connection: either a control message or a device response line.
 */
public abstract class DPCResponse {

	/**
	 * Milliseconds at construction; equals compares only this and the exact class, so two
	 * responses of one class made in the same millisecond are equal.
	 */
	protected long responseTimestamp = System.currentTimeMillis();

	public long getResponseTimestamp() {
		return responseTimestamp;
	}

	public boolean isControlMsg() {
		return this instanceof DPCControlResponse;
	}

	public abstract AbstractPersistentConnectionStateDetails retrieveConnectionStateDetails();

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return responseTimestamp == ((DPCResponse) obj).responseTimestamp;
	}
}
