/*
 * Constant order is the register code, so reordering or inserting constants changes how registers
 * decode.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * Device behaviour (register 50). The ordinal is the register value: 0 = DCE, 1 = CTS key.
 */
public enum SdDevBehavior {
    DCE,
    CTS_KEY
}
