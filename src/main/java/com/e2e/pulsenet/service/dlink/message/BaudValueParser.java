/*
 * Codec for a four-part baud setting, converted through EncodingUtils; encoding passes the four
 * variables back in the same order and ignores the octet count.
 */
package com.e2e.pulsenet.service.dlink.message;

class BaudValueParser implements ValueCodec {
	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		final DLinkVariable[] vars = new DLinkVariable[4];
		final int[] vals = EncodingUtils.decodeBaud(data);
		for (int i=0; i<vals.length; ++i) {
			vars[i] = new IntDLinkVariable(vals[i]);
		}
		// The third integer is replaced by its parity name as a string, which encode then reads
		// back with toString.
		vars[2] = new StringDLinkVariable(EncodingUtils.getParity(vals[2]));
		return vars;
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeBaud(vars[0].toInt(), vars[1].toInt(), vars[2].toString(), vars[3].toInt());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		return encode(vars);
	}
}
