/*
 * Holds a text value and converts it on demand by parsing.
 */
package com.e2e.pulsenet.service.dlink.message;

public class StringDLinkVariable extends AbstractDLinkVariable<String> {

	public StringDLinkVariable(String value) {
		super(value);
	}

	@Override
	public int toInt() {
		// Throws NumberFormatException when the text is not a decimal int, for example "12a".
		return Integer.parseInt(value);
	}

	@Override
	public boolean toBoolean() {
		// True only for "true" in any letter case; anything else, including null, gives false.
		return Boolean.parseBoolean(value);
	}

	@Override
	public long toLong(){
		return Long.parseLong(value);
	}
}
