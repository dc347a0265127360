/*
 * Converts a register number to and from its encoded text as a single integer variable, delegating
 * both directions to EncodingUtils.
 */
package com.e2e.pulsenet.service.dlink.message;

class RegisterValueCodec implements ValueCodec{

	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		return new DLinkVariable[]{new IntDLinkVariable(EncodingUtils.decodeRegister(data))};
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeRegister(vars[0].toInt());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		// The octet count is ignored, and only vars[0] is encoded.
		return encode(vars);
	}

}
