package com.e2e.pulsenet.service.dlink.message;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;

import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.io.IOUtils;

/**
 * Utility methods used by the ValueCodec implementations
 * 
 */
public class EncodingUtils
{
	/**
	 * Characters to Octet string
	 */
	private static final ImmutableBiMap<Character, String> VALID_CHARS;

	/**
	 * Maps the character with the given code to its upper-case hex octet string.
	 */
	private static void put(ImmutableBiMap.Builder<Character, String> b, int c)
	{
		// All codes passed in are 0x20 or more, so this is always two hex digits. Upper case
		// matters because decodeString looks octets up in the inverse map, so lower-case hex such
		// as "6a" is dropped.
		b.put((char) c, Integer.toString(c, 16).toUpperCase());
	}

	/**
	 * Octet string to Character
	 */
	private static final ImmutableBiMap<String, Character> VALID_CHAR_OCTETS;

	/*
	 * Alarm registers are bitfield structures where each bit represents one of
	 * these alarm strings, the most significant bit first.
	 */
	private static final String[] SD_X710_ALARMS;
	private static final String[] X790_ALARMS;
	private static final String[] X810_ALARMS;
	private static final String[] TRANSNET_ALARMS;

	/**
	 * All the D-Link exception codes.
	 */
	private static final String[] EXCEPTION_CODES;

	/**
	 * A list of the possible baud parity settings.
	 */
	private static final String[] PARITIES;

	/**
	 * Diagnostic type names.
	 */
	private static final String[] DIAGNOSTIC_TYPES;

	/*
	 * The possible device behaviour types of the radio.
	 */
	private static final String[] DEVICE_BEHAVIOUR_TYPES;
	private static final String[] RADIO_MODES;

	/**
	 * mask for large register
	 */
	private static final int REGISTER_LARGE_MASK = 0x8000;

	/**
	 * mask for the most significant bit of a 32-bit alarm bit field.
	 */
	private static final long ALARM_LONG_MASK = 0xFFFFFFFF80000000L;

	/**
	 * Mask for the alarm bit in the last health octet.
	 */
	private static final int HEALTH_ALARM_MASK = 0x80;

	private static final String ENABLED = "enabled";
	private static final String DISABLED = "disabled";

	private static final DLinkVariable[] EMPTY_DLVARIABLE_ARRAY = new DLinkVariable[] {};

