/*
 * Converts DLink messages between objects and their text form. print and parse each dispatch on
 * the message type to one method per type. Every printer writes the same header (type character,
 * length, unit address, register) followed by a type-specific payload. Every parser reads those
 * fields back in that order through a Tokenizer before it handles the payload. Payloads go through
 * the codec that RegisterRegistry returns for the register, with two exceptions: failure responses
 * use IntegerValueCodec, and signal data stays a single string.
 */
package com.e2e.pulsenet.service.dlink.message;

import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

/**
 * DLinkMsgFormatter.java - DLinkMsg parser and formatter for all 4 message types: GET,PUT,RESPONSE, & SIGNAL.
 */
public class DLinkMsgFormatter {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private DLinkMsgFormatter() {

	}

	public static String print(DLinkMsg msg) {
		if (msg == null) {
			return null;
		}
		// Each case casts to the class that belongs to the type, so an object whose type field
		// does not match its class throws ClassCastException.
		switch (msg.getType()) {
		case GET:
			return printGet((DLinkGetMsg)msg);
		case PUT:
			return printPut((DLinkPutMsg)msg);
		case RESPONSE:
			return printResponse((DLinkResponseMsg)msg);
		case SIGNAL:
			return printSignal((DLinkSignalMsg)msg);
		default:
			break;
		}
		return null;
	}

	/**
	 * Prints a GET DLink message using parameters from the given Get message. 
	 * 
	 * @param msg - A DLink GET message.
	 * @return A String representing this GET DLink message.
	 */
	public static String printGet(DLinkGetMsg msg) {
		// A message whose type field is not GET yields null instead of an exception.
		if (msg.getType() != DLinkMsg.Type.GET) {
			return null;
		}

		final StringBuilder buf = new StringBuilder();
		buf.append( EncodingUtils.encodeMsgType(msg.getType(), msg.isActive()) );
		// The length is taken from the message, not recomputed, so a parsed message prints with
		// the length it arrived with.
		buf.append( EncodingUtils.encodeInt(msg.getLength()) );
		// The unit address is encoded with width argument 2, the same in all four printers.
		buf.append( EncodingUtils.encodeInt(msg.getUnitAddr(), 2) );
		buf.append( EncodingUtils.encodeRegister(msg.getRegister()) );
		return buf.toString();
	}

	/**
	 * Prints a GET DLink message.  Calculates the message's length field.
	 * 
	 * @param unitAddr - The unit ID address of the board with the register. 
	 * @param register - The register with data to be read.
	 * @param active - Whether the message is sent as active or passive.
	 * @return A String representing this GET DLink message.
	 */
	public static String printGet(int unitAddr, int register, boolean active) {
		final StringBuilder buf = new StringBuilder();
		buf.append( EncodingUtils.encodeMsgType(DLinkMsg.Type.GET, active) );
		// Same length rule as the DLinkGetMsg constructor: unit address length plus register
		// length, both taken from EncodingUtils.
		final int msgLength = EncodingUtils.getUnitAddrLength(unitAddr) + EncodingUtils.getRegisterLength(register);
		buf.append( EncodingUtils.encodeInt(msgLength) );
		buf.append( EncodingUtils.encodeInt(unitAddr, 2) );
		buf.append( EncodingUtils.encodeRegister(register) );
		return buf.toString();
	}

	public static String printPut(DLinkPutMsg msg) {
		if (msg.getType() != DLinkMsg.Type.PUT) {
			return null;
		}

		final StringBuilder buf = new StringBuilder();
		buf.append( EncodingUtils.encodeMsgType(msg.getType(), msg.isActive()) );
		buf.append( EncodingUtils.encodeInt(msg.getLength()) );
		buf.append( EncodingUtils.encodeInt(msg.getUnitAddr(), 2) );
		buf.append( EncodingUtils.encodeRegister(msg.getRegister()) );
		// With no values only the header is written.
		if (msg.isEmpty()) {
			return buf.toString();
		}

		// The register's codec from RegisterRegistry decides how the values are written.
		buf.append( RegisterRegistry.get(msg.getRegister()).encode(msg.getValues()) );
		return buf.toString();
	}

	public static String printResponse(DLinkResponseMsg msg) {
		if (msg.getType() != DLinkMsg.Type.RESPONSE) {
			return null;
		}

		final StringBuilder buf = new StringBuilder();
		// The success flag is passed as well, so the type character can tell a normal response
		// from a failure.
		buf.append( EncodingUtils.encodeMsgType(msg.getType(), msg.isActive(), msg.isSuccess()) );
		buf.append( EncodingUtils.encodeInt(msg.getLength()) );
		buf.append( EncodingUtils.encodeInt(msg.getUnitAddr(), 2) );
		buf.append( EncodingUtils.encodeRegister(msg.getRegister()) );
		if (msg.isEmpty()) {
			return buf.toString();
		}
		
		// A successful response is written by the register's codec; a failure is always written as
		// integers, whatever the register is, which mirrors parseResponse.
		if (msg.isSuccess()) {
			// response
			buf.append( RegisterRegistry.get(msg.getRegister()).encode(msg.getValues()) );			
		}
		else {
			// response/failure
			final IntegerValueCodec parser = new IntegerValueCodec();
			buf.append( parser.encode(msg.getValues()) );			
		}
		return buf.toString();
	}

