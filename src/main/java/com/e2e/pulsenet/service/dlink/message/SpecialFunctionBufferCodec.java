/*
 * Splits a special function buffer into a command number and a text payload, and joins them back
 * for sending.
 */
package com.e2e.pulsenet.service.dlink.message;

class SpecialFunctionBufferCodec implements ValueCodec{

	@Override
	public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
		// Data shorter than two characters makes substring throw StringIndexOutOfBoundsException;
		// otherwise decode always returns exactly two variables.
		int command = EncodingUtils.decodeInt( data.substring(0, 2)); //first two chars hold the command
		String commandData = EncodingUtils.decodeString( data.substring(2, data.length())); //decode the rest as string
		DLinkVariable[] vars = new DLinkVariable[2];
		vars[0] = new IntDLinkVariable(command);
		vars[1] = new StringDLinkVariable(commandData);
		return vars;
	}

	@Override
	public String encode(DLinkVariable[] vars) {
		StringBuffer sb = new StringBuffer();
		sb.append( EncodingUtils.encodeInt(vars[0].toInt(), 1) ); //REQUIRED: command register
		// A one-element array encodes the command alone, with no payload appended.
		if(vars.length > 1){
			sb.append( EncodingUtils.encodeString(vars[1].toString()) ); //data is OPTIONAL
		}
		return sb.toString();
	}

	@Override
	public String encode(DLinkVariable[] vars, int numOctets) {
		return encode(vars);
	}

}