	static
	{
		ImmutableBiMap.Builder<Character, String> b = new ImmutableBiMap.Builder<Character, String>();
		// Only these codes survive encodeString and decodeString; any other character or octet is
		// dropped. build() throws on a duplicate key or value.
		put(b, 0x20);
		put(b, 0x2c);
		put(b, 0x2d);
		put(b, 0x30);
		put(b, 0x31);
		put(b, 0x32);
		put(b, 0x33);
		put(b, 0x34);
		put(b, 0x35);
		put(b, 0x36);
		put(b, 0x37);
		put(b, 0x38);
		put(b, 0x39);
		put(b, 0x41);
		put(b, 0x42);
		put(b, 0x43);
		put(b, 0x44);
		put(b, 0x45);
		put(b, 0x46);
		put(b, 0x47);
		put(b, 0x48);
		put(b, 0x49);
		put(b, 0x4a);
		put(b, 0x4b);
		put(b, 0x4c);
		put(b, 0x4d);
		put(b, 0x4e);
		put(b, 0x4f);
		put(b, 0x50);
		put(b, 0x51);
		put(b, 0x52);
		put(b, 0x53);
		put(b, 0x54);
		put(b, 0x55);
		put(b, 0x56);
		put(b, 0x57);
		put(b, 0x58);
		put(b, 0x59);
		put(b, 0x5a);
		put(b, 0x5f);
		put(b, 0x61);
		put(b, 0x62);
		put(b, 0x63);
		put(b, 0x64);
		put(b, 0x65);
		put(b, 0x66);
		put(b, 0x67);
		put(b, 0x68);
		put(b, 0x69);
		put(b, 0x6a);
		put(b, 0x6b);
		put(b, 0x6c);
		put(b, 0x6d);
		put(b, 0x6e);
		put(b, 0x6f);
		put(b, 0x70);
		put(b, 0x71);
		put(b, 0x72);
		put(b, 0x73);
		put(b, 0x74);
		put(b, 0x75);
		put(b, 0x76);
		put(b, 0x77);
		put(b, 0x78);
		put(b, 0x79);
		put(b, 0x7a);
		VALID_CHARS = b.build();
		VALID_CHAR_OCTETS = VALID_CHARS.inverse();
		// Each alarm table needs exactly 32 entries, since decodeAlarm indexes 0 to 31; index 0 is
		// bit 31. A null entry is a bit with no name and is skipped.
		SD_X710_ALARMS = new String[] { null, "Hardware mismatched to software", "Model number not programmed", "Authorization fault",
				"Synthesizer out-of-lock", null, null, "Voltage regulator failure", "Radio not calibrated", "DSP download fault",
				"EEPROM write failure", "Checksum fault", "Receiver timeout error", null, null, null, "Unit addr not programmed",
				"Data parity fault", "Data framing fault", null, "Modem configuration error", null, null, null, null, "Power regulator output fault",
				"Input power voltage fault", null, null, null, null, "Internal temperature fault" };

		X790_ALARMS = new String[] { null, "Hardware mismatched to software", "Model number not programmed", "Authorization fault",
				"Synthesizer out-of-lock", "Transmitter timeout error", "A/D fault", "Voltage regulator failure", "System not calibrated",
				"MCU/DSP error", "Initial program or hardware error", null, "Receiver timeout error", null, null, "Output power fault",
				"Unit addr not programmed", "Data parity fault", "Data framing fault", null, "Modem configuration error", "Running on backup battery",
				"Standby radio not available", null, null, "Power regulator output fault", "Input power voltage fault", "LNA current fault",
				"Total board current fault", null, null, "Internal temperature fault" };

		X810_ALARMS = new String[] { "Network address not programmed", "Firmware mismatched to this radio", null, "Authorization fault",
				"Synthesizer out-of-lock", null, null, "Voltage regulator failure", "System not calibrated", "MCU/DSP error",
				"Initial program or hardware error", null, "Receiver timeout error", null, null, "VSWR fault", "Unit addr not programmed",
				"Data parity fault", "Data framing fault", null, null, null, null, null, null, "Power regulator output fault",
				"Input power voltage fault", null, null, "RF output power fault", "RSSI reading below threshold", "Internal temperature fault" };

		TRANSNET_ALARMS = new String[] { "Network address not programmed", "Firmware mismatched to this radio", null, "Authorization fault",
				"Synthesizer out-of-lock", null, null, null, "System not calibrated", null, "DSP programming error", null, "Receiver timeout error",
				null, null, null, "Unit addr not programmed", "Data parity fault", "Data framing fault", null, null, null, null, null, null, null,
				null, null, null, "RF output power fault", "RSSI reading below threshold", "Internal temperature fault" };

		// The index is the exception code, so entries must stay in numeric order.
		EXCEPTION_CODES = new String[] { "0 - INVALID EXCEPTION CODE", "1 - UNRECOGNIZED REGISTER", "2 - GET OPERATION INVALID",
				"3 - PUT OPERATION INVALID", "4 - GET OPERATION NOT AVAILABLE", "5 - PUT OPERATION NOT AVAILABLE", "6 - GET OPERATION FAILED",
				"7 - PUT OPERATION FAILED" };

		// Index is the parity value plus one: -1 Odd, 0 None, 1 Even. Both getParity methods rely
		// on this order.
		PARITIES = new String[] { "Odd", "None", "Even" };
		DIAGNOSTIC_TYPES = new String[] { "Node", "Root", "Repeater", "Peer", "Gate" };
		DEVICE_BEHAVIOUR_TYPES = new String[] { "DCE", "CTS KEY" };
		RADIO_MODES = new String[] { "Master", "Remote", "Extension" };
	}

