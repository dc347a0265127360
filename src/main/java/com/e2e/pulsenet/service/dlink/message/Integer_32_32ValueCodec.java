/*
 * Carries two 32-bit values as long variables: decode splits the text at character 8, and encode
 * writes each value at 4 octets and joins them, first then second.
 */
package com.e2e.pulsenet.service.dlink.message;

/**
 * The parser for a 32 bit integer and another 32 bit integer.
 */
class Integer_32_32ValueCodec implements ValueCodec
   {
   @Override public DLinkVariable[] decode (final String data) throws DLinkMsgFormatException
      {
      // Text shorter than 8 characters makes substring throw, and everything after character 8
      // goes to the second value.
      final long val1 = EncodingUtils.decodeLong (data.substring (0, 8));
      final long val2 = EncodingUtils.decodeLong (data.substring (8));
      return new DLinkVariable[] {new LongDLinkVariable (val1), new LongDLinkVariable (val2)};
      }

   @Override public String encode (final DLinkVariable[] vars)
      {
      final StringBuilder buf = new StringBuilder (16);
      buf.append (EncodingUtils.encodeLong (vars[0].toLong (), 4))
            .append (EncodingUtils.encodeLong (vars[1].toLong (), 4));
      return buf.toString ();
      }

   /**
    * The octet count is ignored, because each half always has the fixed width of 4.
    */
   @Override public String encode (final DLinkVariable[] vars, final int numOctets)
      {
      return encode (vars);
      }
   }// end class Integer_32_32ValueCodec
