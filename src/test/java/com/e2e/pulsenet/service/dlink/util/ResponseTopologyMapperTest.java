/*
 * These tests parse response frames with DLinkMsgFormatter and hand them to ResponseTopologyMapper
 * with a fixed remote and master, then check the values written to the devices and the alert
 * records written to a temporary data folder. DataFolder is pointed at that folder through the
 * stingray.data property before each test, with the remote stored and the alert rule enabled. One
 * test also checks that TopologyUtils finds the top of a cluster parent chain that loops.
 */
package com.e2e.pulsenet.service.dlink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatter;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails.RadioMasterIndex;
import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.e2e.stingray.core.data.model.cluster.ClusterType;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.DataFolder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How collected responses land on the devices: register values on the device that answered (or its master), and the
 * alarm register's bits as alerts of the platform's alert service (data folder), raised and cleared; the top of a
 * remote's cluster chain.
 */
public class ResponseTopologyMapperTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * New devices per test, so values written by one test's frames never reach the next.
	 */
	private final Device master = device("1293823");
	private final Device remote = device("1001003");

	@Before
	public void dataFolder() {
		// Set before the writes below, so both the test and the mapper use this test's folder.
		System.setProperty("stingray.data", folder.getRoot().getPath());
		DataFolder.write("devices", "1001003", remote);
		// Enabled by default; the disabled-rule test overwrites it.
		rule(true);
	}

	@After
	public void clear() {
		// Cleared so that code run later does not write into a folder that JUnit has deleted.
		System.clearProperty("stingray.data");
	}

	@Test
	public void registerValuesLandOnTheDeviceThatAnsweredOrItsMaster() throws Exception {
		map("R0603EB64C4"); // RSSI -60
		map("R0603EB6488"); // RSSI -120: no reading, the last one stays
		map("R0603EB6300"); // SNR 0: no reading
		map("R0503EB815001"); // alarm sense: the master's
		// The reading of -60 survives the later -120 frame, which gave no reading.
		assertEquals(-60.0, remote.getDataAsNumber(CoreDeviceData.RSSI).doubleValue(), 0);
		assertNull(remote.getData().get(CoreDeviceData.SNR));
		assertEquals("1003", remote.getDataAsString(CoreDeviceData.NAME));
		// The alarm-sense value goes to the master only; the remote gets none.
		assertEquals("HI", master.getDataAsString("alarmSense"));
		assertNull(remote.getData().get("alarmSense"));
	}

	@Test
	public void alarmBitsRaiseTheirAlertsOnceAndAZeroAlarmWordClearsThem() throws Exception {
		map("R0703EB5C00000001");
		map("R0703EB5C00000003");
		// The repeated frame raises nothing new, so two alerts exist after three frames.
		map("R0703EB5C00000003");
		// The device keeps its alerts as a list of prefixed messages, in the order they were
		// raised.
		assertEquals(Arrays.asList("dlink:RSSI reading below threshold", "dlink:Internal temperature fault"),
				remote.getData().get(CoreDeviceData.ALERTS));
		List<JsonNode> alerts = alerts();
		assertEquals(2, alerts.size());
		assertTrue(alerts.stream().allMatch(a -> a.path("objectId").asText().equals("1001003") && !a.path("cleared").asBoolean()
				&& a.path("severity").asText().equals("WARNING")));
		// Alert records are compared sorted, since the folder gives no order.
		assertEquals(Arrays.asList("Internal temperature fault", "RSSI reading below threshold"),
				alerts.stream().map(a -> a.path("message").asText()).sorted().collect(Collectors.toList()));

		map("R0703EB5C00000000");
		// A zero alarm word removes the device's alerts list.
		assertNull(remote.getData().get(CoreDeviceData.ALERTS));
		// The records are not deleted: the same two remain, now marked cleared.
		assertEquals(2, alerts().size());
		assertTrue(alerts().stream().allMatch(a -> a.path("cleared").asBoolean()));
	}

	@Test
	public void noAlertWhileTheAlertRuleIsDisabled() throws Exception {
		rule(false);
		map("R0703EB5C00000001");
		// With the rule disabled the device still lists the alert, but no record is written and
		// the alerts folder is never created.
		assertEquals(Arrays.asList("dlink:Internal temperature fault"), remote.getData().get(CoreDeviceData.ALERTS));
		assertTrue(alerts().isEmpty());
		assertFalse(folder.getRoot().toPath().resolve("alerts").toFile().exists());
	}

	/**
	 * The timeout fails the test if the walk up the parents of c1 and c2, which point at each
	 * other, never ends.
	 */
	@Test(timeout = 10000)
	public void theTopClusterOfAParentCycleIsFound() {
		DataFolder.write("clusters", "c1", cluster("c1", "c2"));
		DataFolder.write("clusters", "c2", cluster("c2", "c1"));
		assertEquals("c2", TopologyUtils.retrieveTopCluster(cluster("c1", "c2")).getId());
	}

	/**
	 * Every frame is mapped as an answer from the remote, behind the master, on a TRANSNET radio
	 * and the ACTIVE master index.
	 */
	private void map(String frame) throws Exception {
		ResponseTopologyMapper.mapResponse(DLinkMsgFormatter.parseResponse(frame), remote, master, DLinkRadioType.TRANSNET,
				RadioMasterIndex.ACTIVE);
	}

	private static List<JsonNode> alerts() {
		return DataFolder.readAll("alerts", JsonNode.class);
	}

	/**
	 * Written in the data folder under the rule's name, replacing any earlier version.
	 */
	private static void rule(boolean enabled) {
		DataFolder.write("rules", "Dlink - Alerts",
				DataFolder.mapper().createObjectNode().put("name", "Dlink - Alerts").put("enabled", enabled));
	}

	private static Cluster cluster(String id, String parent) {
		Cluster cluster = new Cluster(id);
		cluster.setType(ClusterType.COLD);
		cluster.setData(CoreDeviceData.PARENT, parent);
		return cluster;
	}

	private static Device device(String serial) {
		Device device = new Device(serial);
		device.setData(CoreDeviceData.SERIAL_NUMBER, serial);
		return device;
	}
}
