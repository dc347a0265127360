/*
 * Codec that maps a boolean field to one BooleanDLinkVariable and back through EncodingUtils; only
 * the first variable is encoded and the octet count is ignored.
 */
package com.e2e.pulsenet.service.dlink.message;

class BooleanValueCodec implements ValueCodec {
	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		return new DLinkVariable[] { new BooleanDLinkVariable(EncodingUtils.decodeBoolean(data)) };
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeBoolean(vars[0].toBoolean());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		return encode(vars);
	}
}
