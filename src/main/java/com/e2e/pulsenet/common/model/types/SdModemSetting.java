/*
 * Sixteen modem settings, MODEM_0 to MODEM_15, each declared at the ordinal that equals its
 * suffix, so the name always shows the register code it decodes from.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * Modem setting (register 320). The ordinal is the register value.
 */
public enum SdModemSetting {
    // One constant per code 0..15, named after the code. Values beyond the last constant are ignored by the mapper.
    MODEM_0, MODEM_1, MODEM_2, MODEM_3, MODEM_4, MODEM_5, MODEM_6, MODEM_7,
    MODEM_8, MODEM_9, MODEM_10, MODEM_11, MODEM_12, MODEM_13, MODEM_14, MODEM_15
}
