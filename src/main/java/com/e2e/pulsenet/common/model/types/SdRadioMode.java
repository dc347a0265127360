/*
 * Four radio modes whose text value equals the ordinal written in decimal; getValue gives the
 * text, and the position gives the number, so adding or moving a constant needs both kept in step.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * SD radio mode (register 2481). The ordinal is the register value; exactly four modes.
 */
public enum SdRadioMode {
    // The values are the decimal register codes; a change request for SD_RADIO_MODE carries one of them.
    X710("0"),
    TRANSPARENT("1"),
    PACKET("2"),
    PACKETWITHMAC("3");

    private final String value;

    SdRadioMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
