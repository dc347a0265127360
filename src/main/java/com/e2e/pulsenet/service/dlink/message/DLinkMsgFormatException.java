package com.e2e.pulsenet.service.dlink.message;

/**
 * DLinkMsgFormatException.java - An exception thrown by an DLinkMsg formatter to indicate an error while parsing a DLink message.
 */
public class DLinkMsgFormatException extends Exception {
	private static final long serialVersionUID = 1L;

    /**
     * Constructs a DLinkMsgFormatException with no detail message.
     */
    public DLinkMsgFormatException() {
        super();
    }

    /**
     * Constructs a DLinkMsgFormatException with the specified
     * detail message.
     */
    public DLinkMsgFormatException(String s) {
        super(s);
    }

    public DLinkMsgFormatException(String s, Throwable c) {
    	super(s, c);
    }

    static DLinkMsgFormatException unexpectedEndOfString(String value) {
        return new DLinkMsgFormatException("Unexpected end of string for input string: \"" + value + "\"");
    }

    static DLinkMsgFormatException forValue(String value, String parseLoc) {
    	return forValue(value, parseLoc, null);
    }

    /**
     * Null arguments are replaced with placeholders so the message never shows "null". The cause
     * is attached only when present.
     */
    static DLinkMsgFormatException forValue(String value, String parseLoc, Throwable cause) {
    	if (value == null) {
    		value = "<UNKNOWN VALUE>";
    	}
    	if (parseLoc == null) {
    		parseLoc = "<UNKNOWN PARSE LOCATION>";
    	}
        String msg = "For "+parseLoc+" string: \"" + value + "\"";
        if (cause == null) {
            return new DLinkMsgFormatException(msg);
        }
        else {
            return new DLinkMsgFormatException(msg, cause);
        }
    }
}
