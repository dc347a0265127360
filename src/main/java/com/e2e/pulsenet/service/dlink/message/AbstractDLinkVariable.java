package com.e2e.pulsenet.service.dlink.message;

/**
 * Base of the typed dlink variables: holds the wrapped value. Numeric views of a non-numeric value
 * go through the subclass's toLong().
 */
public abstract class AbstractDLinkVariable<T> implements DLinkVariable {
  protected final T value;

  protected AbstractDLinkVariable(final T value) {
    this.value = value;
  }

  @Override
  public double toDouble() {
    // Example: an Integer 7 gives 7.0 directly, while a non-number value gives whatever toLong
    // returns as a double.
    return value instanceof Number ? ((Number) value).doubleValue() : toLong();
  }

  @Override
  public String toString() {
    // A null value prints as the text null rather than throwing.
    return String.valueOf(value);
  }
}
