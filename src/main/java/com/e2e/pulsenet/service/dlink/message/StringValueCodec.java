/*
 * Converts a text register value to and from a single string variable, with an optional fixed
 * width.
 */
package com.e2e.pulsenet.service.dlink.message;

class StringValueCodec implements ValueCodec{

	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		return new DLinkVariable[]{new StringDLinkVariable(EncodingUtils.decodeString(data))};
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeString(vars[0].toString());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		// A negative count, as with the registry's -1 string sizes, uses the unsized form;
		// otherwise the width is passed to EncodingUtils.
		if(numOctets < 0){return encode(vars);}
		return EncodingUtils.encodeString(vars[0].toString(), numOctets);
	}
}
