package com.e2e.pulsenet.service.dlink.message;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class holds the data of a response, with its value(s) and a flag
 * telling whether it was a success.
 *
 */

public class DLinkResponseMsg extends AbstractDLinkValueMsg {

    /** Flag indicating whether the DLink Message was a success or failure*/
    private final boolean isSuccess;

    /**
     * Constructor; the message length is computed from the unit address,
     * register and values (one value byte on failure).
     *
     * @param isActive    true = active message, false = passive message
     * @param unitAddr    unit address
     * @param register    register
     * @param success     success or error
     * @param vals        values
     */
    public DLinkResponseMsg(boolean isActive, int unitAddr, int register,
            boolean success, DLinkVariable... vals) {
        super(DLinkMsg.Type.RESPONSE, isActive, unitAddr, register, vals);

        // A failed response counts exactly one value byte, whatever vals holds. With a 2-byte unit
        // address and a 1-byte register, the length is 4.
        int valuesLength = success ? EncodingUtils.getValueLength(register,
                vals) : 1;
        int msgLength = EncodingUtils.getUnitAddrLength(unitAddr)
                + EncodingUtils.getRegisterLength(register) + valuesLength;
        setLength(msgLength);
        // vals is stored even on failure, though then it does not count toward the length.
        values = vals;
        isSuccess = success;
    }

    /**
     * Constructor.
     *
     * @param isActive    true = active message, false = passive message
     * @param len         length
     * @param unitAddr    unit address
     * @param register    register
     * @param isSuccess   success or error
     * @param vals        values
     */
    public DLinkResponseMsg(boolean isActive, int len, int unitAddr,
            int register, boolean isSuccess, DLinkVariable[] vals) {
        // len is taken as given. Unlike the other constructor, a failure does not force a one-byte
        // value length here.
        super(DLinkMsg.Type.RESPONSE, isActive, len, unitAddr, register, vals);
        this.isSuccess = isSuccess;
    }

    @Override
    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * True only when the response succeeded and isEmpty() is false.
     */
    public boolean isSuccessfulResponseWithValues() {
        return isSuccess() && !isEmpty();
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(isSuccess == true ? " (success)" : " (failure)");
        buffer.append(", ");
        buffer.append(values.length);
        buffer.append(" value(s)");
        if (ArrayUtils.isNotEmpty(values)) {
            buffer.append(": ").append(Arrays.toString(values));
        }
        return buffer.toString();
    }

}
