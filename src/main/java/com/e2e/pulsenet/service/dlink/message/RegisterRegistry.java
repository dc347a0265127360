/*
 * Holds a fixed table, built once at class load, that maps each supported register number to a
 * RegisterInfo. Each entry carries the register's description, data type, size, allowed operation,
 * the radio types it applies to, and the codec that converts its values. The static block fills an
 * ImmutableMap.Builder through put and freezes it into REGISTRY, after which the table is
 * read-only and shared by all callers. get returns the entry for a number, or a shared placeholder
 * for unknown numbers, while supported answers the same question without logging.
 */
package com.e2e.pulsenet.service.dlink.message;

import com.e2e.pulsenet.service.dlink.message.RegisterInfo.DataType;
import com.e2e.pulsenet.service.dlink.message.RegisterInfo.Operation;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterRegistry {

	private static final Logger logger = LoggerFactory.getLogger(RegisterRegistry.class);
	
	/**
	 * Keyed by register number, and each value also carries that same number, which put keeps in
	 * step. It is assigned once in the static block, and if building fails the class cannot
	 * initialize.
	 */
	private static final ImmutableMap<Integer, RegisterInfo> REGISTRY;
	
	/**
	 * Built from every DLinkRadioType constant at class load, so a constant added to the enum is
	 * included automatically.
	 */
	private static final ImmutableSet<DLinkRadioType> RT_ALL = Sets.immutableEnumSet( EnumSet.allOf(DLinkRadioType.class) );
	private static final ImmutableSet<DLinkRadioType> RT_SD = Sets.immutableEnumSet( DLinkRadioType.SD );
	/**
	 * Each set is an immutable enum set, so one instance can be shared by many entries.
	 */
	private static final ImmutableSet<DLinkRadioType> RT_X7X0 = Sets.immutableEnumSet( DLinkRadioType.X710, DLinkRadioType.X790 );
	private static final ImmutableSet<DLinkRadioType> RT_TRANSNET = Sets.immutableEnumSet( DLinkRadioType.TRANSNET );
	
	private static final ImmutableSet<DLinkRadioType> RT_SD_X7X0 = Sets.immutableEnumSet( DLinkRadioType.SD, DLinkRadioType.X710, DLinkRadioType.X790 );
	/**
	 * Holds every DLinkRadioType except X710 and X790; because it is a complement, it also takes
	 * in any constant added to the enum later.
	 */
	private static final ImmutableSet<DLinkRadioType> RT_NOT_X7X0 = Sets.immutableEnumSet( EnumSet.complementOf( EnumSet.of(DLinkRadioType.X710, DLinkRadioType.X790)));
	
	/**
	 * Unknown numbers are logged as a warning and answered with UNSUPPORTED_REGISTER, so callers
	 * never get null. For example, get(101) returns the software revision entry, while get(5)
	 * returns the placeholder with register -1 and NULL_CODEC.
	 */
	public static RegisterInfo get(int register){
		RegisterInfo reg = REGISTRY.get(register);
		if(reg == null){
			logger.warn("An unsupported register was requested, register " + register);
			return UNSUPPORTED_REGISTER;
		}
		return reg;
	}
	
	/**
	 * Same lookup as get but without the warning, so it suits checking a number before calling
	 * get.
	 */
	public static boolean supported(int register){
		return REGISTRY.containsKey(register);
	}
	
	
	/**
	 * One instance of each codec is shared by every entry that names it. These fields must stay
	 * above the static block, because static fields are set in text order and a field declared
	 * below it would still be null when the entries are built.
	 */
	private static final IntegerValueCodec INT_CODEC = new IntegerValueCodec();
	private static final SignedIntegerCodec SIGNED_INT_CODEC = new SignedIntegerCodec();
	private static final StringValueCodec STR_CODEC = new StringValueCodec();
	private static final BooleanValueCodec BOOL_CODEC = new BooleanValueCodec();
	private static final BooleanEnabledValueCodec ENABLED_CODEC = new BooleanEnabledValueCodec();
	private static final RegisterValueCodec REG_CODEC = new RegisterValueCodec();
	private static final Integer_32_32ValueCodec INT_32_32_CODEC = new Integer_32_32ValueCodec();
	private static final NullValueCodec NULL_CODEC = new NullValueCodec();
	
	
	
	/**
	 * Placeholder returned by get: register -1, size 0, read-only, all radio types and NULL_CODEC.
	 * It is never put into REGISTRY, so supported(-1) is false.
	 */
	private static final RegisterInfo UNSUPPORTED_REGISTER = new RegisterInfo(-1, "UNSUPPORTED REGISTER", DataType.STRING, 0, Operation.READ, RT_ALL, NULL_CODEC);
	
	static{
		// Any RuntimeException while building is logged and rethrown, which makes class
		// initialization fail rather than leave REGISTRY unset. An example is the
		// IllegalArgumentException Guava's build throws when a register number is put twice.
		try{
		// ImmutableMap keeps insertion order for iteration only, so the order of the put calls
		// does not affect lookups, but each register number must appear just once.
		ImmutableMap.Builder<Integer, RegisterInfo> b = new ImmutableMap.Builder<Integer, RegisterInfo>();
		// Size -1 is used here and in the other string entries; StringValueCodec and
		// SignedIntegerCodec fall back to their unsized encoding when given a negative octet
		// count.
		put(b, 101, "software revision ID text", DataType.STRING, -1, Operation.READ, RT_ALL, STR_CODEC);
		put(b, 102, "radio type", DataType.STRING, -1, Operation.READ, RT_ALL, STR_CODEC);
		put(b, 103, "software revision number (x.x.x)", DataType.STRING, -1, Operation.READ, RT_ALL, STR_CODEC);
		put(b, 104, "serial number (1-99999999)", DataType.INTEGER, 4, Operation.READ, RT_ALL, INT_CODEC);
		put(b, 105, "hardware revision text", DataType.STRING, -1, Operation.READ, RT_ALL, STR_CODEC);
		put(b, 106, "RX frequency Hz + TX frequency Hz (x710 non-volatile)", DataType.INTEGER_32_32, 8, Operation.READ, RT_ALL, INT_32_32_CODEC);
		put(b, 107, "RX frequency Hz + TX frequency Hz (x810 active)", DataType.INTEGER_32_32, 8, Operation.READ, RT_ALL, INT_32_32_CODEC);
		put(b, 108, "Standby Equipped Status - indicates redundant unit status", DataType.BOOLEAN, 1, Operation.READ, RT_X7X0, BOOL_CODEC);
		put(b, 2032, "Active Radio", DataType.INTEGER, 1, Operation.READ, RT_ALL, INT_CODEC);
		
		put(b, 126, "Trending Command (broadcast) - register number of data to return", DataType.REGISTER, -1, Operation.WRITE, RT_ALL, REG_CODEC);
		
		put(b, 125, "chained unit address (0-65000)", DataType.INTEGER, 2, Operation.READ, RT_ALL, INT_CODEC);
		// This entry and several below create their own codec instance instead of using a shared
		// field; this one splits the value into a command number and a text part.
		put(b, 124, "special function buffer", DataType.STRING, -1, Operation.READWRITE, RT_ALL, new SpecialFunctionBufferCodec());
		put(b, 123, "special function command register", DataType.INTEGER, 1, Operation.WRITE, RT_ALL, INT_CODEC);
		put(b, 112, "sleep inhibit", DataType.INTEGER, 2, Operation.WRITE, RT_ALL, INT_CODEC);
		put(b, 113, "Discover Node", DataType.UNSIGNED_INTEGER, 2, Operation.WRITE, RT_SD, new DiscoverNodeValueCodec());
		put(b, 122, "diagnostics equipped status", DataType.BOOLEAN, 1, Operation.READ, RT_ALL, BOOL_CODEC);
		put(b, 121, "diagnostic message gap (0..255)", DataType.INTEGER, 1, Operation.READWRITE, RT_ALL, INT_CODEC);
		put(b, 120, "diagnostic type (0=>NODE,1=>ROOT,2=>REPEATER,3=>PEER,4=>GATE)", DataType.INTEGER, 1, Operation.READ, RT_ALL, INT_CODEC);
		put(b, 100, "RSSI (dBm)", DataType.INTEGER, 1, Operation.READ, RT_ALL, SIGNED_INT_CODEC);
		put(b, 99, "SNR in (dB)", DataType.INTEGER, 1, Operation.READ, RT_NOT_X7X0, INT_CODEC);
		put(b, 98, "temp sensor #1 (degC)", DataType.INTEGER, 1, Operation.READ, RT_NOT_X7X0, INT_CODEC);
		put(b, 97, "voltage in (mV)", DataType.INTEGER, 2, Operation.READWRITE, RT_NOT_X7X0, INT_CODEC);	
		put(b, 77, "Health State - RSSI + SNR + Alarm + RF pwr + Alarm Bitmap (0x5C optional)", DataType.HEALTH_STATE, 3, Operation.READ, RT_SD, new SdHealthValueCodec());
		put(b, 92, "radio-specific alarm status bit map", DataType.INTEGER, -1, Operation.READ, RT_ALL, new AlarmValueParser());
		put(b, 80, "TX Forward Power measurement -- power in dBm", DataType.INTEGER, 1, Operation.READ, RT_ALL, INT_CODEC);
		put(b, 1296, "Power Contact DC Voltage", DataType.INTEGER, 2, Operation.READ, RT_TRANSNET, INT_CODEC);
		put(b, 68, "TX Forward Power status; BAD==true", DataType.BOOLEAN, 1, Operation.READ, RT_ALL, BOOL_CODEC);
		put(b, 50, "Device Behaviour; 0==DCE, 1==CTS KEY", DataType.INTEGER, 1, Operation.READWRITE, RT_ALL, INT_CODEC);
		put(b, 51, "Baud Rate and Attributes; baud (sz 3) + data bits + parity + stop bits", DataType.BAUD, 6, Operation.READWRITE, RT_ALL, new BaudValueParser());
		put(b, 52, "Power Setting - final RF output power in dBm", DataType.INTEGER, 1, Operation.READWRITE, RT_ALL, INT_CODEC);
		put(b, 288, "CTS timer value in ms", DataType.INTEGER, 1, Operation.READWRITE, RT_SD_X7X0, INT_CODEC);
		put(b, 289, "PTT timer value in ms", DataType.INTEGER, 1, Operation.READWRITE, RT_SD_X7X0, INT_CODEC);
		put(b, 290, "SCD timer value in ms", DataType.INTEGER, 1, Operation.READWRITE, RT_SD_X7X0, INT_CODEC);
		put(b, 291, "TOT timer value im s + status flag", DataType.TOT, 2, Operation.READWRITE, RT_SD_X7X0, new IntAndEnabledValueParser());
		put(b, 292, "RXTOT timer value in s (0..1440)", DataType.INTEGER, 2, Operation.READWRITE, RT_SD_X7X0, INT_CODEC);
		put(b, 304, "DATAKEY setting - status of key-on-data mode", DataType.BOOLEAN, 1, Operation.READWRITE, RT_SD_X7X0, ENABLED_CODEC);
		put(b, 305, "CKEY setting - status of continuous key mode", DataType.BOOLEAN, 1, Operation.READWRITE, RT_SD_X7X0, ENABLED_CODEC);
		put(b, 306, "Emphasis setting", DataType.BOOLEAN, 1, Operation.READWRITE, RT_SD_X7X0, ENABLED_CODEC);
		put(b, 307, "Seamless setting", DataType.BOOLEAN, 1, Operation.READWRITE, RT_ALL, ENABLED_CODEC);
		put(b, 308, "Seamless timer value in ms", DataType.INTEGER, 1, Operation.READWRITE, RT_NOT_X7X0, INT_CODEC);
		put(b, 320, "Modem Setting", DataType.INTEGER, 1, Operation.READ, RT_SD_X7X0, INT_CODEC);
		put(b, 322, "TX Level Setting", DataType.INTEGER, 1, Operation.READWRITE, RT_SD_X7X0, INT_CODEC);
		put(b, 323, "RX Level Setting", DataType.INTEGER, 1, Operation.READWRITE, RT_SD_X7X0, INT_CODEC);
		put(b, 336, "ASENSE Setting", DataType.BOOLEAN, 1, Operation.READWRITE, RT_SD_X7X0, BOOL_CODEC);
		put(b, 352, "Radio Text - OWN, OWM", DataType.OWNER_TEXT, 2, Operation.READ, RT_NOT_X7X0, STR_CODEC);
		put(b, 512, "Embedded RTU Simulator Configuration; RTU ID (int 0-80, 0xFF) + enable (boolean)", DataType.RTU, 2, Operation.READWRITE, RT_NOT_X7X0, new IntAndEnabledValueParser());
		put(b, 1262, "Radio Mode; 0==Master, 1==Remote, 2=Extension", DataType.INTEGER, 1, Operation.READ, RT_TRANSNET, INT_CODEC);
		put(b, 1270, "Synchronization Status; remote XADDR + depth + remote UNIT addr", DataType.SYNCH_STATE, 1, Operation.READ, RT_TRANSNET, new SynchStatusValueParser());
		put(b, 1264, "Extension Address", DataType.INTEGER, 1, Operation.READWRITE, RT_TRANSNET, INT_CODEC);
		put(b, 1256, "Network Address", DataType.INTEGER, 2, Operation.READ, RT_TRANSNET, INT_CODEC);
		put(b, 1272, "Extension Map", DataType.INTEGER, 4, Operation.READWRITE, RT_TRANSNET, SIGNED_INT_CODEC);
		put(b, 1273, "Primary Extension Address; 255 if undefined", DataType.INTEGER, 1, Operation.READWRITE, RT_TRANSNET, INT_CODEC);
		
		//SDMS Specfice Registers
		put(b, 2304, "SDX Software Revision ID", DataType.STRING, -1, Operation.READ, RT_ALL, STR_CODEC);
		
		// The IP address entries below share the codec class SdIpAddressValueCodec, which decodes
		// a value into three strings.
		put(b, 2336, "MAC Address", DataType.INTEGER, 6, Operation.READWRITE, RT_SD, new SdMacAddressValueCodec());
		put(b, 2339, "Static IP Address", DataType.INTEGER, 12, Operation.READWRITE, RT_SD, new SdIpAddressValueCodec());
		put(b, 2340, "IP Address", DataType.INTEGER, 12, Operation.READWRITE, RT_SD, new SdIpAddressValueCodec());
		
		put(b, 2481, "SD Radio Mode", DataType.INTEGER, 1, Operation.READWRITE, RT_SD, INT_CODEC);
		put(b, 2359, "Uptime", DataType.STRING, -1, Operation.READWRITE, RT_SD, STR_CODEC);
		put(b, 2360, "Auto Frequency Control Setting", DataType.BOOLEAN, 1, Operation.READWRITE, RT_SD, BOOL_CODEC);
		put(b, 2538, "SD System ID", DataType.INTEGER, 2, Operation.READ, RT_SD, INT_CODEC);
		put(b, 2487, "PHY Power Down setting", DataType.UNSIGNED_INTEGER, 1, Operation.READWRITE, RT_SD, INT_CODEC);
		
		//the SDMS in X710/X790
		put(b, 95, "2nd Power Supply Voltage", DataType.INTEGER, 2, Operation.READ, RT_SD_X7X0, INT_CODEC);
		put(b, 1987, "Redundant Radio Setting", DataType.BOOLEAN, 1, Operation.READ, RT_SD_X7X0, BOOL_CODEC);
		put(b, 2033, "Redundant Switch State (Should always be \"auto\" so alert if != 2", DataType.INTEGER, 1, Operation.READ, RT_SD_X7X0, INT_CODEC);
		put(b, 2152, "Radio A Serial Num", DataType.INTEGER, 4, Operation.READ, RT_SD_X7X0, INT_CODEC);
		put(b, 2280, "Radio B Serial Num", DataType.INTEGER, 4, Operation.READ, RT_SD_X7X0, INT_CODEC);
		put(b, 2034, "SDMS Repeater (0 = no, 1 = yes)", DataType.BOOLEAN, 1, Operation.READ, RT_SD_X7X0, BOOL_CODEC);
		
		//Radio Text
		put(b, 2313, "Owner Name", DataType.STRING, -1, Operation.READ, RT_SD, STR_CODEC);
		put(b, 2314, "Owner Message", DataType.STRING, -1, Operation.READ, RT_SD, STR_CODEC);
		
		REGISTRY = b.build();
		}catch(RuntimeException e){
			logger.warn("Could not initialize RegisterRegistry", e);
			throw e;
		}
	}
	
	/**
	 * Adds the new RegisterInfo under the same register number it was built with, so the map key
	 * and the entry's own number cannot differ. The arguments pass straight through to the
	 * RegisterInfo constructor in the same order.
	 */
	private static void put(
						ImmutableMap.Builder<Integer, RegisterInfo> builder,
						int register,
						String desc,
						DataType dt, int size, Operation op,
						ImmutableSet<DLinkRadioType> rt,
						ValueCodec valueParser){
		builder.put(register, new RegisterInfo(register, desc, dt, size, op, rt, valueParser));

	}
}
