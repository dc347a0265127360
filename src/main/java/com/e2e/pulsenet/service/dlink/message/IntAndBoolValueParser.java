/*
 * Turns a text value into an integer variable and a boolean variable and back, keeping the integer
 * first and the boolean second in both directions.
 */
package com.e2e.pulsenet.service.dlink.message;

/**
 * The parser for an integer value followed by a boolean value.
 */
class IntAndBoolValueParser implements ValueCodec
   {
   @Override public DLinkVariable[] decode (final String data) throws DLinkMsgFormatException
      {
      final EncodingUtils.IntAndBool value = EncodingUtils.decodeIntAndBool (data);
      final DLinkVariable[] vars = new DLinkVariable[2];
      vars[0] = new IntDLinkVariable (value.intVal);
      vars[1] = new BooleanDLinkVariable (value.boolVal);
      return vars;
      }

   @Override public String encode (final DLinkVariable[] vars)
      {
      // Needs at least two elements, and writes the integer part before the boolean part,
      // mirroring the order decode returns.
      return EncodingUtils.encodeInt (vars[0].toInt ()) + EncodingUtils.encodeBoolean (vars[1].toBoolean ());
      }

   @Override public String encode (final DLinkVariable[] vars, final int numOctets)
      {
      return encode (vars);
      }
   }// end class IntAndBoolValueParser
