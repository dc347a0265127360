package com.e2e.pulsenet.service.dlink.message;

/**
 * A dlink variable that can be converted to other java primitive types
 */
public interface DLinkVariable
{
	/**
	 * Returns long version of this value
	 * 
	 * @return
	 */
	long toLong();

	/**
	 * Returns int version of this value
	 * 
	 * @return
	 */
	int toInt();

	/**
	 * Returns boolean version of this value
	 * @return
	 */
	boolean toBoolean();

	/**
	 * Returns double version of this value
	 * @return
	 */
	double toDouble();
}
