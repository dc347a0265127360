/*
 * Describes one register: its number, text, data type, size, allowed operation and radio types,
 * and the codec that converts its values to and from text. encode and decode hand off to that
 * codec, and equality rests on the register number alone.
 */
package com.e2e.pulsenet.service.dlink.message;

import com.google.common.collect.ImmutableSet;

/** This holds the DLINK register information. */
public final class RegisterInfo {
  private final int register;
  private final String description;
  private final DataType dataType;
  /**
   * A negative size lets the codec choose its own width, while zero or more is passed on as the
   * octet count.
   */
  private final int dataSize;
  private final Operation op;
  private final ImmutableSet<DLinkRadioType> radioTypes;
  private final ValueCodec valueCodec;

  enum DataType {
    INTEGER, STRING, UNSIGNED_INTEGER,
    INTEGER_32_32, BOOLEAN, REGISTER, BAUD, TOT,
    RTU, OWNER_TEXT, SYNCH_STATE, HEALTH_STATE
  }//end of Enum DataType

  enum Operation {
    READ, WRITE, READWRITE
  }//end of Enum Operation

  /** The constructor. */
  public RegisterInfo(final int r, final String d, final DataType dt, final int ds, final Operation o,
                      final ImmutableSet<DLinkRadioType> rt, final ValueCodec parser) {
    register = r;
    description = d;
    dataType = dt;
    dataSize = ds;
    op = o;
    radioTypes = rt;
    valueCodec = parser;
  }

  public int getRegister() {
    return register;
  }

  public String getDescription() {
    return description;
  }

  public DataType getDataType() {
    return dataType;
  }

  public int getDataSize() {
    return dataSize;
  }

  public Operation getOperation() {
    return op;
  }

  public ImmutableSet<DLinkRadioType> getRadioTypes() {
    return radioTypes;
  }

  /**
   * With dataSize 2 the call becomes valueCodec.encode(vars, 2), and with -1 it becomes
   * valueCodec.encode(vars); codecs that ignore the count give the same text either way.
   */
  public String encode(final DLinkVariable[] vars) {
    if (getDataSize() < 0) {
      return valueCodec.encode(vars);
    } else {
      return valueCodec.encode(vars, getDataSize());
    }//end IF-ELSE
  }

  public DLinkVariable[] decode(final String octets) throws DLinkMsgFormatException {
    return valueCodec.decode(octets);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final RegisterInfo that = (RegisterInfo) o;

    // Entries with the same number but different descriptions or codecs compare equal, so a set or
    // map keeps only one of them.
    return (this.register == that.register);
  }

  @Override
  public int hashCode() {
    return register;
  }

}// end class RegisterInfo
