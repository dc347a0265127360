/*
 * Checked exception that carries only a message, passed straight to the Exception constructor.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

public class UnableToGetMasterSerialNumberException extends Exception
{
  private static final long serialVersionUID = 1L;

  public UnableToGetMasterSerialNumberException(final String errmsg)
  {
    super(errmsg);
  }
}
