package com.e2e.pulsenet.service.dlink.service;

import static com.e2e.pulsenet.service.dlink.service.CollectionRun.awaitRecord;
import static com.e2e.pulsenet.service.dlink.service.CollectionRun.record;
import static com.e2e.pulsenet.service.dlink.service.CollectionRun.send;
import static com.e2e.pulsenet.service.dlink.service.CollectionRun.units;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e2e.pulsenet.common.model.dlink.DlinkConfigCollectionRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkPerfCollectionRequest;
import com.e2e.stingray.core.data.model.db.DbOperation;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import javax.enterprise.inject.spi.CDI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import stubs.StandIns;

/**
 * Collections through the running service against device stand-ins: master 1293823 (remotes 1001-1003) collected on
 * demand only (extended register set), master 1293824 collected by its configuration schedule every second (limited
 * register set).
 */
public class CollectionServiceTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static CollectionRun run;
	private static int onDemand;
	private static int scheduled;

	@BeforeClass
	public static void start() throws Exception {
		run = new CollectionRun(folder.getRoot().toPath());
		// Remotes share their master's port, which is why the remote device records below get
		// onDemand as their port.
		onDemand = run.standIn("3823 1293823", "remote 1001 1001001", "remote 1002 1001002", "remote 1003 1001003",
				"1002 100 C4");
		scheduled = run.standIn("3824 1293824");
		run.device("1293823", "3823", onDemand, null, null, null);
		for (int unit = 1001; unit <= 1003; unit++) {
			// "100" + unit builds serials 1001001 to 1001003, each naming 1293823 as its master.
			run.device("100" + unit, "" + unit, onDemand, "1293823", null, null);
		}
		run.configuration("1293823", "\"collectionSchedule\": {\"performanceInterval\": 0}");
		run.device("1293824", "3824", scheduled, null, null, null);
		// The cron "* * * * * ?" fires every second, so this master's LIMITED configuration
		// collection begins about once a second without any request.
		run.configuration("1293824", "\"collectionSize\": \"LIMITED\", \"configScheduleEnabled\": true, \"collectionSchedule\": "
				+ "{\"configSchedule\": {\"name\": \"each second\", \"triggers\": [{\"cronExpr\": \"* * * * * ?\"}]}, \"performanceInterval\": 0}");
		// the device handler's messages
		((Logger) LoggerFactory.getLogger(DlinkServiceImpl.class)).setLevel(Level.DEBUG);
		run.start();
	}

	@AfterClass
	public static void stop() {
		run.stop();
	}

	@Test
	public void onDemandPerformanceCollectionUpdatesTheMasterAndTheRequestedRemotes() throws Exception {
		// Names master 3823 and remote 1002 only, so remote 1001 must stay unpolled.
		send(new DlinkPerfCollectionRequest(Collections.singletonList(units(onDemand, "3823", "1002"))));
		// the stand-in's RSSI of 1002 (0xC4) and of the others (0xB8)
		assertEquals(-60.0, awaitRecord("devices", "1001002", r -> r.path("data").has("rssi")).path("data").path("rssi").asDouble(), 0);
		// Read as signed octets, 0xC4 is 196 - 256 = -60 and 0xB8 is 184 - 256 = -72.
		assertEquals(-72.0, awaitRecord("devices", "1293823", r -> r.path("data").has("rssi")).path("data").path("rssi").asDouble(), 0);
		assertFalse(record("devices", "1001001").path("data").has("lastPollTime"));
		assertTrue(run.indexOf("END ON_DEMAND_PERFORMANCE_COLLECTION, timeTaken=", 0) >= 0);
	}

	@Test
	public void requestForUnitsNoValidatedMasterHoldsCollectsNothing() throws Exception {
		// Nothing listens on this port, and no device record names master 4242.
		int port = StandIns.freePort();
		int from = run.logSize();
		send(new DlinkPerfCollectionRequest(Collections.singletonList(units(port, "4242", "4001"))));
		run.awaitLogged("127.0.0.1:" + port + " master=4242 units=[4001]: no validated master holds these units, nothing is collected",
				from, 10000);
		// Gives a collection that might begin late time to log before the absence is checked.
		Thread.sleep(1500);
		assertEquals(-1, run.indexOf("BEGIN ON_DEMAND_PERFORMANCE_COLLECTION for 127.0.0.1/" + port, from));
	}

	@Test
	public void limitedConfigurationCollectionLeavesOutTheExtendedRegisters() throws Exception {
		// Requests a collection of the on-demand master, while the scheduled master keeps being
		// collected by its every-second schedule.
		send(new DlinkConfigCollectionRequest(Collections.singletonList(units(onDemand, "3823"))));
		JsonNode extended = awaitRecord("devices", "1293823", r -> r.path("data").has("lastExtendedPollTime")).path("data");
		JsonNode limited = awaitRecord("devices", "1293824", r -> r.path("data").has("lastConfigPollTime")).path("data");
		// both read 1256 (network address); only the extended set reads 512 (RTU simulator) and 307 (seamless setting)
		assertEquals(1234, extended.path("networkAddress").asInt());
		assertEquals(1234, limited.path("networkAddress").asInt());
		assertEquals(255, extended.path("rtuSimId").asInt());
		assertTrue(extended.has("seamlessSetting"));
		assertFalse(limited.has("rtuSimId"));
		assertFalse(limited.has("seamlessSetting"));
	}

	@Test
	public void suspendedCollectionsBeginNothingUntilResumed() throws Exception {
		CollectionManager collectionManager = CDI.current().select(CollectionManager.class).get();
		String begin = "BEGIN CONFIG_COLLECTION (ACTIVE,LIMITED) for 127.0.0.1/" + scheduled;
		collectionManager.suspendCollections();
		try {
			int from = run.logSize();
			// Long enough for the every-second schedule to fire at least twice had it not been
			// suspended.
			Thread.sleep(2500);
			assertEquals(-1, run.indexOf(begin, from));
		} finally {
			// Resumed in finally so that a failed check does not leave later tests with
			// collections suspended.
			collectionManager.resumeCollections();
		}
		// Only log messages after resuming count.
		run.awaitLogged(begin, run.logSize(), 10000);
	}

	@Test
	public void blackedOutNetworkSkipsItsScheduledCollectionsUntilTheBlackoutEnds() throws Exception {
		CollectionManager collectionManager = CDI.current().select(CollectionManager.class).get();
		String begin = "BEGIN CONFIG_COLLECTION (ACTIVE,LIMITED) for 127.0.0.1/" + scheduled;
		// a revalidation first (the device configuration event): the registry then holds the devices read again
		int from = run.logSize();
		// A device configuration update event, sent as the database would send it.
		CollectionRun.event("deviceConfiguration", "1293824", DbOperation.UPDATE);
		run.awaitLogged("run dlink device handler", from, 25000);
		// a device event without revalidation, as the device handler runs it
		run.edit("devices", "1293824", device -> device.put("blackedOut", true));
		// The same suspend, propertiesChanged and resume sequence follows each edit, after which
		// the test expects the scheduled collections to reflect the edited record.
		collectionManager.suspendCollections();
		collectionManager.propertiesChanged();
		collectionManager.resumeCollections();
		// The skip message is awaited from before the event, and its index becomes the start for
		// the next checks.
		int skipped = run.awaitLogged("SKIP CONFIG_COLLECTION for 127.0.0.1/" + scheduled + ": the network is blacked out", from, 10000);
		Thread.sleep(2500);
		// No BEGIN may follow the skip within 2.5 s, although the schedule fires every second.
		assertEquals(-1, run.indexOf(begin, skipped));
		run.edit("devices", "1293824", device -> device.put("blackedOut", false));
		collectionManager.suspendCollections();
		collectionManager.propertiesChanged();
		collectionManager.resumeCollections();
		// Once the flag is cleared and the same sequence has run, the scheduled collection must
		// begin again after the skip.
		run.awaitLogged(begin, skipped, 10000);
	}
}
