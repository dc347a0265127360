package com.e2e.pulsenet.service.dlink.message;

/**
 * Codec for the discover node values, encoded as two 1-octet values
 */
class DiscoverNodeValueCodec implements ValueCodec
{
	/**
	 * Needs at least four hex digits, maxDelay then repeats; shorter input throws
	 * DLinkMsgFormatException.
	 */
	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException
	{
		if (null == data || data.isEmpty())
			return EMPTY;
		if (data.length() < 4)
			throw DLinkMsgFormatException.unexpectedEndOfString(data);

		int maxDelay = EncodingUtils.decodeInt(data.substring(0, 2));
		int repeats = EncodingUtils.decodeInt(data.substring(2, 4));

		DLinkVariable[] vars = new DLinkVariable[2];
		vars[0] = new IntDLinkVariable(maxDelay);
		vars[1] = new IntDLinkVariable(repeats);
		return vars;
	}

	@Override
	public String encode(DLinkVariable[] vars)
	{
		// Needs two variables; values above 255 are not truncated, so 300 gives "12C".
		return EncodingUtils.encodeInt(vars[0].toInt(), 1) + EncodingUtils.encodeInt(vars[1].toInt(), 1);
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets)
	{
		// numOctets is ignored; the values always use their fixed 1-octet encoding
		return encode(vars);
	}
}