	private static String[] getAlarms(DLinkRadioType radioType)
	{
		// A null radioType throws NullPointerException. An unlisted type gives null, which
		// decodeAlarm touches only when a bit is set.
		switch (radioType)
		{
			case X710:
			case SD:
				return SD_X710_ALARMS;
			case X790:
				return X790_ALARMS;
			case X810:
				return X810_ALARMS;
			case TRANSNET:
				return TRANSNET_ALARMS;
			default:
				return null;
		}
	}

	public static class TypeInfo
	{
		DLinkMsg.Type type;
		boolean active;
		boolean success;

		public TypeInfo(DLinkMsg.Type type, boolean active, boolean success) {
			super();
			this.type = type;
			this.active = active;
			this.success = success;
		}

		public TypeInfo(DLinkMsg.Type type, boolean active) {
			this(type, active, true);
		}
	}

	/**
	 * Decode a msg type to type and determine if it is active or not.
	 *
	 */
	static TypeInfo decodeMsgType(char typeChar) throws DLinkMsgFormatException
	{
		// @formatter:off
		switch (typeChar)
		{
			// Upper case is active, lower case passive; X and x are the only responses with
			// success false.
			case 'G': return new TypeInfo(DLinkMsg.Type.GET, true);
			case 'P': return new TypeInfo(DLinkMsg.Type.PUT, true);
			case 'S': return new TypeInfo(DLinkMsg.Type.SIGNAL, true);
			case 'R': return new TypeInfo(DLinkMsg.Type.RESPONSE, true, true);
			case 'g': return new TypeInfo(DLinkMsg.Type.GET, false);
			case 'p': return new TypeInfo(DLinkMsg.Type.PUT, false);
			case 's': return new TypeInfo(DLinkMsg.Type.SIGNAL, false);
			case 'r': return new TypeInfo(DLinkMsg.Type.RESPONSE, false, true);
			case 'X': return new TypeInfo(DLinkMsg.Type.RESPONSE, true, false);
			case 'x': return new TypeInfo(DLinkMsg.Type.RESPONSE, false, false);
			default : throw DLinkMsgFormatException.forValue(new String(new char[] { typeChar }), "msg type");
		}
		// @formatter:on
	}

	/**
	 * Encodes a message type and active state into a single character
	 */
	static String encodeMsgType(DLinkMsg.Type type, boolean active, boolean success)
	{
		// In passive-only polling mode every type is sent in lower case, whatever active says.
		boolean effectiveActive = active && !DLinkUtils.isPassivePollingOnly();
		
		if (effectiveActive)
		{
			switch (type)
			{
				case GET:
					return "G";
				case PUT:
					return "P";
				case SIGNAL:
					return "S";
				case RESPONSE:
					return success?"R":"X";
				// An unlisted type falls through to the passive switch, which returns null.
				default:
					break;
			}
		}
		
		switch (type)
		{
			case GET:
				return "g";
			case PUT:
				return "p";
			case SIGNAL:
				return "s";
			case RESPONSE:
				return success?"r":"x";
			default:
				return null;
		}
	}

	private static String getIntHexFormat(int numOctets)
	{
		// The count is clamped to 1..7 octets. Width is a minimum only, so "%02X" of 0x1234 still
		// gives "1234".
		if (numOctets < 1)
			numOctets = 1;

		if (numOctets > 7)
			// just in case... to give max format.
			numOctets = 7;

		String[] formats = { null, "%02X", "%04X", "%06X", "%08X", "%010X", "%012X", "%014X" };
		return formats[numOctets];
	}

	static String encodeMsgType(DLinkMsg.Type type, boolean active)
	{
		return encodeMsgType(type, active, true);
	}

	/**
	 * Encode the given int value to octet string -1 returns FFFFFFFF, 0 returns 00, 102 returns 66, 1341 returns 053D, 65535 returns FFFF
	 */
	public static String encodeInt(int value)
	{
		return encodeIntOrLong(Integer.valueOf(value));
	}

