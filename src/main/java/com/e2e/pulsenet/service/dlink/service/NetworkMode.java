/*
 * Maps a network mode to its property text; fromProperty returns SLEEP only for exactly "SLEEP",
 * and NONE for anything else, null included.
 */
package com.e2e.pulsenet.service.dlink.service;

public enum NetworkMode {
	SLEEP("SLEEP"), NONE("-");
	
	private final String property;
	
	private NetworkMode(String property) {
		this.property = property;
	}
	
	public static NetworkMode fromProperty(String property) {
		if(SLEEP.toProperty().equals(property)) {
			return SLEEP;
		}
		return NONE;
	}
	
	public String toProperty() {
		return property;
	}
}
