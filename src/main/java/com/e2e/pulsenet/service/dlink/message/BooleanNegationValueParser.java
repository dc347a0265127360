/*
 * Codec for inverted boolean fields: the value is negated after decoding and negated again before
 * encoding, so the text survives a round trip unchanged.
 */
package com.e2e.pulsenet.service.dlink.message;

class BooleanNegationValueParser implements ValueCodec {
	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		return new DLinkVariable[] { new BooleanDLinkVariable(!EncodingUtils.decodeBoolean(data)) };
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeBoolean(!vars[0].toBoolean());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		return encode(vars);
	}

}
