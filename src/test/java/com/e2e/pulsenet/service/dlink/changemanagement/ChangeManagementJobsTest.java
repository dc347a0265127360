package com.e2e.pulsenet.service.dlink.changemanagement;

import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.get;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.message;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.put;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.sendChangeRequest;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.sendConfigurationRequest;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.text;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.StandIns;

/**
 * The configuration change and the four kinds of change request, sent to the running service as the platform sends
 * them (the sample requests of stubs/data), against the device stand-ins of the sample TN network and the SD network.
 */
public class ChangeManagementJobsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static ChangeManagementRun run;
	private static int tn;

	@BeforeClass
	public static void start() throws Exception {
		int netconf = StandIns.freePort();
		tn = StandIns.start("stubs/data/network/sample-network.txt", "--netconf-port", "" + 0);
		int sd = StandIns.start("stubs/data/network/sd-network.txt", "--netconf-port", "" + netconf);
		run = new ChangeManagementRun(folder.getRoot().toPath());
		// Master serial 1293823 with unit 3823; each remote is "serial:unit", so for example
		// 1001003 is unit 1003.
		run.network(tn, "1293823", "3823", "TRANSNET", false, "1001001:1001", "1001002:1002", "1001003:1003");
		run.network(sd, "1293825", "3825", "SD", false);
		run.sample("changeRequests", "\"port\": 15831", "\"port\": " + netconf);
		run.sample("firmwareServers", "", "");
		// Started only after every data file is written.
		run.start();
	}

	@AfterClass
	public static void stop() {
		run.stop();
	}

	@Test
	public void configurationChangesAreWrittenThroughTheMaster() throws Exception {
		// Clears the register that the reboot must set, so the final "04" cannot be left over from
		// the other test, which also writes it.
		put(tn, 1003, 0x7B, "00");
		// one after the other: a change to a master that is busy with another change is refused
		for (String request : new String[] { "config-owner-name", "config-tx-power", "config-reboot" }) {
			// The log is kept for the whole run, so the wait is for one more END than were logged
			// before this send.
			long done = run.count(message("END trigger configuration change"));
			sendConfigurationRequest("stubs/data/requests/" + request + ".json");
			run.awaitLogged(message("END trigger configuration change"), done + 1);
		}
		assertEquals("NORTH RESERVOIR", text(tn, 3823, 0));
		// Register 0x34 is 52, which TX_POWER writes (see ConfigurationValueParserTest); hex 19 is
		// 25.
		assertEquals("19", get(tn, 1002, 0x34));
		// the reboot is the special function 4, then its command
		assertEquals("04", get(tn, 1003, 0x7C));
		assertEquals("04", get(tn, 1003, 0x7B));
	}

	@Test
	public void configurationChangeAndRestartRequestsRecordEachDevice() throws Exception {
		put(tn, 1003, 0x7B, "00");
		sendChangeRequest("config-change-remotes");
		// Waits for both device results before sending the restart; the restart targets the same
		// master, which would refuse it while the first change runs.
		JsonNode changed = run.results("config-change-remotes", 2);
		sendChangeRequest("restart-remote");
		assertEquals("UPDATED", changed.path("1001001").path("status").asText());
		assertEquals("UPDATED", changed.path("1001002").path("status").asText());
		assertEquals("UPDATED", run.results("restart-remote", 1).path("1001003").path("status").asText());
		for (int unit : new int[] { 1001, 1002 }) {
			// Hex 1B is TX power 27 on both changed remotes; text field 1 is the field that
			// OWNER_MESSAGE writes.
			assertEquals("1B", get(tn, unit, 0x34));
			assertEquals("CHANGED BY REQUEST", text(tn, unit, 1));
		}
		assertEquals("04", get(tn, 1003, 0x7B));
	}

	@Test
	public void passphraseChangeSendsBothPhrasesToTheNetwork() throws Exception {
		sendChangeRequest("passphrase-master");
		assertEquals("UPDATED", run.results("passphrase-master", 1).path("1293823").path("status").asText());
		// payload phrase (12) then DLink phrase (13), each to the remotes (FE00) and the master (FEFF), after a wake-up
		String payload = "7C0C" + hex("new-payload-phrase");
		String dlink = "7C0D" + hex("new-dlink-phrase");
		assertEquals(20, run.count(message("> P05FE00701999")));
		assertEquals(10, run.count(message("> P16FE00" + payload)));
		assertEquals(1, run.count(message("> P16FEFF" + payload)));
		assertEquals(10, run.count(message("> P14FE00" + dlink)));
		assertEquals(1, run.count(message("> P14FEFF" + dlink)));
		// Drops the register byte "7C" and leaves the function code 0D and the phrase; both the
		// master and a remote hold the DLink phrase, the last one sent.
		assertEquals(dlink.substring(2), get(tn, 3823, 0x7C));
		assertEquals(dlink.substring(2), get(tn, 1002, 0x7C));
	}

	@Test
	public void firmwarePushAsksTheMasterToReprogramFromTheFirmwareServer() throws Exception {
		sendChangeRequest("firmware-push");
		assertEquals("UPDATED", run.results("firmware-push", 1).path("1293825").path("status").asText());
		assertEquals(1, run.count(message("reprogram requested: file=/firmware/sd/sd-remote-6.4.2.bin server=127.0.0.1")));
	}

	/**
	 * Uppercase hex of the ASCII bytes, matching the frames in the log; for example "AB" becomes
	 * "4142".
	 */
	private static String hex(String text) {
		return BaseEncoding.base16().encode(text.getBytes(StandardCharsets.US_ASCII));
	}
}
