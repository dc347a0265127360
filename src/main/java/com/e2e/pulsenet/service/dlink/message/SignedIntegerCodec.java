/*
 * Converts a signed integer register value to and from text, optionally at a fixed width.
 */
package com.e2e.pulsenet.service.dlink.message;

class SignedIntegerCodec implements ValueCodec{

	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		return new DLinkVariable[]{new IntDLinkVariable(EncodingUtils.decodeSignedInt(data))};
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeSignedInt(vars[0].toInt());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		// A negative count, such as the -1 sizes in the registry, falls back to the default width;
		// a count of 1 encodes in one octet.
		if(numOctets < 0){return encode(vars);}
		return EncodingUtils.encodeSignedInt(vars[0].toInt(), numOctets);
	}

}
