/*
 * Diagnostic types in register order, where each constant's text value is its ordinal in decimal,
 * so both encodings agree only while order and text change together.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * Diagnostic type (register 120). The ordinal is the register value, the value its decimal text.
 */
public enum SdDtype {
    NODE("0"),
    ROOT("1"),
    REPEATER("2"),
    PEER("3"),
    GATE("4");

    private final String value;

    SdDtype(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
