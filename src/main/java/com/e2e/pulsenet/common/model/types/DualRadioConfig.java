/*
 * Codes run 0 to 3 in declaration order, so each equals the constant's ordinal, though getValue
 * returns it as a string.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * Dual radio configuration of an SD master (register 2487). The value is the register code.
 */
public enum DualRadioConfig {
    DISABLED("0"),
    RX("1"),
    MASTER("2"),
    REMOTE("3");

    private final String value;

    DualRadioConfig(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
