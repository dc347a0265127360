package com.e2e.pulsenet.service.dlink.changemanagement;

import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.failure;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.get;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.message;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.sendChangeRequest;
import static com.e2e.pulsenet.service.dlink.changemanagement.ChangeManagementRun.sendConfigurationRequest;
import static org.junit.Assert.assertEquals;

import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.StandIns;

/**
 * The rules the change jobs rest on, through the running service: the errors a request ends in, the serial check before
 * writing, the retries of a write, the stop time of a change request, one change at a time per master, the firmware
 * push's error codes. Networks: the sample TN network (its data also lists remote 1009, which the stand-in lacks), a
 * blacked-out master, a master whose stand-in reports another serial, an SD master that refuses reprogramming, and a
 * sleep-mode SD network whose data also lists remote 2009, which the stand-in lacks.
 */
public class ChangeManagementRulesTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static ChangeManagementRun run;
	private static int tn;
	private static int other;

	@BeforeClass
	public static void start() throws Exception {
		// Appends the refusal line to a copy in the temporary folder, leaving the shared sample
		// file unchanged for other test classes.
		Path refusing = folder.newFile("refusing-network.txt").toPath();
		Files.write(refusing, (new String(Files.readAllBytes(Paths.get("stubs/data/network/sd-network.txt")), StandardCharsets.UTF_8)
				+ "reprogram refuse\n").getBytes(StandardCharsets.UTF_8));
		int netconf = StandIns.freePort();
		tn = StandIns.start("stubs/data/network/sample-network.txt", "--netconf-port", "" + 0);
		other = StandIns.start("stubs/data/network/sleepy-network.txt", "--netconf-port", "" + 0);
		int sd = StandIns.start(refusing.toString(), "--netconf-port", "" + netconf);
		int sleepy = StandIns.start("stubs/data/network/sleepy-network.txt", "--netconf-port", "" + 0);
		run = new ChangeManagementRun(folder.newFolder("data").toPath());
		run.network(tn, "1293823", "3823", "TRANSNET", false, "1001001:1001", "1001002:1002", "1001009:1009");
		// Nothing listens on this free port; the network is marked blacked out, so any request to
		// it must end before a connection is attempted.
		run.network(StandIns.freePort(), "1393823", "3823", "TRANSNET", true);
		run.network(other, "7000001", "3824", "SD", false);
		run.network(sd, "1293825", "3825", "SD", false);
		// a sleep-mode network whose data lists remote 2009, which the stand-in lacks, so it never wakes
		run.network(sleepy, "1293824", "3824", "SD", false, "2001001:2001", "2009009:2009");
		// Overwrites the configuration that network() just wrote for 1293824, adding sleep mode
		// with 4 wake-up iterations 100 ms apart, so the absent unit 2009 fails within the test's
		// wait.
		run.write("deviceConfiguration", "1293824", "{\"activeCollectionTimeout\": 500, \"activeCollectionInterval\": 50, "
				+ "\"activeCollectionRetryCount\": 2, \"sleepMode\": true, \"sleepyCollectionWakeupIterations\": 4, "
				+ "\"sleepyCollectionWakeupInterval\": 100, \"collectionSchedule\": {\"performanceInterval\": 0, \"continuous\": false}}");
		run.sample("changeRequests", "\"port\": 15831", "\"port\": " + netconf);
		run.sample("firmwareServers", "", "");
		// Each row is name, device and TX power. The cast passes the array as the format
		// arguments, filling the three %s in order, and the name is also the file name. Distinct
		// values (hex 19, 1A, 0B, 0C) keep each request's frames apart in the log.
		for (String[] request : new String[][] { { "absent-1009", "1001009", "25" }, { "busy-1009", "1001009", "26" },
				{ "overlap-1001", "1001001", "11" }, { "overlap-1002", "1001002", "12" } }) {
			run.write("changeRequests", request[0], String.format("{\"name\": \"%s\", \"type\": \"CONFIGURATION_CHANGE\", "
					+ "\"stopTime\": \"2099-12-31T23:59:59\", \"deviceIds\": [\"%s\"], \"changeTemplate\": {\"configChanges\": "
					+ "[{\"data\": \"TX_POWER\", \"value\": \"%s\"}]}}", (Object[]) request));
		}
		// The two devices belong to different masters, so one request sees two unrelated failure
		// paths.
		run.write("changeRequests", "blacked-out-and-asleep", "{\"name\": \"blacked-out-and-asleep\", \"type\": "
				+ "\"CONFIGURATION_CHANGE\", \"stopTime\": \"2099-12-31T23:59:59\", \"deviceIds\": [\"1393823\", \"2009009\"], "
				+ "\"changeTemplate\": {\"configChanges\": [{\"data\": \"TX_POWER\", \"value\": \"25\"}]}}");
		// Per-device configuration requests stored under requests/; the tests send these by file
		// path.
		for (String device : new String[] { "1393823", "7000001" }) {
			run.write("requests", device, "{\"deviceId\": \"" + device + "\", \"configChange\": {\"data\": \"TX_POWER\", \"value\": \"25\"}}");
		}
		run.start();
	}

	@AfterClass
	public static void stop() {
		run.stop();
	}

	@Test
	public void unknownDeviceAndBlackedOutNetworkEndTheRequestInTheirErrors() throws Exception {
		// Both requests are sent before either is awaited; each wait counts its own exception
		// class and message, so the order in which they fail does not matter.
		sendConfigurationRequest("stubs/data/requests/config-unknown-device.json");
		sendConfigurationRequest(run.file("requests", "1393823").toString());
		run.awaitLogged(failure(ChangeManagementServiceException.class, ChangeManagementError.DEVICE_NOT_FOUND.buildMessage()), 1);
		run.awaitLogged(failure(ChangeManagementServiceException.class, ChangeManagementError.DEVICE_IN_MAINTENANCE.buildMessage()), 1);
	}

	@Test
	public void aMasterReportingAnotherSerialIsNotWritten() throws Exception {
		sendConfigurationRequest(run.file("requests", "7000001").toString());
		run.awaitLogged(message("END trigger configuration change for 7000001"), 1);
		assertEquals(1, run.count(message("due to unexpected serial number reported by master (1293824)")));
		// 1E (30) is still there, so the value 25 (hex 19) was never written.
		assertEquals("1E", get(other, 3824, 0x34));
	}

	@Test
	public void anUnansweredWriteIsRetriedThenFailsWithValueNotChanged() throws Exception {
		sendChangeRequest("absent-1009");
		assertResult(run.results("absent-1009", 1), "1001009", "FAILED", ChangeManagementError.VALUE_NOT_CHANGED);
		// the configured two retries: three writes
		assertEquals(3, run.count(message("> P0403F13419")));
	}

	@Test
	public void aBlackedOutNetworkAndAUnitThatDoesNotWakeFailOnlyTheirDevices() throws Exception {
		sendChangeRequest("blacked-out-and-asleep");
		JsonNode results = run.results("blacked-out-and-asleep", 2);
		// Each device fails with the error of its own network, and neither failure replaces the
		// other's result.
		assertResult(results, "1393823", "FAILED", ChangeManagementError.DEVICE_IN_MAINTENANCE);
		assertResult(results, "2009009", "FAILED", ChangeManagementError.VALUE_NOT_CHANGED);
	}

	@Test
	public void aRequestPastItsStopTimeDoesNotRun() throws Exception {
		// The stored sample request has a stop time in the past; neither device runs, no error is
		// recorded, and the register keeps 1E.
		sendChangeRequest("config-change-expired");
		JsonNode results = run.results("config-change-expired", 2);
		assertResult(results, "1001001", "DID_NOT_RUN", null);
		assertResult(results, "1001002", "DID_NOT_RUN", null);
		assertEquals("1E", get(tn, 1001, 0x34));
	}

	@Test
	public void aChangeRefusedWhileAnotherRunsOnTheMasterFailsAndLeavesItBusy() throws Exception {
		// Counted first, so the wait below ends only when this request has begun, not on an
		// earlier BEGIN.
		long begun = run.count(message("BEGIN CONFIGURATION_CHANGE"));
		sendChangeRequest("busy-1009"); // three unanswered writes keep the master busy for seconds
		run.awaitLogged(message("BEGIN CONFIGURATION_CHANGE"), begun + 1);
		for (String[] request : new String[][] { { "overlap-1001", "1001001" }, { "overlap-1002", "1001002" } }) {
			sendChangeRequest(request[0]);
			// Sent while busy-1009 still holds master 1293823, so each overlap request fails at
			// once with RUN_ERROR.
			assertResult(run.results(request[0], 1), request[1], "FAILED", ChangeManagementError.RUN_ERROR);
		}
		// The refused requests do not end the running one; it still finishes with its own retry
		// failure.
		assertResult(run.results("busy-1009", 1), "1001009", "FAILED", ChangeManagementError.VALUE_NOT_CHANGED);
		// Still 1E: overlap-1002's value 12 (0C) never reached unit 1002.
		assertEquals("1E", get(tn, 1002, 0x34));
	}

	@Test
	public void firmwarePushFailsForAnUnknownServerAndForARefusingDevice() throws Exception {
		sendChangeRequest("firmware-push-unknown-server");
		assertResult(run.results("firmware-push-unknown-server", 1), "1293825", "FAILED", ChangeManagementError.FIRMWARE_SERVER_ERROR);
		sendChangeRequest("firmware-push");
		assertResult(run.results("firmware-push", 1), "1293825", "FAILED", ChangeManagementError.REPROGRAM_ERROR);
		assertEquals(1, run.count(message("reprogram requested: file=/firmware/sd/sd-remote-6.4.2.bin server=127.0.0.1 (refused)")));
	}

	/**
	 * Prints all results on a mismatch. A missing error node reads as empty text, which is what a
	 * null error expects.
	 */
	private static void assertResult(JsonNode results, String device, String status, ChangeManagementError error) {
		assertEquals(results.toString(), status, results.path(device).path("status").asText());
		assertEquals(results.toString(), error == null ? "" : error.name(), results.path(device).path("error").path("error").asText());
	}
}
