/*
 * Constants carry no data; inserting or reordering them shifts ordinals, which matters to anything
 * keyed by ordinal.
 */
package com.e2e.pulsenet.common.model.dlink;

/**
 * Items a configuration change may set on a radio; a change names one of them exactly.
 */
public enum DlinkConfigurationItem {
    OWNER_MESSAGE,
    OWNER_NAME,
    REBOOT,
    FREQUENCY,
    TX_POWER,
    SD_RADIO_MODE,
    BAUD_INFO,
    MODEM_SETTING,
    AUTO_FREQ,
    CLEAR_TO_SEND_TIMER,
    SYSTEM_ID,
    IP_INFO
}
