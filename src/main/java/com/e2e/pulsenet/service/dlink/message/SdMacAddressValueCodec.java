/*
 * Converts a MAC address value to and from a single string variable through EncodingUtils.
 */
package com.e2e.pulsenet.service.dlink.message;

class SdMacAddressValueCodec implements ValueCodec{

	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		return new DLinkVariable[]{new StringDLinkVariable(EncodingUtils.decodeSdMacAddr(data))};
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeSdMacAddr(vars[0].toString());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		// The octet count is ignored.
		return encode(vars);
	}
}
