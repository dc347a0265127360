/*
 * Three radio modes decoded by position, so constant order is the register code.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * Radio mode of a TransNET radio (register 1262). The ordinal is the register value.
 */
public enum SdRadioModeType {
    MASTER,
    REMOTE,
    EXTENSION
}