	public static String printSignal(DLinkSignalMsg msg) {
		if (msg.getType() != DLinkMsg.Type.SIGNAL) {
			return null;
		}

		final StringBuilder buf = new StringBuilder();
		buf.append( EncodingUtils.encodeMsgType(msg.getType(), msg.isActive()) );
		buf.append( EncodingUtils.encodeInt(msg.getLength()) );
		buf.append( EncodingUtils.encodeInt(msg.getUnitAddr(), 2) );
		buf.append( EncodingUtils.encodeRegister(msg.getRegister()) );
		if (msg.isEmpty()) {
			return buf.toString();
		}
		
		// Signal data goes through NullValueCodec, not the register's codec, which matches
		// parseSignal storing the data undecoded.
		final NullValueCodec parser = new NullValueCodec();
		buf.append( parser.encode(msg.getValues()) );
		
		return buf.toString();
	}

	public static DLinkMsg parse(String msg) throws DLinkMsgFormatException {
		// An empty string yields null before charAt(0) is reached.
		if (msg.length() < 1) {
			return null;
		}

		// read the first char and determine which type of message this is
		EncodingUtils.TypeInfo ti = EncodingUtils.decodeMsgType(msg.charAt(0));
		// Only the first character is examined here; an unrecognised one yields null, and the
		// chosen parser reads the whole string again from the start.
		if (ti == null) {
			return null;
		}

		switch (ti.type) {
		case GET:
			return parseGet(msg);
		case PUT:
			return parsePut(msg);
		case RESPONSE:
			return parseResponse(msg);
		case SIGNAL:
			return parseSignal(msg);
		default:
			break;
		}
		return null;
	}

	public static DLinkResponseMsg parseResponse(String text) throws DLinkMsgFormatException {
		final Tokenizer tokenizer = new Tokenizer(text);
		
		// Check the message type, should always be a response
		final EncodingUtils.TypeInfo typeInfo = tokenizer.getType();
		// The type is checked again because parseResponse can be called directly with any text.
		if (typeInfo == null || typeInfo.type == null || typeInfo.type != DLinkMsg.Type.RESPONSE) {
			return null;
		}

		// Fields are read in the order printResponse writes them: length, unit address, register,
		// then data.
		final int msgLength = tokenizer.getLength();
		final int unitAddr = tokenizer.getUnitAddr();
		final int register = tokenizer.getRegister();
		final String data = tokenizer.getData();
		DLinkVariable[] values = EncodingUtils.getEmptyDLinkVariableArray();
		// Null or empty data leaves an empty array, so the parsed message prints as a header only.
		if (!StringUtils.isEmpty(data)) {
			if (typeInfo.success) {
				values = RegisterRegistry.get(register).decode(data);
			}
			else {
				final IntegerValueCodec parser = new IntegerValueCodec();
				values = parser.decode(data);
			}
		}
		return new DLinkResponseMsg(typeInfo.active, msgLength, unitAddr, register, typeInfo.success, values);
	}

	public static DLinkGetMsg parseGet(String text) throws DLinkMsgFormatException {
		final Tokenizer tokenizer = new Tokenizer(text);

		// Check the message type, should always be 'g' or 'G'
		final EncodingUtils.TypeInfo typeInfo = tokenizer.getType();
		if (typeInfo == null || typeInfo.type == null || typeInfo.type != DLinkMsg.Type.GET) {
			return null;
		}

		final int msgLength = tokenizer.getLength();
		final int unitAddr = tokenizer.getUnitAddr();
		final int register = tokenizer.getRegister();
		// No payload is read for GET, since getData is never called.
		return new DLinkGetMsg(typeInfo.active, msgLength, unitAddr, register);
	}

