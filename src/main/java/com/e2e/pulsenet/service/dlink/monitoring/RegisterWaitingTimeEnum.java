/*
 * Links a wake-up timer class to a register and a wait in milliseconds; the only constant gives
 * TransNetRemoteWakeUpWaitingTimer register 100 with 6000 ms.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Register => waiting time
 * 
 * 
 */
enum RegisterWaitingTimeEnum {

	/*
	 * Wake-up waiting time (ms) for the RSSI register on TransNet remotes.
	 */
	RSSI_WAITINGTIME(TransNetRemoteWakeUpWaitingTimer.class, 100,  6000);
	
	Class timerClass;
	int register;
	long waitingTime;
	
	public int getRegister(){
		return register;
	}
	
	public long getWaitingTime(){
		return waitingTime;
	}
	
	Class getTimerClass(){
		return timerClass;
	}
	
	RegisterWaitingTimeEnum(Class timerClass, int register, long waitingTime){
		this.timerClass = timerClass;
		this.register = register;
		this.waitingTime = waitingTime;
	}
	
	/**
	 * Filters all constants by exact class equality, so a subclass of the timer class matches
	 * nothing. For example, TransNetRemoteWakeUpWaitingTimer.class returns a list holding
	 * RSSI_WAITINGTIME, while any other class, or null, returns an empty list.
	 */
	static Collection<RegisterWaitingTimeEnum> findRegisterWaitingTimeEnum(Class timerClass){
		Collection<RegisterWaitingTimeEnum> properlyRegisterWaitingTimeEnums = Lists.newArrayList();
		for(RegisterWaitingTimeEnum registerWaitingTimeEnum : values()){
			if(registerWaitingTimeEnum.getTimerClass().equals(timerClass)){
				properlyRegisterWaitingTimeEnums.add(registerWaitingTimeEnum);
			}
		}
		return properlyRegisterWaitingTimeEnums;
	}
	
}
