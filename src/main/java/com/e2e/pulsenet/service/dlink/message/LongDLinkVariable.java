/*
 * Wraps a long: toInt keeps only the low 32 bits, so 4294967297 becomes 1, and toBoolean is true
 * for any nonzero value.
 */
package com.e2e.pulsenet.service.dlink.message;

public class LongDLinkVariable extends AbstractDLinkVariable<Long> {
  public LongDLinkVariable(final long value) {
    super(value);
  }

  @Override
  public int toInt() {
    return value.intValue();
  }

  @Override
  public boolean toBoolean() {
    return value != 0;
  }

  @Override
  public long toLong() {
    return value;
  }
}// end class LongDLinkVariable
