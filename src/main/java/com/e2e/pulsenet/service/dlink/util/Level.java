/*
 * Five log severity names, in order from ERROR to TRACE.
 */
package com.e2e.pulsenet.service.dlink.util;

public enum Level {

	ERROR,
	WARN,
	INFO,
	DEBUG,
	TRACE

}
