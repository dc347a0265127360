/*
 * Codec that keeps an enabled field as a string variable and converts it to and from wire text
 * through EncodingUtils; the octet count is ignored.
 */
package com.e2e.pulsenet.service.dlink.message;

class BooleanEnabledValueCodec implements ValueCodec {
	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		return new DLinkVariable[] { new StringDLinkVariable(EncodingUtils.decodeBooleanEnabled(data)) };
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeBooleanEnabled(vars[0].toString());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		return encode(vars);
	}
}
