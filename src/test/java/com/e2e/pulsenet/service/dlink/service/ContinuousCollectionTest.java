package com.e2e.pulsenet.service.dlink.service;

import static com.e2e.pulsenet.service.dlink.service.CollectionRun.awaitRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import javax.enterprise.inject.spi.CDI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The continuous (passive) collection of a master whose schedule says so, against a device stand-in: through the service
 * it is refused by the licence check (the licence stand-in licenses nothing); behind the check, once the continuous
 * collection manager has the connection, the remotes' trending replies reach their device records.
 */
public class ContinuousCollectionTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static CollectionRun run;
	private static int port;
	/**
	 * Captured in start, right after the refusal is logged and before the second test opens the
	 * connection itself; read later, it would depend on test order.
	 */
	private static boolean connectedByTheService;

	@BeforeClass
	public static void start() throws Exception {
		run = new CollectionRun(folder.getRoot().toPath());
		// One port serves the master and both remotes, so every device record below is given that
		// same port.
		port = run.standIn("3823 1293823", "remote 1001 1001001", "remote 1002 1001002", "1002 98 2A");
		run.device("1293823", "3823", port, null, null, null);
		run.device("1001001", "1001", port, "1293823", null, null);
		run.device("1001002", "1002", port, "1293823", null, null);
		run.configuration("1293823", "\"collectionPollType\": \"PASSIVE\", \"passiveCollectionPollTimeout\": 1000, "
				+ "\"passiveCollectionResponseInterval\": 1000, \"passiveCollectionRepeatInterval\": 0, "
				+ "\"collectionSchedule\": {\"performanceInterval\": 1, \"continuous\": true}");
		run.start();
		// Blocks until the refusal line appears, so the connection check on the next line sees the
		// service's settled decision rather than a start still in progress.
		run.awaitLogged("Continuous collection of 127.0.0.1/" + port + " (masters [1293823]) not started", 0, 10000);
		connectedByTheService = DlinkServiceLocator.getConnectionManager().isPersistentConnectionOpen(ConnectionId.getConnectionId("127.0.0.1", port));
	}

	@AfterClass
	public static void stop() {
		run.stop();
	}

	@Test
	public void continuousCollectionIsRefusedByTheLicenceCheck() throws Exception {
		assertTrue(run.indexOf("Continuous collection of 127.0.0.1/" + port + " (masters [1293823]) not started: not licensed", 0) >= 0);
		assertFalse(connectedByTheService);
		// nor collected actively instead
		assertEquals(-1, run.indexOf("BEGIN PERFORMANCE_COLLECTION for 127.0.0.1/" + port, 0));
	}

	@Test
	public void behindTheLicenceCheckTheTrendingRepliesReachTheRemotesRecords() throws Exception {
		ConnectionStateDetails details = DlinkServiceLocator.getDlinkDeviceService()
				.getConnectionStateDetails(ConnectionId.getConnectionId("127.0.0.1", port));
		// Goes around the licence check by giving the service's own connection state directly to
		// the manager, which then opens the persistent connection asserted next.
		CDI.current().select(ContinuousCollectionManager.class).get().addOrUpdateConnection(details);
		assertTrue(DlinkServiceLocator.getConnectionManager().isPersistentConnectionOpen(ConnectionId.getConnectionId("127.0.0.1", port)));
		// the stand-in's temperature of 1002 (0x2A) and of 1001 (0x23), one trending reply each
		JsonNode remote = awaitRecord("devices", "1001002", r -> r.path("data").has("temperature"), 90000);
		assertEquals(42.0, remote.path("data").path("temperature").asDouble(), 0);
		assertEquals(35.0, awaitRecord("devices", "1001001", r -> r.path("data").has("temperature"), 5000).path("data")
				.path("temperature").asDouble(), 0);
	}
}