	public static DLinkPutMsg parsePut(String text) throws DLinkMsgFormatException {
		final Tokenizer tokenizer = new Tokenizer(text);

		// Check the message type, should always be 'p' or 'P'
		final EncodingUtils.TypeInfo typeInfo = tokenizer.getType();
		if (typeInfo == null || typeInfo.type == null || typeInfo.type != DLinkMsg.Type.PUT) {
			return null;
		}


		final int msgLength = tokenizer.getLength();
		final int unitAddr = tokenizer.getUnitAddr();
		final int register = tokenizer.getRegister();
		final String data = tokenizer.getData();
		DLinkVariable[] values = EncodingUtils.getEmptyDLinkVariableArray();
		// Only null data skips decoding; unlike parseResponse, an empty string is still passed to
		// the register's codec.
		if (data != null) {
			values = RegisterRegistry.get(register).decode(data);
		}
		return new DLinkPutMsg(typeInfo.active, msgLength, unitAddr, register, values);
	}

	public static DLinkSignalMsg parseSignal(String text) throws DLinkMsgFormatException {
		final Tokenizer tokenizer = new Tokenizer(text);

		// Check the message type, should always be a signal
		final EncodingUtils.TypeInfo typeInfo = tokenizer.getType();
		if (typeInfo == null || typeInfo.type == null || typeInfo.type != DLinkMsg.Type.SIGNAL) {
			return null;
		}

		final int msgLength = tokenizer.getLength();
		final int unitAddr = tokenizer.getUnitAddr();
		// In a signal the register field holds an event number.
		final int event = tokenizer.getRegister();
		final String data = tokenizer.getData();
		DLinkVariable[] values = EncodingUtils.getEmptyDLinkVariableArray();
		if (data != null) {
			// The data is kept as one raw string and no codec decodes it.
			values = new DLinkVariable[] { new StringDLinkVariable(data) };
		}
		return new DLinkSignalMsg(typeInfo.active, msgLength, unitAddr, event, values);
	}

	/**
	 * Manual check: it parses sample strings, prints them back, and then feeds malformed input
	 * such as embedded NUL characters, a truncated response, an empty string and a lone type
	 * character.
	 */
	public static void main(String[] args) throws DLinkMsgFormatException {
		final class TestMsg {
			void print(String msg) throws DLinkMsgFormatException {
				DLinkMsg dlMsg = DLinkMsgFormatter.parse(msg);
				// When parsing returns null, that is reported and nothing is printed back.
				if (dlMsg == null) {
					System.out.println("<< " + msg + "\n>> null");
					System.out.flush();
					return;
				}
	
				String newMsg = DLinkMsgFormatter.print(dlMsg);
				System.out.println("<< " + msg + "\n>> " + newMsg);
				// Shows the parsed fields after the round trip, so any difference between the
				// input and the printed text can be traced to a field.
				System.out.println(dlMsg.toString());
				System.out.flush();
			}
		};

		final TestMsg tester = new TestMsg();
		tester.print("G03090C68");
		tester.print("G04FEFF8142");
		tester.print("R07090C68001DCA3C");
		tester.print("R09090C33002580080001");
		tester.print("R09090C33002580080101");
		tester.print("R09090C3300258008FF01");
		tester.print("R04090C6499");
		tester.print("r04090C6234");
		tester.print("R05090C613070");
		tester.print("R05090C814280");
		tester.print("X05090C814201");
		tester.print("R03090C69");
		tester.print("R05090C83E042");
		tester.print("X05090C83E001");
		tester.print("S03391C01");

		// Each malformed case has its own try block, so an exception is printed and the remaining
		// cases still run.
		try {
			final byte[] garbageBytes = { 'R', '0', '5', '0', '9', '0', 'C', 0 };
			final String garbage = new String(garbageBytes, Charset.forName("US-ASCII"));
			System.out.println(garbage);
			tester.print(garbage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			final byte[] garbageBytes = { 'R', '0', '5', '0', '9', 0, 0 };
			final String garbage = new String(garbageBytes, Charset.forName("US-ASCII"));
			System.out.println(garbage);
			tester.print(garbage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			final byte[] garbageBytes = { 'R', '0', 0, '0', '9', '0', 'C', 0 };
			final String garbage = new String(garbageBytes, Charset.forName("US-ASCII"));
			System.out.println(garbage);
			tester.print(garbage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			final byte[] garbageBytes = { 'R', 0, '5', '0', '9', '0', 'C', 0 };
			final String garbage = new String(garbageBytes, Charset.forName("US-ASCII"));
			System.out.println(garbage);
			tester.print(garbage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			final byte[] garbageBytes = { 0, 0, '5', '0', '9', '0', 'C', 0 };
			final String garbage = new String(garbageBytes, Charset.forName("US-ASCII"));
			System.out.println(garbage);
			tester.print(garbage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			final String garbage = "R07090C68";
			System.out.println(garbage);
			System.out.flush();
			tester.print(garbage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// This call is outside any try block, so an exception here ends main.
		tester.print("R07090C66");

		try {
			System.out.println("\"\"");
			System.out.flush();
			tester.print("");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			final String garbage = "G";
			System.out.println(garbage);
			System.out.flush();
			tester.print(garbage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
