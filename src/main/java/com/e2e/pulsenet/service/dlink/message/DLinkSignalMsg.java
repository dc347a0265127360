/*
 * A signal message whose register slot holds an event code and which carries values. Its toString
 * renders the header fields and the value list as readable text.
 */
package com.e2e.pulsenet.service.dlink.message;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class DLinkSignalMsg extends AbstractDLinkValueMsg {

    /**
     * Constructor.
     *
     * @param active  true = active message, false = passive message
     * @param length  length
     * @param unit    unit address
     * @param event   event
     * @param vals values
     */
    public DLinkSignalMsg(boolean active, int length, int unit, int event, DLinkVariable[] vals) {
        // The event code goes in the register position, so getRegister returns the event.
        super(DLinkMsg.Type.SIGNAL, active, length, unit, event, vals);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getType().toString());
        buffer.append(isActive() ? " (active)" : " (passive)");
        buffer.append(", len: ");
        buffer.append(Integer.toString(getLength()));
        buffer.append(", unit: ");
        buffer.append(Integer.toString(getUnitAddr()));
        buffer.append(" (0x");
        // The unit address is shown in decimal and as four-digit upper-case hex, e.g. 300 gives
        // "300 (0x012C)".
        buffer.append(String.format("%04X", getUnitAddr()));
        buffer.append(")");
        buffer.append(", event: 0x");
        // The event is printed in unpadded lower-case hex, e.g. 10 gives "0xa".
        buffer.append(Integer.toString(getRegister(), 16));
        buffer.append(", ");
        buffer.append(values.length);
        buffer.append(" value(s)");
        // The list is appended only when values exist, so an empty message ends with "0 value(s)".
        if (ArrayUtils.isNotEmpty(values)) {
            buffer.append(": ").append(Arrays.toString(values));
        }
        return buffer.toString();
    }
}
