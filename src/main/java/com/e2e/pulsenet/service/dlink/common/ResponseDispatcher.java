/*
 * Callback taking one response of type T, declaring interruption, message format and argument
 * failures as possible outcomes.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatException;

public interface ResponseDispatcher<T> {

	public void dispatch(T response) 
			throws InterruptedException, 
			ClassCastException, 
			NullPointerException, 
			IllegalArgumentException, 
			DLinkMsgFormatException;
	
}