	/**
	 * Encode the given int value to octet string that is padded with zeros to at least numOctets octets. 0 returns 00 for one octet,
	 * 1341 returns 053D for two octets
	 */
	public static String encodeInt(int value, int numOctets)
	{
		return encodeIntOrLong(Integer.valueOf(value), numOctets);
	}

	private static String encodeIntOrLong(Object value)
	{
		StringBuilder buf = new StringBuilder();
		Formatter f = new Formatter(buf);
		// %X prints a negative Integer as 32-bit two's complement and a negative Long as 64-bit;
		// an odd digit count gains a leading zero.
		f.format("%X", value);
		IOUtils.closeQuietly(f);
		return buf.length() % 2 == 0 ? buf.toString() : buf.insert(0, "0").toString();
	}

	private static String encodeIntOrLong(Object value, int numOctets)
	{
		StringBuilder buf = new StringBuilder();
		Formatter f = new Formatter(buf);
		// A minimum width only: encodeInt(-1, 1) still yields FFFFFFFF.
		f.format(getIntHexFormat(numOctets), value);
		IOUtils.closeQuietly(f);
		return buf.toString();
	}

	/**
	 * Decode a dlink octet string to int. 00 returns 0, 0066 returns 102, 053D returns 1341, 00FFFF returns 65535
	 */
	static int decodeInt(String octets) throws DLinkMsgFormatException
	{
		try
		{
			// parseInt rejects eight digits from 80000000 up, so FFFFFFFF raises the format
			// exception here; decodeLong and decodeSignedInt accept it. Null and empty input end
			// the same way.
			return Integer.parseInt(octets, 16);
		}
		catch (NumberFormatException e)
		{
			throw DLinkMsgFormatException.forValue(octets, "int", e);
		}
	}

	/**
	 * Encode the int value as Signed Integer. -1 returns FF
	 */
	static String encodeSignedInt(int value)
	{
		StringBuilder buf = new StringBuilder();
		// Uses the narrowest of one, two or four octets: -128..255 takes one (-1 is FF, 200 is
		// C8), -32768..65535 takes two (-200 is FF38), all else four.
		if (value < Byte.MIN_VALUE || value >= 256l)
		{
			if (value < Short.MIN_VALUE || value >= 65536)
			{
				buf.append(String.format("%04X", (value & 0xffff0000) >>> 16));
				buf.append(String.format("%04X", value & 0xffff));
			}
			else
			{
				buf.append(String.format("%02X", (value & 0xff00) >> 8));
				buf.append(String.format("%02X", value & 0xff));
			}
		}
		else
		{
			buf.append(String.format("%01X", (value & 0xf0) >> 4));
			buf.append(String.format("%01X", value & 0x0f));
		}
		return buf.toString();
	}

	/**
	 * @see #encodeSignedInt(int)
	 * @param value
	 * @param numOctets
	 * @return
	 */
	static String encodeSignedInt(int value, int numOctets)
	{
		// Pads on the left with 00 or FF to match the sign: -1 with 2 octets gives FFFF, 5 gives
		// 0005. A raw value wider than numOctets is kept whole.
		String raw = encodeSignedInt(value);
		StringBuilder buf = new StringBuilder(numOctets * 2);
		for (int i = 0; i < numOctets - raw.length() / 2; i++)
			buf.append(value >= 0 ? "00" : "FF");
		buf.append(raw);
		return buf.toString();
	}

	/**
	 * Decode the octet string to a signed integer.
	 * 
	 * @param octets
	 * @return
	 * @throws DLinkMsgFormatException
	 */
	static int decodeSignedInt(String octets) throws DLinkMsgFormatException
	{
		long num = decodeLong(octets);
		// The string width sets where the sign bit is: "FF" is -1, "FF38" is -200, "00FF" is 255.
		// Any other width is cast to int, so eight digits keep the sign but "FFFFFF" stays
		// positive.
		if (octets.length() == 2)
			return (byte) num;
		else if (octets.length() == 4)
			return (short) num;
		else
			return (int) num;
	}

