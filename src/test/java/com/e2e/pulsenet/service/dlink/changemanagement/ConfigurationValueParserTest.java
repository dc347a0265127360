/*
 * Builds each configuration change from an item name and text without a device, and checks the
 * register it targets and the values it parses before any encoding. Special functions share
 * register 124 (0x7C), and the function code comes first. IP_INFO is the exception: it has no
 * device-free parse and is built per device from the device's address.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.e2e.pulsenet.common.model.dlink.DlinkConfigurationItem;
import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.Arrays;

import org.junit.Test;

/** The register each configuration item writes and the values parsed from the change's text (before any encoding). */
public class ConfigurationValueParserTest {

	@Test
	public void eachItemWritesItsRegisterWithTheParsedValues() {
		// OWNER_NAME and OWNER_MESSAGE share register 352 (0x160); text field 0 or 1 comes first.
		assertParsed("OWNER_NAME", "PUMP 7", 352, "[0, PUMP 7]");
		assertParsed("OWNER_MESSAGE", "CALL 555", 352, "[1, CALL 555]");
		assertParsed("TX_POWER", "30", 52, "[30]");
		assertParsed("BAUD_INFO", "9600", 51, "[9600, 8, None, 1]");
		assertParsed("AUTO_FREQ", "1", 2360, "[1]");
		assertParsed("CLEAR_TO_SEND_TIMER", "10", 288, "[10]");
		// the special function buffer (0x7C): function code, then its argument as hex octets
		assertParsed("REBOOT", "", 124, "[4]");
		// Each frequency becomes four big-endian octets: 928500000 is 3757C920 and 952500000 is
		// 38C5FF20.
		assertParsed("FREQUENCY", "928500000,952500000", 124, "[1, 3757C92038C5FF20]");
		// A one-octet argument: 12 is 0C, 77 is 4D.
		assertParsed("MODEM_SETTING", "12", 124, "[7, 0C]");
		assertParsed("SYSTEM_ID", "77", 124, "[10, 4D]");
	}

	@Test
	public void sdRadioModeIsTheModeCodeAndAnUnknownModeIsPacketWithMac() {
		assertParsed("SD_RADIO_MODE", "2", 124, "[6, 02]");
		assertParsed("SD_RADIO_MODE", "PACKET", 124, "[6, 03]");
	}

	@Test
	public void ipInfoIsBuiltPerDeviceFromItsAddress() {
		// parse gives null for IP_INFO. The per-device change puts the device's own address before
		// the mask and gateway.
		assertNull(ConfigurationValueParser.parse(DlinkConfigurationItem.IP_INFO, "255.255.255.0,10.0.0.1"));
		Device device = new Device("1001001");
		device.setData(CoreDeviceData.IP_ADDRESS, "10.0.0.7");
		RegisterValue value = new DlinkIpConfigChange(change("IP_INFO", "255.255.255.0,10.0.0.1")).getRegisterValue(device);
		assertEquals(2339, value.getRegister());
		assertEquals("[10.0.0.7, 255.255.255.0, 10.0.0.1]", Arrays.toString(value.getValues()));
	}

	@Test(expected = DlinkConfigurationException.class)
	public void anItemNotNamedExactlyIsRefusedBeforeAnythingIsSent() {
		// A lowercase item name throws in the constructor, so no register value is ever built.
		new DlinkConfigChange(change("tx_power", "30"));
	}

	private static void assertParsed(String item, String text, int register, String values) {
		// A null device works because none of these items reads device data.
		RegisterValue value = new DlinkConfigChange(change(item, text)).getRegisterValue(null);
		assertEquals(item, register, value.getRegister());
		assertEquals(item, values, Arrays.toString(value.getValues()));
	}

	private static ConfigChange change(String item, String value) {
		ConfigChange change = new ConfigChange();
		change.setData(item);
		change.setValue(value);
		return change;
	}
}
