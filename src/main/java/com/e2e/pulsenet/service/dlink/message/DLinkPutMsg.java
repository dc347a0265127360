package com.e2e.pulsenet.service.dlink.message;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class DLinkPutMsg extends AbstractDLinkValueMsg {

    /**
     * Constructor; the message length is computed from the unit address,
     * register and values.
     *
     * @param isActive    true = active message, false = passive message
     * @param unitAddr    unit address
     * @param register    register
     * @param vals        values
     */
    public DLinkPutMsg(boolean isActive, int unitAddr, int register,
            DLinkVariable[] vals) {
        super(DLinkMsg.Type.PUT, isActive, unitAddr, register, vals);

        // The length is recomputed as the sum of the encoded unit address, register and value
        // sizes, each sized by EncodingUtils.
        int msgLength = EncodingUtils.getUnitAddrLength(unitAddr)
                + EncodingUtils.getRegisterLength(register)
                + EncodingUtils.getValueLength(register, vals);
        setLength(msgLength);
    }

    /**
     * Constructor.
     *
     * @param isActive    true = active message, false = passive message
     * @param len         length
     * @param unitAddr    unit address
     * @param register    register
     * @param vals        values
     */
    public DLinkPutMsg(boolean isActive, int len, int unitAddr, int register,
            DLinkVariable[] vals) {
        // len is taken as given and is not checked against the unit address, register or values.
        super(DLinkMsg.Type.PUT, isActive, len, unitAddr, register, vals);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", ");
        buffer.append(values.length);
        buffer.append(" value(s)");
        // The value count is always printed. The list itself is added only when there is at least
        // one value.
        if (ArrayUtils.isNotEmpty(values)) {
            buffer.append(": ").append(Arrays.toString(values));
        }
        return buffer.toString();
    }
}
