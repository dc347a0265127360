/*
 * Checked base exception for validation failures; catching it also catches every subclass built on
 * top of it.
 */
package com.e2e.pulsenet.service.dlink.validation.exception;

public class DLinkValidationException extends Exception {

  private static final long serialVersionUID = 5030491971326453767L;

  public DLinkValidationException(String msg) {
    super(msg);
  }

  public DLinkValidationException(String msg, Throwable t) {
    super(msg, t);
  }

}
