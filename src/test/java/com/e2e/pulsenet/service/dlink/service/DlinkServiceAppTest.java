/*
 * Starts DlinkServiceApp once for the class on a temporary copy of the sample configuration,
 * devices and deviceConfiguration folders, with system properties pointing it there and at an
 * in-VM broker. DlinkServiceImpl's log messages are captured in a list. start also snapshots the
 * authorised-device registry, so later checks compare against the state right after start even
 * though the device-event test changes it. Tests change the service by editing records through
 * DataFolder and publishing DbEvent messages on the db topic, then poll with await until an effect
 * shows. The teardown stops the app, checks the stored status and the final log line, and restores
 * logging and properties.
 */
package com.e2e.pulsenet.service.dlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.core.data.model.db.DbEvent;
import com.e2e.stingray.core.data.model.db.DbOperation;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.DataFolder;
import com.e2e.stingray.core.service.Stingray;
import com.e2e.stingray.core.service.icmp.ICMPParameters;
import com.e2e.stingray.core.service.icmp.ICMPResponseQueueInterface;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.enterprise.inject.spi.CDI;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * The service as its program runs it (DlinkServiceApp on the platform stand-in), started once for the class on a copy of
 * the sample data folder and an in-VM broker, and stopped after the last test; DB events travel through the db route.
 * The service keeps process-wide singletons, so it starts once per JVM (the build runs each test class in its own).
 */
