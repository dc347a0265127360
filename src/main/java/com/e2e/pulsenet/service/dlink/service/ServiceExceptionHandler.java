/*
 * Turns any exception into a change management service exception. One already of that type is
 * returned as is, and anything else becomes a new one carrying the given error and the argument
 * "System error".
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;

public class ServiceExceptionHandler {
	
	public static ChangeManagementServiceException getWrappedException(Exception exception, 
					ChangeManagementError changeManagementError) {
		
		if(exception instanceof ChangeManagementServiceException) {
			return (ChangeManagementServiceException) exception;
		} 
		
		return new ChangeManagementServiceException(changeManagementError, 
				new Object[] { "System error" });	 
	}
}
