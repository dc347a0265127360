package com.e2e.pulsenet.service.dlink.message;

/** A value codec that stores the data and does not decode it. */
class NullValueCodec implements ValueCodec {
  /**
   * The data is kept as given, with no check on its content.
   */
  @Override
  public DLinkVariable[] decode(final String data) throws DLinkMsgFormatException {
    return new DLinkVariable[]{new StringDLinkVariable(data)};
  }

  @Override
  public String encode(final DLinkVariable[] vars) {
    return vars[0].toString();
  }

  /**
   * The octet count is ignored, so the text is neither padded nor cut.
   */
  @Override
  public String encode(final DLinkVariable[] vars, final int numOctets) {
    return encode(vars);
  }
}// end class NullValueCodec
