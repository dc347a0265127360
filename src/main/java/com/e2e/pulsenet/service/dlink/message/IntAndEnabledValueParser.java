package com.e2e.pulsenet.service.dlink.message;

/**
 * The parser for an integer value followed by a boolean value shown as its enabled text.
 */
class IntAndEnabledValueParser implements ValueCodec
   {
   /**
    * The second variable holds the enabled text for the flag, not a boolean.
    */
   @Override public DLinkVariable[] decode (final String data) throws DLinkMsgFormatException
      {
      final EncodingUtils.IntAndBool value = EncodingUtils.decodeIntAndBool (data);
      final DLinkVariable[] vars = new DLinkVariable[2];
      vars[0] = new IntDLinkVariable (value.intVal);
      vars[1] = new StringDLinkVariable (EncodingUtils.getBooleanEnabled (value.boolVal));
      return vars;
      }

   /**
    * Reverses decode, so the second variable's text must be one that encodeBooleanEnabled accepts,
    * such as text made by getBooleanEnabled.
    */
   @Override public String encode (final DLinkVariable[] vars)
      {
      return EncodingUtils.encodeInt (vars[0].toInt ()) + EncodingUtils.encodeBooleanEnabled (vars[1].toString ());
      }

   /**
    * The octet count is ignored.
    */
   @Override public String encode (final DLinkVariable[] vars, final int numOctets)
      {
      return encode (vars);
      }
   }// end class IntAndEnabledValueParser
