package com.e2e.pulsenet.service.dlink.message;

/**
 * Interface to define DLink values, requests or responses that have values.
 */
public interface DLinkValueMsg extends DLinkMsg
{
	/**
	 * Returns the first DLinkVariable associated with the message
	 * 
	 * @return
	 */
	DLinkVariable getValue();

	/**
	 * Returns an array of values as DLinkVariables
	 * 
	 * @return
	 */
	DLinkVariable[] getValues();

	/**
	 * Returns true if this message has multiple values
	 * 
	 * @return
	 */
	boolean isCompoundValue();

	/**
	 * Returns DLinkVariable associated with the given index or null if not valid. May only be valid for compound value messages.
	 * 
	 * @param idx
	 * @return
	 */
	DLinkVariable getValue(int idx);
}
