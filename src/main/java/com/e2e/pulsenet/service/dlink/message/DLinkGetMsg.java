/*
 * GET message without a payload; the first constructor computes the length from the unit address
 * and register, and the second keeps a length read from the wire.
 */
package com.e2e.pulsenet.service.dlink.message;

public class DLinkGetMsg extends AbstractDLinkMsg {
	public DLinkGetMsg(boolean isActive, int unitAddr, int register) {
		super(DLinkMsg.Type.GET, isActive, unitAddr, register);
		final int msgLength = EncodingUtils.getUnitAddrLength(unitAddr) + EncodingUtils.getRegisterLength(register);
		this.setLength(msgLength);
	}

	public DLinkGetMsg(boolean isActive, int len, int unitAddr, int register) {
		super(DLinkMsg.Type.GET, isActive, len, unitAddr, register);
	}
}
