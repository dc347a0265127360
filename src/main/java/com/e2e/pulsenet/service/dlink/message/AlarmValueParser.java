/*
 * Codec that turns alarm text into one integer variable and back through EncodingUtils; only the
 * first variable is encoded and the octet count is ignored.
 */
package com.e2e.pulsenet.service.dlink.message;

class AlarmValueParser implements ValueCodec {
	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		return new DLinkVariable[] { new IntDLinkVariable(EncodingUtils.decodeAlarmToBits(data)) };
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeAlarmFromBits(vars[0].toInt());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		return encode(vars);
	}
}
