/*
 * A wake-up timer whose waiting4Collect returns at once without waiting.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

class DefaultWakeUpWaitingTimer implements WakeUpWaitingTimer {

	@Override
	public void waiting4Collect(int register, long millis) {
		//do nothing;
	}

}
