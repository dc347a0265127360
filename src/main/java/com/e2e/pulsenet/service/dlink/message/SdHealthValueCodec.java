/*
 * Converts a four-part health value, held as integers with a boolean in slot 2, to and from its
 * encoded text.
 */
package com.e2e.pulsenet.service.dlink.message;

class SdHealthValueCodec implements ValueCodec{

	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		DLinkVariable[] vars = new DLinkVariable[4];
		int[] vals = EncodingUtils.decodeHealth(data);
		for(int i = 0; i < vals.length; i++){
			vars[i] = new IntDLinkVariable(vals[i]);
		}
		// Slot 2 is rebuilt as a boolean after the loop: a decoded 1 gives true and any other
		// value false, matching the toBoolean read in encode.
		vars[2] = new BooleanDLinkVariable(vals[2] == 1);
		return vars;
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		return EncodingUtils.encodeHealth(
				vars[0].toInt(),
				vars[1].toInt(),
				vars[2].toBoolean(),
				vars[3].toInt());
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		return encode(vars);
	}

}
