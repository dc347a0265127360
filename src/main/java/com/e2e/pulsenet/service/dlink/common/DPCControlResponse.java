/*
 * Wraps a control code together with the connection state it applies to, as a DPCResponse sent
 * alongside device responses. The state is captured once at construction, either given directly or
 * looked up through DlinkServiceLocator by connection id. Every constructor path ends with a
 * non-null code and state, so toString can dereference the state freely. Equality and hashing
 * depend on the control code, and the hash also mixes in the inherited response timestamp.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.service.dlink.exception.DPCControlResponseCreationException;
import com.e2e.pulsenet.service.dlink.service.AbstractPersistentConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.google.common.base.Preconditions;

public class DPCControlResponse extends DPCResponse {

	private final DLinkControlCodeEnum controlCode;
	private final AbstractPersistentConnectionStateDetails connStateDetail;
	
	public DPCControlResponse(DLinkControlCodeEnum controlCode, AbstractPersistentConnectionStateDetails connStateDetail) {
		Preconditions.checkArgument(controlCode != null, "Control code must not be null");
		Preconditions.checkArgument(connStateDetail != null, "Connection state detail must not be null");
		this.controlCode = controlCode;
		this.connStateDetail = connStateDetail;
	}
	
	public DPCControlResponse(DLinkControlCodeEnum controlCode, AbstractPersistentConnectionStateDetails connStateDetail, long timestamp) {
		this(controlCode, connStateDetail);
		// Overrides the inherited timestamp only after the null checks of the two-argument
		// constructor have passed.
		this.responseTimestamp = timestamp;
	}
	
	//By default use the current connection state
	public DPCControlResponse(DLinkControlCodeEnum controlCode, ConnectionId connId) throws DPCControlResponseCreationException {
		// The lookup runs before the code check, so a missing state raises the checked
		// DPCControlResponseCreationException even when the code is also null.
		AbstractPersistentConnectionStateDetails connStateDetail = DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(connId);
		if (connStateDetail == null) {
			throw new DPCControlResponseCreationException(connId, controlCode, "Connection state detail must not be null");
		}
		Preconditions.checkArgument(controlCode != null, "Control code must not be null");
		this.controlCode = controlCode;
		this.connStateDetail = connStateDetail;
	}
	
	public DPCControlResponse(DLinkControlCodeEnum controlCode, ConnectionId connId, long timestamp) {
		// Here a missing state reaches the Preconditions check instead, so it surfaces as
		// IllegalArgumentException rather than the checked exception thrown by the constructor
		// above.
		this(controlCode, DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(connId), timestamp);
	}
	
	public DLinkControlCodeEnum getControlCode() {
		return controlCode;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("DLink Reader Control Response [timestamp=").append(getResponseTimestamp())
			.append(", CONTROL MESSAGE=").append(controlCode)
			.append(", connection detail key=").append(connStateDetail.getConnectionDetailKey())
			.append("]");
		return builder.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		final long rspTimestamp = getResponseTimestamp();
		result = prime * result + ((controlCode == null) ? 0 : controlCode.hashCode());
		// Folds the 64-bit timestamp into an int by XOR of its two halves: for 0x100000002 this
		// gives 0x100000003, which truncates to 3.
		result = prime * result + (int) (rspTimestamp ^ (rspTimestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DPCControlResponse other = (DPCControlResponse) obj;
		return (controlCode == other.controlCode);
	}

	@Override
	public AbstractPersistentConnectionStateDetails retrieveConnectionStateDetails() {
		return connStateDetail;
	}
	
}
