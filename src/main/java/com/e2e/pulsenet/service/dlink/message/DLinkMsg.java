package com.e2e.pulsenet.service.dlink.message;

/**
 * Failure responses have no separate type. They are RESPONSE with isSuccess false, which decides
 * the type character written by printResponse.
 */
public interface DLinkMsg {
	/**
	 * Type.java - All DLink message types, G or g for GET ('active' or 'passive'), P or p for PUT, R for Response, X for response failure.
	 */
	public enum Type {
		GET,
		PUT,
		RESPONSE,
		SIGNAL
	}

	public DLinkMsg.Type getType();
	public boolean isActive();
	public int getLength();
	public int getUnitAddr();
	public int getRegister();
	public boolean isSuccess();
}
