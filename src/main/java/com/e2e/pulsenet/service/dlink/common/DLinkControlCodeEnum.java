/*
 * Control codes carried by DPCControlResponse and passed to sendContinuousTrendingCtrlMsg.
 */
package com.e2e.pulsenet.service.dlink.common;

public enum DLinkControlCodeEnum {
	SUSPEND_CONTINUOUS, 
	RESUME_CONTINUOUS, 
	SHUTDOWN_CONTINUOUS,
	START_CONTINUOUS,
	END_OF_POLL, 
	TIME_OUT_WITH_NO_POLL,
	INTERRUPT_POLL_INCONSISTENT_MASTER_SERIAL_NUMBER;
}
