package com.e2e.pulsenet.service.dlink.message;

/**
 * Helper class for parsing messages.
 */
class Tokenizer {

    private String msg;
    private int msgIdx;  // The index of the next character to process.

    public Tokenizer(String text) {
        this.msg = text;
        this.msgIdx = 0;
    }

    /**
     * @return true if there are more characters in the message, false otherwise.
     */
    private boolean more() {
        return msgIdx < msg.length();
    }

    /**
     * @return whether the rest of the message contains at least the specified
     *         number of characters.
     */
    private boolean more(int count) {
        if (count < 1) {
            throw new IllegalArgumentException("count must be greater than zero.");
        }

        return msgIdx < (msg.length() - (count - 1));
    }

    /**
     *
     * @return true if at least two more characters (one octet) remain in the message, false otherwise.
     */
    private boolean moreOctets() {
        return msgIdx < (msg.length() - 1);
    }

    /**
     *
     * @return the next character in the message or '\0' if there are no
     *         characters remaining.
     */
    private char nextChar() {
        if (more()) {
            return msg.charAt(msgIdx++);
        }
        return '\0';
    }

    /**
     * Returns the next byte Octet in the message.
     *
     * @return the next byte octet in the message or null if there are not enough
     *         characters remaining to form a complete octet.
     */
    private String nextOctet() {
        if (moreOctets()) {
            char[] chars = new char[2];
            chars[0] = msg.charAt(msgIdx++);
            chars[1] = msg.charAt(msgIdx++);
            return new String(chars);
        }
        return null;
    }

    /**
     * Fills the supplied buffer with the characters from the message stream.
     *
     * @param buf the buffer to fill.
     * @return whether characters were read or not.
     */
    private boolean nextChars(char[] buf) {
        if (buf == null || buf.length == 0) {
            return false;
        }

        if (more(buf.length)) {
            for (int i = 0; i < buf.length; i++) {
                buf[i] = nextChar();
            }
            return true;
        }

        return false;
    }

    /**
     * Steps back one character and never moves below zero.
     */
    private void back() {
        if (msgIdx > 0) {
            msgIdx--;
        }
    }

    /**
     * The type is the single next character.
     */
    EncodingUtils.TypeInfo getType() throws DLinkMsgFormatException {
        if (!more()) {
            throw DLinkMsgFormatException.unexpectedEndOfString(msg);
        }

        char typeChar = nextChar();
        return EncodingUtils.decodeMsgType(typeChar);
    }

    /**
     *
     * @return the length decoded from the next octet
     * @throws DLinkMsgFormatException
     */
    int getLength() throws DLinkMsgFormatException {
        if (!moreOctets()) {
            throw DLinkMsgFormatException.unexpectedEndOfString(msg);
        }

        String octet = nextOctet();
        return EncodingUtils.decodeInt(octet);
    }

    /**
     *
     * @return the unit address encoded by the next 4 bytes
     * @throws DLinkMsgFormatException
     */
    int getUnitAddr() throws DLinkMsgFormatException {
        char[] buf = new char[4];
        if (!more(buf.length)) {
            throw DLinkMsgFormatException.unexpectedEndOfString(msg);
        }
        nextChars(buf);
        return EncodingUtils.decodeInt(new String(buf));
    }

    /**
     *
     * @return the decoded register number.
     * @throws DLinkMsgFormatException
     */
    int getRegister() throws DLinkMsgFormatException {
        if (!more()) {
            throw DLinkMsgFormatException.unexpectedEndOfString(msg);
        }

        char c = nextChar();
        // Only peeks at the first digit; it stays part of the register characters read below.
        back();
        byte b;
        try {
          // A single hex digit parses to 0 to 15, so it always fits in a byte.
          b = Byte.parseByte(new String(new char[]{c}), 16);
        } catch (NumberFormatException e) {
          throw DLinkMsgFormatException.forValue(new String(new char[]{c}), "register",e);
        }
        int regLength = 2;
        if ((b & 0x8) == 0x8) {
            regLength = 4;
        }

        char[] buf = new char[regLength];
        if (!more(regLength)) {
            throw DLinkMsgFormatException.unexpectedEndOfString(msg);
        }
        nextChars(buf);
        return EncodingUtils.decodeRegister(new String(buf));
    }

    /**
     *
     * @return the decoded event value
     * @throws DLinkMsgFormatException
     */
    int getEventCode() throws DLinkMsgFormatException {
        if (!moreOctets()) {
            throw DLinkMsgFormatException.unexpectedEndOfString(msg);
        }

        String octet = nextOctet();
        return EncodingUtils.decodeInt(octet);
    }

    /**
     *
     * @return the decoded exception code value
     * @throws DLinkMsgFormatException
     */
    int getExceptionCode() throws DLinkMsgFormatException {
        if (!moreOctets()) {
            throw DLinkMsgFormatException.unexpectedEndOfString(msg);
        }

        String octet = nextOctet();
        return EncodingUtils.decodeInt(octet);
    }

    /**
     *
     * @return the remaining characters in the message stream.
     */
    String getData() {
        if (!more()) {
            return "";
        }

        return msg.substring(msgIdx);
    }

    /**
     * Checks the end-of-string errors: empty input fails in getType, and "G" fails in getLength
     * after the type character is consumed.
     */
    public static void main(String[] args) {
        Tokenizer t = new Tokenizer("");
        try {
            t.getType();
        } catch (DLinkMsgFormatException e) {
            e.printStackTrace();
            System.out.println("caught getType() exception");
        }
        t = new Tokenizer("G");
        try {
            t.getType();
            t.getLength();
        } catch (DLinkMsgFormatException e) {
            e.printStackTrace();
            System.out.println("caught getLength() exception");
        }
    }
}
