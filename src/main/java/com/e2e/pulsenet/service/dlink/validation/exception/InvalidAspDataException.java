/*
 * Checked exception for invalid ASP data that sits under the validation base exception and is
 * refined by the device and cluster exceptions.
 */
package com.e2e.pulsenet.service.dlink.validation.exception;

public class InvalidAspDataException extends DLinkValidationException {

  private static final long serialVersionUID = -2830838968512331000L;

  public InvalidAspDataException(String msg) {
    super(msg);
  }

  public InvalidAspDataException(String msg, Throwable t) {
    super(msg, t);
  }

}