	/**
	 * Encode the given long value to octet string
	 */
	public static String encodeLong(long value)
	{
		return encodeIntOrLong(Long.valueOf(value));
	}

	/**
	 * Encode the given long value to octet string that is padded with zeros to at least numOctets octets
	 */
	public static String encodeLong(long value, int numOctets)
	{
		return encodeIntOrLong(Long.valueOf(value), numOctets);
	}

	/**
	 * Decode a dlink octet string to long.
	 */
	static long decodeLong(String octets) throws DLinkMsgFormatException
	{
		try
		{
			return Long.parseLong(octets, 16);
		}
		catch (NumberFormatException e)
		{
			throw DLinkMsgFormatException.forValue(octets, "long", e);
		}
	}

	/**
	 * Encode the given string value to an octet string. Invalid characters are not translated.
	 * 
	 * @param value
	 * @return
	 */
	static String encodeString(String value)
	{
		Iterator<Character> charIter = charIterator(value);
		StringBuilder b = new StringBuilder();
		while (charIter.hasNext())
		{
			Character c = charIter.next();
			if (!VALID_CHARS.containsKey(c))
				continue;
			b.append(VALID_CHARS.get(c));
		}
		return b.toString();

	}

	/**
	 * Encode the given string value to an octet string that is no longer than numChars. Invalid characters are not translated.
	 * 
	 * @param value
	 * @param numChars
	 * @return
	 */
	static String encodeString(String value, int numChars)
	{
		Iterator<Character> charIter = charIterator(value);
		StringBuilder b = new StringBuilder();
		// numChars counts input characters, dropped ones included, so the result can hold fewer
		// than numChars octets.
		while (charIter.hasNext() && numChars-- > 0)
		{
			Character c = charIter.next();
			if (!VALID_CHARS.containsKey(c))
				continue;
			b.append(VALID_CHARS.get(c));
		}
		return b.toString();

	}

	/**
	 * Decode an octet hex string value to an string
	 * 
	 * @param octets
	 * @return
	 * @throws DLinkMsgFormatException
	 */
	static String decodeString(String octets) throws DLinkMsgFormatException
	{
		try
		{
			// Null or odd-length input makes octetIterator throw, and the catch turns that into
			// the format exception.
			Iterator<String> octetIter = octetIterator(octets);
			StringBuilder b = new StringBuilder();
			while (octetIter.hasNext())
			{
				String octet = octetIter.next();
				if (!VALID_CHAR_OCTETS.containsKey(octet))
					continue;
				b.append(VALID_CHAR_OCTETS.get(octet));
			}
			return b.toString();

		}
		catch (Exception e)
		{
			throw DLinkMsgFormatException.forValue(octets, "String", e);
		}
	}

	/**
	 * Encode a boolean value to 01 or 00
	 */
	static String encodeBoolean(boolean value)
	{
		return value ? "01" : "00";
	}

	/**
	 * Decode octet string to a boolean value. 00 returns false, all other values return true
	 */
	static boolean decodeBoolean(String octets) throws DLinkMsgFormatException
	{
		return decodeInt(octets) != 0;
	}

	/**
	 * Decode octet string to enabled/disabled value.
	 */
	static String decodeBooleanEnabled(String octets) throws DLinkMsgFormatException
	{
		return decodeBoolean(octets) ? ENABLED : DISABLED;
	}

	/**
	 * Encode enabled/disabled value to its single octet representation. Any value other than disabled is encoded as enabled.
	 */
	static String encodeBooleanEnabled(String value)
	{
		// The match is exact and case-sensitive, so null or "Disabled" encodes as enabled.
		return encodeBoolean(!DISABLED.equals(value));
	}

	/**
	 * Returns enabled or disabled for the given boolean value.
	 */
	static String getBooleanEnabled(boolean value)
	{
		return value ? ENABLED : DISABLED;
	}

