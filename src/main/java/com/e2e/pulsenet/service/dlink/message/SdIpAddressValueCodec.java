/*
 * Converts an encoded value into three strings and back, with EncodingUtils doing the parsing and
 * formatting.
 */
package com.e2e.pulsenet.service.dlink.message;

class SdIpAddressValueCodec implements ValueCodec{

	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		DLinkVariable[] vars = new DLinkVariable[3];
		
		String[] ips = EncodingUtils.decodeSdIpAddr(data);
		// Only the first three strings are kept; fewer than three from decodeSdIpAddr would throw
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < 3; i++){ vars[i] = new StringDLinkVariable(ips[i]); }
		return vars;
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeSdIpAddr(new String[]{vars[0].toString(), vars[1].toString(), vars[2].toString()});
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		return encode(vars);
	}
}
