/*
 * Decodes text to a single long variable, and encodes the first variable's long value at the
 * default width or at a fixed octet count.
 */
package com.e2e.pulsenet.service.dlink.message;

/**
 * The parser for a long value.
 */
class LongValueParser implements ValueCodec
   {
   @Override
   public DLinkVariable[] decode(final String data) throws DLinkMsgFormatException {
     return new DLinkVariable[]{new LongDLinkVariable(EncodingUtils.decodeLong(data))};
   }

   @Override
   public String encode(final DLinkVariable[] vars)
   {
      return EncodingUtils.encodeLong (vars[0].toLong ());
   }

   @Override
   public String encode(final DLinkVariable[] vars, final int numOctets)
   {
      // Negative octet counts fall back to the default width, the same rule IntegerValueCodec
      // follows.
      if (numOctets < 0)
      {
         return encode (vars);
      }
      else
      {
         return EncodingUtils.encodeLong (vars[0].toLong (), numOctets);
      }// end IF-ELSE
   }
}// end class LongValueParser
