/*
 * Each constant keeps its register code as a string for getValue; no lookup from code back to
 * constant is defined here.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * Alarm sense setting of an SD master (register 336, a boolean register). The value is the register code.
 */
public enum AlarmSense {
    // NONE (failed read) is never parsed.
    NONE("-1"),
    LO("0"),
    HI("1");

    private final String value;

    AlarmSense(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
