/*
 * Unchecked exception for DLink service failures; each constructor passes its message and cause
 * straight to RuntimeException.
 */
package com.e2e.pulsenet.service.dlink.service;

public class DlinkServiceException extends RuntimeException {
	public DlinkServiceException() {
		super();
	}

	public DlinkServiceException(String message) {
		super(message);
	}

	public DlinkServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public DlinkServiceException(Throwable cause) {
		super(cause);
	}
}
