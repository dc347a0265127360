package com.e2e.pulsenet.service.dlink.message;

import java.util.Arrays;

/**
 * Classifies raw serial input as DLink traffic, console output or unreadable noise.
 */
public class DLinkCharMatcher {
	public static final char DLINK_CONSOLE_MODE_PROMPT = '>';

	public static enum StringType {
		DLINK,
		CONSOLE_CLOSED,
		CONSOLE,
		AUTOBAUD,
		GARBAGE
	}

	/** 
	 * A mapping of 'valid' ascii chars for DLink protocol is a lookup for the ASCII code mapped to features e.g. ascii[0x52] = true, ascii[0x53] = true, etc... 
	 */
	private static final boolean[] VALID_DLINK_CHARS = new boolean[128];

	static {
		// Only the type letters listed below, digits and uppercase A–F are accepted. Lowercase a–f
		// are not, so "deadbeef" counts as AUTOBAUD.
		Arrays.fill(VALID_DLINK_CHARS, false);
		// All DLink messages start with a message type specifier: get,put,response,signal, possibly different case depending on active/passive
		VALID_DLINK_CHARS['G'] = true;
		VALID_DLINK_CHARS['g'] = true;
		VALID_DLINK_CHARS['P'] = true;
		VALID_DLINK_CHARS['p'] = true;
		VALID_DLINK_CHARS['R'] = true;
		VALID_DLINK_CHARS['r'] = true;
		VALID_DLINK_CHARS['X'] = true;
		VALID_DLINK_CHARS['x'] = true;
		VALID_DLINK_CHARS['S'] = true;
		VALID_DLINK_CHARS['s'] = true;

		// Everything else is a valid decimal or hex character.
		VALID_DLINK_CHARS['0'] = true;
		VALID_DLINK_CHARS['1'] = true;
		VALID_DLINK_CHARS['2'] = true;
		VALID_DLINK_CHARS['3'] = true;
		VALID_DLINK_CHARS['4'] = true;
		VALID_DLINK_CHARS['5'] = true;
		VALID_DLINK_CHARS['6'] = true;
		VALID_DLINK_CHARS['7'] = true;
		VALID_DLINK_CHARS['8'] = true;
		VALID_DLINK_CHARS['9'] = true;

		VALID_DLINK_CHARS['A'] = true;
		VALID_DLINK_CHARS['B'] = true;
		VALID_DLINK_CHARS['C'] = true;
		VALID_DLINK_CHARS['D'] = true;
		VALID_DLINK_CHARS['E'] = true;
		VALID_DLINK_CHARS['F'] = true;
	}

	public static StringType getStringType(String response) {
		if (response == null || response.isEmpty()) {
			return StringType.GARBAGE;
		} 
		else if (response.equalsIgnoreCase("DIAGNOSTICS CLOSED")) {
			return StringType.CONSOLE_CLOSED;
		}
		else {
			boolean gotAutoBaud = false;

			// check string for matching chars.  If any other char found is not a dlink char, call it autobaud
			for (int i=0, n=response.length(); i<n; ++i) {
				char c = response.charAt(i);
				// A prompt anywhere wins at once, even after invalid characters, because it
				// returns before the autobaud flag is read.
				if (c == DLINK_CONSOLE_MODE_PROMPT) {
					return StringType.CONSOLE;
				}
				// Is a dlink char?  If c is outside the size of the array, it is not a dlink char
				else if (c < VALID_DLINK_CHARS.length) {
					if (!VALID_DLINK_CHARS[c]) {
						gotAutoBaud = true;
					}
				}
				// if not in the array, it is for sure not a dlink char
				else {
					gotAutoBaud = true;
				}
			}
			// A single character outside the table marks the whole string as AUTOBAUD, unless a
			// prompt appears.
			if (gotAutoBaud) {
				return StringType.AUTOBAUD;
			}
			return StringType.DLINK;
		}
	}

	/**
	 * Determines if char fits into the DLink protocol e.g. Only contains a byte value that is allowed in the protocol
	 * 
	 * @param c - the character to check.
	 * @return True if the character is contained in the protocol, false otherwise.
	 */
	public static boolean matches(char c) {
		// Non-ASCII characters never match.
		if (c >= VALID_DLINK_CHARS.length) {
			return false;
		}
		return VALID_DLINK_CHARS[c];
	}
}
