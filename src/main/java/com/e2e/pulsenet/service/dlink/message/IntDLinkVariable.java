/*
 * Wraps an int for the DLink variable accessors: toLong widens it, and toBoolean treats any
 * nonzero value, such as -1, as true.
 */
package com.e2e.pulsenet.service.dlink.message;

public class IntDLinkVariable extends AbstractDLinkVariable<Integer> {
  public IntDLinkVariable(final int value) {
    super(value);
  }

  @Override
  public int toInt() {
    return value;
  }

  @Override
  public boolean toBoolean() {
    return value != 0;
  }

  @Override
  public long toLong() {
    return value;
  }
}// end class IntDLinkVariable
