package com.e2e.pulsenet.service.dlink.service;

import static org.junit.Assert.assertTrue;

import com.e2e.pulsenet.common.model.dlink.UnitAddresses;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.stingray.core.data.model.db.DbEvent;
import com.e2e.stingray.core.data.model.db.DbOperation;
import com.e2e.stingray.core.service.DataFolder;
import com.e2e.stingray.core.service.Stingray;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.enterprise.inject.spi.CDI;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import stubs.DLinkMasterStandIn;
import stubs.StandIns;

/**
 * The service as its program runs it (DlinkServiceApp on the platform stand-in, in-VM broker) on a data folder the test
 * fills, with device stand-ins in this JVM on free ports; every log message of the JVM is kept. The service keeps
 * process-wide singletons, so one run per JVM (the build runs each test class in its own).
 */
final class CollectionRun {
	final Path data;
	/**
	 * Appended from whatever thread logs while the test thread reads it, hence the copy-on-write
	 * list; it only grows, so an index found once stays valid.
	 */
	private final List<String> log = new CopyOnWriteArrayList<>();
	private final AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
		@Override
		protected void append(ILoggingEvent event) {
			log.add(event.getFormattedMessage());
		}
	};
	/**
	 * The root logger, so the appender sees messages from every logger that reaches the root.
	 */
	private final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	private DlinkServiceApp app;

	CollectionRun(Path data) {
		this.data = data;
		System.setProperty("stingray.data", data.toString());
		// The broker name comes from the data folder's name, so each run in its own temporary
		// folder gets its own broker.
		System.setProperty("stingray.broker", "vm://" + data.getFileName());
		// A logback appender must be started before it will accept events.
		appender.start();
		root.addAppender(appender);
	}

	/** Starts a device stand-in (TN) for a master ("unit serial") and the network file lines given on a free port; returns the port. */
	int standIn(String master, String... lines) throws Exception {
		return standIn(StandIns.freePort(), master, lines);
	}

	int standIn(int port, String master, String... lines) throws Exception {
		return StandIns.start(port, network(port, master, lines).toString());
	}

	/** A device stand-in in a process of its own, which the test can stop. */
	Process standInProcess(int port, String master, String... lines) throws Exception {
		Path file = network(port, master, lines);
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), DLinkMasterStandIn.class.getName(), file.toString(), "--port", "" + port)
				.redirectErrorStream(true).redirectOutput(data.resolve("stand-in-" + port + ".log").toFile()).start();
		StandIns.awaitListening(port);
		return process;
	}

	private Path network(int port, String master, String... lines) throws IOException {
		StringBuilder network = new StringBuilder("profile TN\ndelay-ms 5\nmaster " + master + "\n");
		Arrays.stream(lines).forEach(line -> network.append(line).append('\n'));
		Path file = data.resolve("network-" + port + ".txt");
		Files.write(file, network.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A TRANSNET device on 127.0.0.1:port; a remote names its master, a master may name its cluster. */
	void device(String serial, String unit, int port, String master, String cluster, String discoveryTime) throws IOException {
		// %1$s reuses the serial for serialNumber, and ordinary %s specifiers keep their own
		// count, so the next one still takes the unit. For serial 1001001 with master 1293823 the
		// record gets role Remote, with accessPoint and parent 1293823.
		write("devices", serial, String.format("{\"id\": \"%s\", \"data\": {\"service\": \"dlink\", \"role\": \"%s\", "
				+ "\"serialNumber\": \"%1$s\", \"unitId\": \"%s\", \"ipAddress\": \"127.0.0.1\", \"port\": %d, \"model\": \"TRANSNET\"%s%s%s}}",
				serial, master == null ? "AccessPoint" : "Remote", unit, port,
				master == null ? "" : ", \"accessPoint\": \"" + master + "\", \"parent\": \"" + master + "\"",
				cluster == null ? "" : ", \"cluster\": \"" + cluster + "\"",
				discoveryTime == null ? "" : ", \"discoveryTime\": \"" + discoveryTime + "\""));
	}

	/** The master's device configuration: short timeouts, then the given fields (its schedule, size, poll type). */
	void configuration(String serial, String fields) throws IOException {
		// The given fields are spliced in after a comma, so they must be a non-empty list of JSON
		// members with no trailing comma.
		write("deviceConfiguration", serial, "{\"activeCollectionTimeout\": 500, \"activeCollectionInterval\": 20, "
				+ "\"activeCollectionRetryCount\": 2, " + fields + "}");
	}

	void write(String dir, String name, String json) throws IOException {
		// Creates the collection directory on first use.
		Files.createDirectories(data.resolve(dir));
		Files.write(data.resolve(dir).resolve(name + ".json"), json.getBytes(StandardCharsets.UTF_8));
	}

	void edit(String dir, String name, Consumer<ObjectNode> change) {
		// Goes through DataFolder.update rather than write, so the change applies to the record as
		// stored at that moment; the function hands back the same node it changed.
		DataFolder.update(dir, name, ObjectNode.class, record -> {
			change.accept(record);
			return record;
		});
	}

	void start() {
		app = new DlinkServiceApp();
		app.start();
	}

	void stop() {
		try {
			// Detaching and clearing run even if stopping fails, so a later run in the same JVM
			// does not log into this list or read stale paths.
			app.stop();
		} finally {
			root.detachAppender(appender);
			System.clearProperty("stingray.data");
			System.clearProperty("stingray.broker");
		}
	}

	static UnitAddresses units(int port, String master, String... unitIds) {
		// Each unit id is added to the request; with none given, only the port and master are
		// named.
		UnitAddresses units = new UnitAddresses(master, "127.0.0.1", port);
		units.addUnitIds(Arrays.asList(unitIds));
		return units;
	}

	/** Sends a request to the service's queue, as the platform's sender does. */
	static void send(Serializable request) throws Exception {
		send("dlinkService", request);
	}

	/** Sends a DB event, as the platform's database does. */
	static void event(String collection, String id, DbOperation operation) throws Exception {
		DbEvent event = new DbEvent();
		event.setCollection(collection);
		event.setId(id);
		event.setOperation(operation);
		event.setService("dlink");
		send("topic:db", event);
	}

	private static void send(String destination, Serializable body) throws Exception {
		// A new connection for each message, closed in finally, so nothing stays open between
		// sends.
		Connection connection = new ActiveMQConnectionFactory(Stingray.brokerUrl()).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// "topic:" selects a topic named by the rest (substring(6) drops the six-character
			// prefix); any other destination is a queue.
			session.createProducer(destination.startsWith("topic:") ? session.createTopic(destination.substring(6))
					: session.createQueue(destination)).send(session.createObjectMessage(body));
		} finally {
			connection.close();
		}
	}

	/** The stored record, or a missing node. */
	static JsonNode record(String dir, String name) {
		JsonNode record = DataFolder.read(dir, name, JsonNode.class);
		// A missing node instead of null lets callers chain path() and has() with no null check.
		return record == null ? DataFolder.mapper().missingNode() : record;
	}

	/** Waits until the stored record holds; the submitter's 20 s timer is not waited for, its run is called. */
	static JsonNode awaitRecord(String dir, String name, Predicate<JsonNode> condition) throws InterruptedException {
		return awaitRecord(dir, name, condition, 30000);
	}

	static JsonNode awaitRecord(String dir, String name, Predicate<JsonNode> condition, long millis) throws InterruptedException {
		// Looked up once from the running container; every retry of the condition runs the
		// submitter afresh.
		DataSubmitter submitter = CDI.current().select(DataSubmitter.class).get();
		await(() -> {
			// Writes out pending data now, so the record can be tested without waiting.
			submitter.run();
			return condition.test(record(dir, name));
		}, millis);
		return record(dir, name);
	}

	/** The index of the first log message from index on that contains the text, or -1. */
	int indexOf(String text, int from) {
		// Scans linearly from the given index; a start beyond the end returns -1.
		for (int i = from; i < log.size(); i++) {
			if (log.get(i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	int logSize() {
		return log.size();
	}

	/** Waits for a log message from index on that contains the text; returns its index. */
	int awaitLogged(String text, int from, long millis) throws InterruptedException {
		await(() -> indexOf(text, from) >= 0, millis);
		// Searches again to return the index; the log only grows, so the same first match is
		// found.
		return indexOf(text, from);
	}

	static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		// The condition is tested before each 100 ms sleep, so one already true returns at once;
		// past the deadline the assertion throws an AssertionError with "condition not met in
		// time".
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
		}
	}
}
