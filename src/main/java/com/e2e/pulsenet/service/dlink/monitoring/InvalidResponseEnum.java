/*
 * Pairs a register number with a value; its one constant, RSSI, maps register 100 to -105.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

enum InvalidResponseEnum{

	RSSI(100, -105);
	
	int register;
	int invalidValue;
	
	int getInvalidValue(){
		return invalidValue;
	}
	
	int getRegister(){
		return register;
	}
	
	InvalidResponseEnum(int register, int invalidValue){
		this.register = register;
		this.invalidValue = invalidValue;
	}
}
