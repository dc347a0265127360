package com.e2e.pulsenet.service.dlink.service;

import static com.e2e.pulsenet.service.dlink.service.CollectionRun.await;
import static com.e2e.pulsenet.service.dlink.service.CollectionRun.record;
import static com.e2e.pulsenet.service.dlink.service.CollectionRun.send;
import static com.e2e.pulsenet.service.dlink.service.CollectionRun.units;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e2e.pulsenet.common.model.dlink.DlinkPerfCollectionRequest;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.StandIns;

/**
 * Failover reports of redundant clusters through the running service and device stand-ins: a cold cluster whose active
 * master stops (its stand-in is a process of its own); two cold clusters of two masters behind one port, where the
 * standby answers in place of the active master, one older than five minutes and one just created; a cold cluster whose
 * standby gets a persistent connection; a hot cluster of two continuous masters, whose members'
 * availability is reported behind the licence check.
 */
public class ClusterFailoverTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static CollectionRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new CollectionRun(folder.getRoot().toPath());
		// The "new" cluster and the hot cluster get the current time as discovery time and the
		// others a fixed time years back, which is what separates the "old" and "new" reports.
		String now = LocalDateTime.now().toString();
		coldCluster("stopped", "2020-01-01T00:00:00", 0, "1293823", "1293824");
		coldCluster("old", "2020-01-01T00:00:00", StandIns.freePort(), "2293823", "2293824");
		coldCluster("new", now, StandIns.freePort(), "3293823", "3293824");
		coldCluster("persistent", "2020-01-01T00:00:00", 0, "5293823", "5293824");
		run.write("clusters", "hot", "{\"id\": \"hot\", \"type\": \"HOT\", \"data\": {\"name\": \"hot\"}}");
		for (String serial : new String[] { "4000001", "4000002" }) {
			// substring(3) keeps the serial's last four digits as the unit id, so 4000001 becomes
			// unit 0001.
			run.device(serial, serial.substring(3), StandIns.freePort(), null, "hot", now);
			run.configuration(serial, "\"collectionPollType\": \"PASSIVE\", \"collectionSchedule\": {\"performanceInterval\": 0, \"continuous\": true}");
		}
		// Every record must already be in the data folder, because the service is started once for
		// all tests.
		run.start();
	}

	/** Its masters behind one terminal-server port, or (port 0) each on its own. */
	private static void coldCluster(String id, String discoveryTime, int port, String... serials) throws Exception {
		run.write("clusters", id, "{\"id\": \"" + id + "\", \"type\": \"COLD\", \"data\": {\"name\": \"" + id + "\"}}");
		for (String serial : serials) {
			run.device(serial, serial.substring(3), port != 0 ? port : StandIns.freePort(), null, id, discoveryTime);
			run.configuration(serial, "\"collectionSchedule\": {\"performanceInterval\": 0}");
		}
	}

	@AfterClass
	public static void stop() {
		run.stop();
	}

	@Test
	public void coldClusterWhoseActiveMasterStopsReportsTheFailoverToItsStandby() throws Exception {
		ConnectionStateDetails cluster = cluster("stopped");
		Device active = cluster.getCurrentMaster();
		Device standby = cluster.getNextMaster();
		Process activeStandIn = run.standInProcess(port(active), unitAndSerial(active));
		try {
			run.standIn(port(standby), unitAndSerial(standby));
			collect(active);
			// The first collection, against the live active master, confirms that the cluster
			// names it active before anything stops.
			await(() -> active.getId().equals(record("clusters", "stopped").path("data").path("activeDevice").asText()), 30000);
		} finally {
			activeStandIn.destroy();
			// Waiting for the exit means the port no longer answers when the next collection is
			// sent.
			activeStandIn.waitFor();
		}
		// Only log messages from this point on count, so an earlier failover message cannot
		// satisfy the check.
		int from = run.logSize();
		// The same request as before, now addressed to a master that no longer answers.
		collect(active);
		// the observation is submitted after the cluster record
		await(() -> standby.getId().equals(record("clusters", "stopped").path("data").path("activeDevice").asText())
				&& failoverEvents("stopped").contains(1), 30000);
		assertTrue(record("clusters", "stopped").path("data").has("lastFailoverTime"));
		assertTrue(failoverEvents("stopped").contains(1));
		assertTrue(run.indexOf("Cluster failover occurred for cluster stopped", from) >= 0);
	}

	@Test
	public void standbyAnsweringReportsAFailoverInAClusterOlderThanFiveMinutes() throws Exception {
		assertEquals(Arrays.asList(1), failoversWhenTheStandbyAnswers("old"));
		assertTrue(record("clusters", "old").path("data").has("lastFailoverTime"));
	}

	@Test
	public void standbyAnsweringReportsAnUpdateOnlyInAClusterJustCreated() throws Exception {
		assertEquals(Arrays.asList(0), failoversWhenTheStandbyAnswers("new"));
		assertFalse(record("clusters", "new").path("data").has("lastFailoverTime"));
	}

	@Test
	public void hotClusterReportsItsUnavailableMembersWhenTheirNumberChanges() throws Exception {
		HRCConnectionStateDetails hot = (HRCConnectionStateDetails) DlinkServiceLocator.getDlinkDeviceService()
				.findConnectionDetailsWithClusterId("hot");
		// behind the licence check, as the continuous collection's end of poll reports them
		List<ConnectionStateDetails> members = new ArrayList<>();
		hot.getChildConnectionStateDetails().forEach(member -> members.add((ConnectionStateDetails) member));
		// Both available first, so the first report carries failover count 0 and availability 100.
		members.get(0).setMasterAvailable();
		members.get(1).setMasterAvailable();
		members.get(0).submitHRCFailoverEventIfRequired();
		// One member down: count 1, availability still 100.
		members.get(1).setMasterUnavailable();
		members.get(0).submitHRCFailoverEventIfRequired();
		// Both down: count 2, availability 0; the repeated submit after it adds no observation, so
		// four submits leave three records.
		members.get(0).setMasterUnavailable();
		members.get(0).submitHRCFailoverEventIfRequired();
		members.get(0).submitHRCFailoverEventIfRequired();
		assertEquals(Arrays.asList(0, 1, 2), failoverEvents("hot"));
		assertEquals(Arrays.asList(100, 100, 0), observations("hot", "availability"));
		assertTrue(record("clusters", "hot").path("data").has("lastFailoverTime"));
	}

	@Test
	public void persistentConnectionOfTheStandbyIsFoundUnderTheClusterConnection() throws Exception {
		ConnectionStateDetails cluster = cluster("persistent");
		Device standby = cluster.getNextMaster();
		ConnectionId standbyId = ConnectionId.getConnectionId(standby);
		ConnectionManager connectionManager = DlinkServiceLocator.getConnectionManager();
		run.standIn(port(standby), unitAndSerial(standby));
		// the cluster's connection object, keyed under its active master's id
		connectionManager.getOrCreateConnectionForCluster(ConnectionId.getConnectionId(cluster.getCurrentMaster()));
		connectionManager.establishPersistentConnection(standbyId);
		try {
			assertTrue(connectionManager.isPersistentConnectionOpen(standbyId));
		} finally {
			// Removed in finally so the open connection does not outlive the test in the shared
			// service.
			connectionManager.removePersistentConnection(standbyId);
		}
	}

	/** The standby answers behind the masters' port: the cluster's reports, once they name it active. */
	private static List<Integer> failoversWhenTheStandbyAnswers(String clusterId) throws Exception {
		ConnectionStateDetails cluster = cluster(clusterId);
		Device standby = cluster.getNextMaster();
		run.standIn(port(standby), unitAndSerial(standby));
		// The request names the port but no master unit.
		send(new DlinkPerfCollectionRequest(Collections.singletonList(units(port(standby), null))));
		await(() -> standby.getId().equals(record("clusters", clusterId).path("data").path("activeDevice").asText())
				&& !failoverEvents(clusterId).isEmpty(), 30000);
		return failoverEvents(clusterId);
	}

	private static ConnectionStateDetails cluster(String clusterId) {
		// The hot test casts the same lookup to HRCConnectionStateDetails, so the declared result
		// is wider than either type.
		return (ConnectionStateDetails) DlinkServiceLocator.getDlinkDeviceService().findConnectionDetailsWithClusterId(clusterId);
	}

	private static void collect(Device master) throws Exception {
		send(new DlinkPerfCollectionRequest(Collections.singletonList(units(port(master), master.getDataAsString(CoreDeviceData.UNIT_ID)))));
	}

	private static int port(Device master) {
		return master.getDataAsInteger(CoreDeviceData.PORT);
	}

	private static String unitAndSerial(Device master) {
		return master.getDataAsString(CoreDeviceData.UNIT_ID) + " " + master.getId();
	}

	private static List<Integer> failoverEvents(String clusterId) {
		return observations(clusterId, "failoverEvent");
	}

	private static List<Integer> observations(String clusterId, String field) {
		// With no observations record, record returns a missing node, which iterates as empty, so
		// the list is empty rather than a failure; each element's data field is read as an int.
		return StreamSupport.stream(record("observations", clusterId).spliterator(), false)
				.map(o -> o.path("data").path(field).asInt()).collect(Collectors.toList());
	}
}
