/*
 * These tests run the fault-tolerance and fail-fast strategies over device lists with the real
 * MonitoredNetworkBuilder, obtained from a Weld SE container started once for the class. The
 * container reads device configurations from a temporary data folder in which only masters 1 and 3
 * have one. Each device carries a role, its master's serial as access point, an address and a
 * port, and the tests check which master networks and orphan remotes come out.
 */
package com.e2e.pulsenet.service.dlink.validation.strategies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.validation.MonitoredNetworkBuilder;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How the network is validated into the registry: the fault-tolerance strategy (first start) drops each invalid master
 * network and keeps the rest; the fail-fast strategy (revalidation) refuses the whole network on any violation. The
 * builder is the service's own, with its device configurations read from a data folder.
 */
public class ValidationStrategyTest {
	/**
	 * A class rule, because the container that reads this folder is shared by all tests and lives
	 * until stopContainer.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static WeldContainer container;
	private static MonitoredNetworkBuilder builder;
	private final Device master = device("1", "AccessPoint", null, 16001);
	/**
	 * Behind master 1 on the same port.
	 */
	private final Device remote = device("11", "Remote", "1", 16001);
	// no device configuration, hence no collection schedule
	private final Device unconfiguredMaster = device("2", "AccessPoint", null, 16002);
	/**
	 * Has a configuration; valid only when its remote on another port is left out.
	 */
	private final Device master3 = device("3", "AccessPoint", null, 16003);
	// not behind its master's port
	private final Device remoteElsewhere = device("31", "Remote", "3", 16009);
	// its master is not authorised
	private final Device orphan = device("91", "Remote", "9", 16009);

	@BeforeClass
	public static void startContainer() throws Exception {
		// Copies one sample configuration for masters 1 and 3 only, so master 2 stays
		// unconfigured.
		for (String id : Arrays.asList("1", "3")) {
			FileUtils.copyFile(new File("stubs/data/deviceConfiguration/1293823.json"),
					new File(folder.getRoot(), "deviceConfiguration/" + id + ".json"));
		}
		// Set before Weld starts, so the services it creates find this folder.
		System.setProperty("stingray.data", folder.getRoot().getPath());
		container = new Weld().initialize();
		builder = container.select(MonitoredNetworkBuilder.class).get();
	}

	@AfterClass
	public static void stopContainer() {
		// Shut down before the property is cleared.
		container.shutdown();
		System.clearProperty("stingray.data");
	}

	@Test
	public void faultToleranceKeepsTheValidMasterNetworksAndDropsTheOthers() {
		// From six devices only master 1 survives: master 2 has no configuration and master 3 has
		// a remote on another port.
		MonitoredNetwork network = new FaultToleranceStrategy().execute(builder,
				Arrays.asList(master, remote, unconfiguredMaster, master3, remoteElsewhere, orphan));
		assertEquals(ImmutableSet.of("1"), serials(network));
		MasterNetwork kept = network.getMasterNetworks().iterator().next();
		// The kept network has exactly the one valid remote.
		assertEquals(Arrays.asList(remote), new ArrayList<>(kept.getRemotes()));
		// The remote whose master 9 is not among the masters is reported as an orphan, not
		// dropped.
		assertEquals(ImmutableSet.of(orphan), ImmutableSet.copyOf(network.getOrphanRemotes()));
	}

	@Test
	public void failFastRefusesTheWholeNetworkOnAnyViolation() {
		// Without the remote on another port, master 3 is valid and both masters are kept.
		assertEquals(ImmutableSet.of("1", "3"), serials(new FailFastStrategy().execute(builder, Arrays.asList(master, remote, master3))));
		// One unconfigured master makes fail-fast return null, losing the valid master 1 as well.
		assertNull(new FailFastStrategy().execute(builder, Arrays.asList(master, remote, unconfiguredMaster)));
	}

	private static Set<String> serials(MonitoredNetwork network) {
		return network.getMasterNetworks().stream().map(MasterNetwork::getSerialNumber).collect(Collectors.toSet());
	}

	private static Device device(String serial, String role, String accessPoint, int port) {
		Device device = new Device(serial);
		device.setData(CoreDeviceData.SERIAL_NUMBER, serial);
		device.setData(CoreDeviceData.ROLE, role);
		device.setData(CoreDeviceData.ACCESS_POINT, accessPoint);
		device.setData(CoreDeviceData.IP_ADDRESS, "127.0.0.1");
		device.setData(CoreDeviceData.PORT, port);
		device.setData(CoreDeviceData.UNIT_ID, serial);
		device.setData(CoreDeviceData.MODEL, "TRANSNET");
		return device;
	}
}