	/**
	 * Encodes a register. For every register above 127 the 0x8000 bit is set. Otherwise it is encoded as a single octet.
	 */
	static String encodeRegister(int value)
	{
		// Registers 0 to 0x7F take one octet; larger ones carry the 0x8000 flag in two octets, so
		// 0x80 becomes 8080 and decodes back to 0x80. Only registers below 0x8000 round-trip.
		if (value < 0x80)
		{
			return encodeInt(value);
		}
		value |= REGISTER_LARGE_MASK;
		return encodeSignedInt(value);
	}

	/**
	 * Decode a register.
	 */
	static int decodeRegister(String octets) throws DLinkMsgFormatException
	{
		int value = decodeInt(octets);
		// A one-octet value from 0x80 to 0xFF has no 0x8000 bit and passes through unchanged.
		if (value > 0x7f)
			value &= ~REGISTER_LARGE_MASK;
		return value;
	}

	/**
	 * Translate exception code into a known string
	 */
	static String decodeException(String octets) throws DLinkMsgFormatException
	{
		int value = decodeInt(octets);
		// Codes past the table, such as 09, come back as "9 - INVALID EXCEPTION CODE".
		if (value < 0 || value >= EXCEPTION_CODES.length)
		{
			return String.format("%d - INVALID EXCEPTION CODE", value);
		}
		return EXCEPTION_CODES[value];
	}

	/**
	 * Encodes an alarm when bits are passed in as an int. 0 returns 00; 1 returns 01; 2 returns 02; 8 returns 08;
	 * 
	 * @param bits
	 *          The new alarm status
	 * @return The encoded octet string representing the alarm.
	 */
	static String encodeAlarmFromBits(int bits)
	{
		if (bits == 0)
			return "00";
		// Uses the fewest octets that hold the highest set bit: 0x1234 has 19 leading zeros, so
		// two octets, "1234"; a negative value takes four.
		int numOctets = 4 - Integer.numberOfLeadingZeros(bits) / 8;
		return String.format(getIntHexFormat(numOctets), bits);
	}

	/**
	 * Decodes alarm octets into the alarm bit field.
	 * 
	 * @param octets
	 *          The bytes representing the alarm
	 * @throws DLinkMsgFormatException
	 * @return The alarm bits.
	 */
	static int decodeAlarmToBits(String octets) throws DLinkMsgFormatException
	{
		// The octets are read unsigned, whatever their width: "80" and "00000080" both give 0x80,
		// and "80000000" gives bit 31.
		return (int) decodeLong(octets);
	}

	public static String[] decodeAlarm(DLinkRadioType radioType, int bits)
	{
		List<String> alarms = Lists.newArrayList();
		String[] alarmSet = getAlarms(radioType);

		// Bit 31 is read first and maps to index 0, so a one-octet "01" names alarmSet[31].
		for (int i = 0; i < 32; i++)
		{
			// bits widens to long with sign extension, so the mask matches exactly when bit 31 is
			// set: 0x80000000 becomes 0xFFFFFFFF80000000, while 0x40000000 gives 0. alarmSet is
			// read only for set bits.
			if ((bits & ALARM_LONG_MASK) == ALARM_LONG_MASK && alarmSet[i] != null)
			{
				alarms.add(alarmSet[i]);
			}
			bits <<= 1;
		}

		return alarms.toArray(new String[alarms.size()]);
	}

	static String encodeBaud(int baud, int bits, String parity, int stopBits)
	{
		StringBuilder buf = new StringBuilder();
		// Three octets of baud, then one each of data bits, signed parity and stop bits: 9600, 8,
		// "None", 1 gives 002580080001. An unknown parity name encodes Integer.MIN_VALUE as
		// 80000000, widening the field.
		buf.append(encodeInt(baud, 3));
		buf.append(encodeInt(bits, 1));
		buf.append(encodeSignedInt(getParity(parity), 1));
		buf.append(encodeInt(stopBits, 1));
		return buf.toString();
	}