public class DlinkServiceAppTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A copy-on-write list, because the appender adds from service threads while tests stream over
	 * it.
	 */
	private static final List<String> serviceLog = new CopyOnWriteArrayList<>();
	private static final AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
		@Override
		protected void append(ILoggingEvent event) {
			serviceLog.add(event.getFormattedMessage());
		}
	};
	/**
	 * Only messages of this logger reach serviceLog, so the log counts in the device-event test
	 * cover DlinkServiceImpl alone.
	 */
	private static final Logger serviceLogger = (Logger) LoggerFactory.getLogger(DlinkServiceImpl.class);
	private static DlinkServiceApp app;
	private static Path data;
	private static Set<String> registryAtStart;

	@BeforeClass
	public static void start() throws Exception {
		data = folder.getRoot().toPath();
		// Only these three folders of stubs/data are copied, so a file under stubs/data/events
		// stays out of the data folder until a test copies it in.
		for (String dir : Arrays.asList("configuration", "devices", "deviceConfiguration")) {
			FileUtils.copyDirectory(new File("stubs/data", dir), data.resolve(dir).toFile());
		}
		// Both properties are set before the app is created and cleared only after it stops in the
		// teardown.
		System.setProperty("stingray.data", data.toString());
		System.setProperty("stingray.broker", "vm://dlinkServiceAppTest");
		// Started and attached before the app starts, so the messages logged during start are
		// captured too.
		appender.start();
		serviceLogger.addAppender(appender);
		app = new DlinkServiceApp();
		app.start();
		// Taken here, before any test, because the device-event test adds 1001004 and removes
		// 1001003 and the test order is not fixed.
		registryAtStart = registry();
	}

	@AfterClass
	public static void stopRecordsNotRunning() {
		// The finally block detaches the appender and clears the properties even when stop or one
		// of its assertions fails.
		try {
			app.stop();
			assertEquals("NOT_RUNNING", status());
			assertTrue(serviceLog.contains("Dlink Service stopped"));
		} finally {
			serviceLogger.detachAppender(appender);
			System.clearProperty("stingray.data");
			System.clearProperty("stingray.broker");
		}
	}

	@Test
	public void startValidatesTheSampleNetworkAndRecordsRunning() throws Exception {
		// every sample device: the TN master 1293823 with its remotes 1001001-1001003, and the others
		Set<String> sampleDevices = Arrays.stream(new File("stubs/data/devices").list()).map(f -> f.replace(".json", ""))
				.collect(Collectors.toSet());
		assertTrue(sampleDevices.containsAll(Arrays.asList("1293823", "1001001", "1001002", "1001003")));
		// The registry right after start must equal the sample files' names exactly: every sample
		// device authorised, nothing else added.
		assertEquals(sampleDevices, registryAtStart);
		assertEquals("RUNNING", status());
	}

	@Test
	public void configurationEventsReapplyLogLevelsConnectionSettingsAndPools() throws Exception {
		edit("configuration", "LogConfiguration", c -> c.with("loggers").put("dlink.test", "TRACE"));
		edit("configuration", "IcmpConfiguration", c -> c.put("numThreads", 2));
		edit("configuration", "DlinkServiceConfiguration", c -> c.put("numThreads", 12).put("activeCollectionTimeout", 4321));
		send("configuration", "log", DbOperation.UPDATE, null);
		send("configuration", "icmp", DbOperation.UPDATE, null);
		send("configuration", "dlinkService", DbOperation.UPDATE, null);
		// the events are handled in order: the last one's effect shows that all were handled
		await(() -> DlinkServiceLocator.getConnectionManager().getDirectedTimeoutMillis() == 4321);
		assertEquals(Level.TRACE, ((Logger) LoggerFactory.getLogger("dlink.test")).getLevel());
		// the pool grew from 4 to 12 threads
		ThreadPoolExecutor pool = (ThreadPoolExecutor) CDI.current().select(DlinkExecutor.class).get().getExecutorService();
		assertEquals(12, pool.getCorePoolSize());
		assertEquals(12, pool.getMaximumPoolSize());
		// three pings run on the new ICMP pool of two threads (it had four)
		ICMPResponseQueueInterface results = CDI.current().select(IcmpExecutor.class).get()
				.pingHosts(Arrays.asList("127.0.0.1", "127.0.0.1", "127.0.0.1"), new ICMPParameters(200, 0, 200, 0, 0, 1, 500));
		// Draining every result makes the pings finish, so the ICMP pool's threads exist before
		// they are counted.
		while (results.mightHaveNext()) {
			results.next();
		}
		// Counts live threads by the pool's name prefix; exactly 2 means none of the old
		// four-thread pool's threads are still alive.
		assertEquals(2, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("icmp-executor-")).count());
	}

	@Test
	public void deviceEventsOfOneWindowRevalidateTheNetworkOnceAfterTheThrottle() throws Exception {
		// The files change first and the events follow: 1001004's file is copied in before its
		// insert event, and 1001003's file is deleted before its delete event.
		Files.copy(new File("stubs/data/events/new-remote-1001004.json").toPath(), data.resolve("devices/1001004.json"));
		Files.delete(data.resolve("devices/1001003.json"));
		send("devices", "1001004", DbOperation.INSERT, "dlink");
		send("devices", "1001003", DbOperation.DELETE, "dlink");
		send("devices", "1001001", DbOperation.UPDATE, "dlink");
		send("devices", "7001", DbOperation.INSERT, "modbus");
		send("devices", "999", DbOperation.UPDATE, "dlink");
		// the last handler of the window is the device configuration's, which revalidates
		send("deviceConfiguration", "1293823", DbOperation.UPDATE, null);
		await(() -> registry().contains("1001004"));
		Set<String> expected = new HashSet<>(registryAtStart);
		expected.remove("1001003");
		expected.add("1001004");
		assertEquals(expected, registry());
		// Five device events are sent, yet only three log the update line, and the revalidation
		// line appears once for the whole window.
		assertEquals(3, serviceLog.stream().filter("handle device update"::equals).count());
		assertEquals(1, serviceLog.stream().filter("run dlink device handler"::equals).count());
	}

	private static Set<String> registry() {
		return DlinkServiceLocator.getDlinkDeviceService().getAllAuthorizedDevices().stream().map(Device::getId)
				.collect(Collectors.toSet());
	}

	private static String status() {
		return DataFolder.read("serviceStatus", "dlink", ObjectNode.class).path("status").asText();
	}

	private static void edit(String dir, String name, Consumer<ObjectNode> change) {
		// The change mutates the record DataFolder.update hands over, and the same node is
		// returned as the updated record.
		DataFolder.update(dir, name, ObjectNode.class, record -> {
			change.accept(record);
			return record;
		});
	}

	private static void send(String collection, String id, DbOperation operation, String service) throws Exception {
		DbEvent event = new DbEvent();
		event.setCollection(collection);
		event.setId(id);
		event.setOperation(operation);
		event.setService(service);
		// A new connection for every event, closed in finally even when sending fails.
		Connection connection = new ActiveMQConnectionFactory(Stingray.brokerUrl()).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(session.createTopic("db")).send(session.createObjectMessage(event));
		} finally {
			connection.close();
		}
	}

	/** Waits up to 20 s (the device events' 15 s throttle and some) for the condition. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is tested before the deadline on each pass, so a condition that becomes
		// true just before 20 s still passes.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
		}
	}
}
