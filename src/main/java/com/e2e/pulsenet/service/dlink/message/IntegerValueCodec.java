/*
 * Decodes text to a single int variable, and encodes the first variable back at the default width
 * or at a given octet count.
 */
package com.e2e.pulsenet.service.dlink.message;

/** The parser for an integer value. */
class IntegerValueCodec implements ValueCodec {
  @Override
  public DLinkVariable[] decode(final String data) throws DLinkMsgFormatException {
    return new DLinkVariable[]{new IntDLinkVariable(EncodingUtils.decodeInt(data))};
  }

  @Override
  public String encode(final DLinkVariable[] vars) {
    return EncodingUtils.encodeInt(encodeRaw(vars));
  }

  @Override
  public String encode(final DLinkVariable[] vars, final int numOctets) {
    // A negative count means no fixed size, so the default-width encoding is used.
    if (numOctets < 0) {
      return encode(vars);
    } else {
      return EncodingUtils.encodeInt(encodeRaw(vars), numOctets);
    }
  }

  /**
   * Both encode paths read the value through this method, which looks only at the first element.
   */
  int encodeRaw(final DLinkVariable[] vars) {
    return vars[0].toInt();
  }
}// end class IntegerValueCodec