	/**
	 * Decode baud message.
	 * @param octets
	 * @return baud, bits, parity, stop bits
	 * @throws DLinkMsgFormatException
	 */
	static int[] decodeBaud(String octets) throws DLinkMsgFormatException
	{
		int[] baud = new int[4];

		// Parity is read signed, so FF gives -1 (Odd); stop bits take everything from offset 10.
		baud[0] = decodeInt(octets.substring(0, 6));
		baud[1] = decodeInt(octets.substring(6, 8));
		baud[2] = decodeSignedInt(octets.substring(8, 10));
		baud[3] = decodeInt(octets.substring(10));

		return baud;
	}

	/**
	 * Encode Synch Status message
	 * @param XADDR
	 * @param depth
	 * @param unitID
	 * @return
	 */
	static String encodeSynchStatus(int XADDR, int depth, int unitID)
	{
		StringBuilder buf = new StringBuilder();
		buf.append(encodeInt(XADDR, 1));
		buf.append(encodeInt(depth, 1));
		buf.append(encodeInt(unitID, 2));
		return buf.toString();
	}

	/**
	 * Decode Synch Status message into its components.
	 * @param octets
	 * @return XADDR, depth, unitID
	 * @throws DLinkMsgFormatException
	 */
	static int[] decodeSynchStatus(String octets) throws DLinkMsgFormatException
	{
		// Input shorter than 8 hex digits (1 + 1 + 2 octets) returns null rather than throwing;
		// extra digits are ignored.
		if (octets.length() < 8)
			return null;

		int[] synchStatus = new int[3];

		synchStatus[0] = decodeInt(octets.substring(0, 2));
		synchStatus[1] = decodeInt(octets.substring(2, 4));
		synchStatus[2] = decodeInt(octets.substring(4, 8));

		return synchStatus;
	}

	public static class IntAndBool
	{
		public int intVal;
		public boolean boolVal;
	}

	static IntAndBool decodeIntAndBool(String octets) throws DLinkMsgFormatException
	{
		IntAndBool tot = new IntAndBool();
		tot.intVal = decodeInt(octets.substring(0, 2));
		tot.boolVal = decodeBoolean(octets.substring(2, 4));
		return tot;
	}

	static String encodeSdIpAddr(String[] ips)
	{
		// Sized for three addresses of four parts. Parts carry no width, so only 0 to 255 gives
		// exactly two digits; a non-numeric part throws NumberFormatException unwrapped.
		StringBuilder buf = new StringBuilder(24);
		for (String ip : ips)
		{
			String[] bytes = ip.split("\\.");
			for (String b : bytes)
			{
				buf.append(encodeInt(Integer.parseInt(b)));
			}
		}
		return buf.toString();
	}

	static String[] decodeSdIpAddr(String octets) throws DLinkMsgFormatException
	{
		int[] ipParts = new int[12];
		String[] ips = new String[3];

		try
		{
			for (int i = 0; i < 12; i++)
			{
				int octIdx = i * 2;
				String oct = octets.substring(octIdx, octIdx + 2);
				ipParts[i] = decodeInt(oct);
			}

			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < 3; i++)
			{
				buf.setLength(0);
				for (int j = 0; j < 4; j++)
				{
					buf.append(Integer.toString(ipParts[j + i * 4])).append(".");
				}
				buf.setLength(buf.length() - 1);
				ips[i] = buf.toString();
			}
		}
		catch (Exception e)
		{
			throw DLinkMsgFormatException.forValue(octets, "ip address", e);
		}

