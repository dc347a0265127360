/*
 * No value field: the code is the ordinal, so inserting or reordering constants changes which code
 * each means.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * Redundant switch state (register 2033). The ordinal is the register value; 2 is "auto".
 */
public enum RelaySwitchStation {
    // 0 and 1 force radio A and radio B (the radios are named A and B in the active radio register).
    A,
    B,
    AUTO
}
