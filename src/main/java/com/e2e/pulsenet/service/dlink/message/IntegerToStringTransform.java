package com.e2e.pulsenet.service.dlink.message;

/**
 * The parser for an integer value parser that uses a map to get at the value to string conversion.
 */
class IntegerToStringTransform implements ValueCodec
   {
   private final String[] map;
   /**
    * The array is kept, not copied, so later changes to it change the mapping.
    */
   public IntegerToStringTransform (final String[] map)
      {
      this.map = map;
      }// end constructor

   @Override public DLinkVariable[] decode (final String data) throws DLinkMsgFormatException
      {
      final int value = EncodingUtils.decodeInt (data);
      // Negative or out-of-range codes decode to this text instead of failing.
      String sValue = UNKNOWN;
      if (value >= 0 && value < map.length)
         {
         sValue = map[value];
         }// end IF
      return new DLinkVariable[] {new StringDLinkVariable (sValue)};
      }// end method decode

   /**
    * Encodes the index of the first entry equal to the text, always in one octet, so duplicate
    * entries encode to the lowest index. No entries may be null.
    */
   @Override public String encode (final DLinkVariable[] vars)
      {
      final String sValue = vars[0].toString ();
      for (int i = 0; i < map.length; i++)
         {
         if (map[i].equals (sValue))
            {
            return EncodingUtils.encodeInt (i, 1);
            }
         }// end FOR loop
      // Text not found, including "Unknown" when the map lacks it, encodes to an empty string.
      return "";
      }// end method

   @Override public String encode (final DLinkVariable[] vars, final int numOctets)
      {
      return encode (vars);
      }
   }// end class IntegerToStringTransform