		return ips;
	}

	static String encodeSdMacAddr(String mac)
	{
		StringBuilder buf = new StringBuilder();
		String[] octets = mac.split(":");
		for (String octet : octets)
		{
			buf.append(octet.toUpperCase());
		}
		return buf.toString();
	}

	static String decodeSdMacAddr(String octets) throws DLinkMsgFormatException
	{
		StringBuilder buf = new StringBuilder();
		try
		{
			for (int i = 0; i < 6; i++)
			{
				int octIdx = i * 2;
				String oct = octets.substring(octIdx, octIdx + 2);
				buf.append(oct).append(":");
			}
			buf.setLength(buf.length() - 1);
		}
		catch (Exception e)
		{
			throw DLinkMsgFormatException.forValue(octets, "mac address", e);
		}
		return buf.toString();
	}

	static String encodeHealth(int rssi, int snr, boolean alarmStatus, int rfPower)
	{
		StringBuilder buf = new StringBuilder();
		buf.append(encodeSignedInt(rssi, 1));
		buf.append(encodeInt(snr, 1));
		// Bit 7 is the alarm flag, so rfPower must stay within 0..0x7F to decode back unchanged.
		int alarmAndPower = (alarmStatus ? HEALTH_ALARM_MASK : 0) | rfPower;
		buf.append(encodeSignedInt(alarmAndPower, 1));
		return buf.toString();
	}

	static int[] decodeHealth(String octets) throws DLinkMsgFormatException
	{
		int[] health = new int[4];

		// RSSI is signed, the rest unsigned: C4148A gives rssi -60, snr 20, alarm 1, rf power 10.
		health[0] = decodeSignedInt(octets.substring(0, 2));
		health[1] = decodeInt(octets.substring(2, 4));

		int lastOctet = decodeInt(octets.substring(4, 6));
		health[2] = (lastOctet & HEALTH_ALARM_MASK) >>> 7;
		health[3] = lastOctet & ~HEALTH_ALARM_MASK;

		return health;
	}

	static int getUnitAddrLength(int unitAddr)
	{
		// fixed length
		return 2;
	}

	static int getRegisterLength(int register)
	{
		return register > 0x7f ? 2 : 1;
	}

	static int getValueLength(int register, DLinkVariable[] vars)
	{
		int len = RegisterRegistry.get(register).getDataSize();
		if (len > 0)
			// if registry knows the length of the value, return it. Otherwise
			// encode the value and determine the length that way
			return len;

		String encodedValue = RegisterRegistry.get(register).encode(vars);
		return encodedValue.length() / 2;
	}

	static String getParity(int value)
	{
		if (value >= -1 && value <= 1)
			return PARITIES[value + 1];
		else
			return ValueCodec.UNKNOWN;
	}

	static int getParity(String value)
	{
		for (int i = 0; i < PARITIES.length; i++)
		{
			if (PARITIES[i].equals(value))
				return i - 1;
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * Returns the shared array, not a copy; a caller writing into it changes it for all callers.
	 */
	static String[] getDiagnosticTypes()
	{
		return DIAGNOSTIC_TYPES;
	}

	static String[] getDeviceBehaviourTypes()
	{
		return DEVICE_BEHAVIOUR_TYPES;
	}

	static String[] getRadioModes()
	{
		return RADIO_MODES;
	}

	static DLinkVariable[] getEmptyDLinkVariableArray()
	{
		return EMPTY_DLVARIABLE_ARRAY;
	}

	/**
	 * Returns a character iterator for the given string
	 */
	static Iterator<Character> charIterator(final String s)
	{
		if (s == null)
			throw new NullPointerException();

		return new Iterator<Character>()
		{
			private int idx = 0;

			@Override
			public boolean hasNext()
			{
				return idx < s.length();
			}

			@Override
			public Character next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return s.charAt(idx++);
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns an iterator for the given octet string. Only returns one octet at a time in a string format.
	 * 
	 * @param s
	 * @return
	 */
	static Iterator<String> octetIterator(final String s)
	{
		if (s == null)
			throw new NullPointerException();
		if (s.length() % 2 != 0)
			throw new UnsupportedOperationException();

		return new Iterator<String>()
		{
			private int idx = 0;

			@Override
			public boolean hasNext()
			{
				return idx < s.length();
			}

			@Override
			public String next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				String octet = s.substring(idx, idx + 2);
				idx += 2;
				return octet;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}
}
