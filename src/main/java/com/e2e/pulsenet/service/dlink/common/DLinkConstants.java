/*
 * Shared constants for the DLink service: device status strings, register numbers, timing and
 * retry values, the line terminator, and integer forms of the alarm-sense and dual-radio settings.
 * Every field is static and final, so each value is fixed when the class loads and is shared by
 * every user.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.common.model.types.AlarmSense;
import com.e2e.pulsenet.common.model.types.DualRadioConfig;

public class DLinkConstants {
	
	public static final String DEVICE_STATUS_UNRECOGNIZED_SERIAL_NUMBER = "UNRECOGNIZED_SERIAL_NUMBER";
	public static final String DEVICE_STATUS_NORMAL = "";

	public static final int REGISTER_SERIAL_NUMBER = 104;
	public static final int REGISTER_SLEEP_INHIBIT = 112;
	public static final int REGISTER_DISCOVER_NODE = 113;
	public static final int REGISTER_DEVICE_STATUS = 1270;
	public static final int REGISTER_ASENSE_SETTING = 336;
	public static final int REGISTER_RADIO_TEXT = 352;
	public static final int REGISTER_SDX_DUAL_RADIO_CFG = 2487;
	public static final int REGISTER_SPECIAL_FUNCTION_BUFFER = 124;

	public static final String PN_DOMAIN_ID = "PnDomain";

	public static final int MAX_SERIAL_VERIFICATION_ATTEMPTS_PASSIVE = 3;
	public static final long TIMER_CHECK_FREQ = 60000L;

	/**
	 * Appended by TCPConnection.writeLine after every outgoing message.
	 */
	public static final byte[] EOL = {13, 10};

	// Turning AlarmSense settings into constants
	public static final int ASENSE_LO = Integer.parseInt(AlarmSense.LO.getValue());
	/**
	 * Integer.parseInt runs during class initialization. A non-numeric value from getValue, here
	 * or in the dual-radio fields below, makes loading this class fail with
	 * ExceptionInInitializerError.
	 */
	public static final int ASENSE_HI = Integer.parseInt(AlarmSense.HI.getValue());

	// Turning Dual Radio Config settings into constants
	public static final int DUALRADIOCONFIG_RX = Integer.parseInt(DualRadioConfig.RX.getValue());
	public static final int DUALRADIOCONFIG_MASTER = Integer.parseInt(DualRadioConfig.MASTER.getValue());
	public static final int DUALRADIOCONFIG_REMOTE = Integer.parseInt(DualRadioConfig.REMOTE.getValue());

}
