/*
 * Decodes a device's synch status text into three integer variables and encodes three variables
 * back into that text, delegating the format itself to EncodingUtils.
 */
package com.e2e.pulsenet.service.dlink.message;

class SynchStatusValueParser implements ValueCodec {

    @Override
    public DLinkVariable[] decode(String data) throws DLinkMsgFormatException {
        int[] vals = EncodingUtils.decodeSynchStatus(data);
        if (vals == null) {
            throw new DLinkMsgFormatException("Invalid synch status reported by device: " + data);
        }

        // The result always has three slots, filled in order from the decoded values.
        DLinkVariable[] vars = new DLinkVariable[3];
        for (int i = 0; i < vals.length; i++) {
            vars[i] = new IntDLinkVariable(vals[i]);
        }
        return vars;
    }

    @Override
    public String encode(DLinkVariable[] vars) {
        return EncodingUtils.encodeSynchStatus(vars[0].toInt(),
                                               vars[1].toInt(),
                                               vars[2].toInt());
    }

    @Override
    public String encode(DLinkVariable[] vars, int numOctets) {
        return encode(vars);
    }
}
