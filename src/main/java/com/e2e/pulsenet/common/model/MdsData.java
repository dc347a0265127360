/*
 * Holds only String constants: the class is final and its one constructor is private, so it is
 * never instantiated or subclassed, and callers use the keys as MdsData.NAME. The values are
 * matched as exact strings, so two keys must never share a value, and changing a value breaks
 * every lookup that still uses the old text.
 */
package com.e2e.pulsenet.common.model;

/**
 * Device-data keys of the D-Link model, used beside the platform's core keys with Device.setData and the
 * getDataAs* accessors. Each key is the camelCase form of its constant name, as the platform keys are
 * (such as "serialNumber").
 */
public final class MdsData {
    public static final String IS_DLINK_DEVICE = "isDlinkDevice";
    public static final String NETWORK_MODE = "networkMode";
    public static final String ALARM_SENSE = "alarmSense";
    public static final String DUAL_RADIO_CONFIG = "dualRadioConfig";
    public static final String SD_RADIO_MODE = "sdRadioMode";
    public static final String SD_DEV_BEHAVIOR = "sdDevBehavior";
    public static final String SERIAL_PORTS = "serialPorts";
    public static final String DC_VOLTAGE2 = "dcVoltage2";
    public static final String STANDBY_EQUIPPED_STATUS = "standbyEquippedStatus";
    public static final String SD_DTYPE = "sdDtype";
    public static final String PTT_DELAY = "pttDelay";
    public static final String SCD_DELAY = "scdDelay";
    public static final String TIMEOUT_TIMER_SECS = "timeoutTimerSecs";
    public static final String TIMEOUT_TIMER_STATE = "timeoutTimerState";
    public static final String DATA_KEY_MODE = "dataKeyMode";
    public static final String CONTINUOUS_KEY = "continuousKey";
    public static final String EMPHASIS = "emphasis";
    public static final String SEAMLESS_SETTING = "seamlessSetting";
    public static final String SEAMLESS_TIMER = "seamlessTimer";
    public static final String SD_MODEM_SETTING = "sdModemSetting";
    /**
     * A separate key from SD_RADIO_MODE; the two hold different entries even though their names
     * share a prefix.
     */
    public static final String SD_RADIO_MODE_TYPE = "sdRadioModeType";
    public static final String EXTENSION_ADDRESS = "extensionAddress";
    public static final String EXTENSION_MAP = "extensionMap";
    public static final String PRIMARY_EXTENSION_ADDRESS = "primaryExtensionAddress";
    public static final String ACTIVE_RADIO = "activeRadio";
    public static final String REPEATER_SETTING = "repeaterSetting";
    public static final String RELAY_SWITCH_STATION = "relaySwitchStation";
    public static final String SD_AUTO_FREQ = "sdAutoFreq";
    public static final String SD_SYSTEM_ID = "sdSystemId";
    /**
     * SERIAL_NUMBER_A and SERIAL_NUMBER_B differ only in the last letter, so swapping them reads
     * or writes the other entry with no error.
     */
    public static final String SERIAL_NUMBER_A = "serialNumberA";
    public static final String SERIAL_NUMBER_B = "serialNumberB";
    public static final String SD_IP_ADDRESS = "sdIpAddress";
    public static final String SYNC_MASTER = "syncMaster";
    public static final String SD_MASTER_TYPE = "sdMasterType";
    public static final String PARENT_X_ADDR = "parentXAddr";

    /**
     * Private and empty so this holder of constants cannot be created; nothing here needs an
     * instance.
     */
    private MdsData() {
    }
}
