package com.e2e.pulsenet.service.dlink.changemanagement;

import static org.junit.Assert.assertTrue;

import com.e2e.pulsenet.service.dlink.service.DlinkServiceApp;
import com.e2e.stingray.core.service.DataFolder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.BaseEncoding;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import stubs.SendMessage;

/**
 * The service as its program runs it (DlinkServiceApp on the platform stand-in, in-VM broker) on a data folder the test
 * fills, with device stand-ins in this JVM on free ports. Requests go through the dlinkService queue as the platform's
 * sender sends them; every log event of the JVM is kept. The service keeps process-wide singletons, so one run per JVM
 * (the build runs each test class in its own).
 */
final class ChangeManagementRun {
	private final Path data;
	/**
	 * The appender adds from service threads while tests stream the list; a copy-on-write list
	 * lets a count iterate over a snapshot without locking.
	 */
	private final List<ILoggingEvent> log = new CopyOnWriteArrayList<>();
	/**
	 * Events are never removed, so every count covers the whole run, across tests.
	 */
	private final AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
		@Override
		protected void append(ILoggingEvent event) {
			log.add(event);
		}
	};
	/**
	 * The cast to logback's Logger, needed for addAppender, holds only when logback is the SLF4J
	 * binding.
	 */
	private final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	private DlinkServiceApp app;

	/**
	 * Sets the properties before any DlinkServiceApp exists. The appender is started before it is
	 * attached, because logback drops events sent to an appender that is not started.
	 */
	ChangeManagementRun(Path data) {
		this.data = data;
		System.setProperty("stingray.data", data.toString());
		System.setProperty("stingray.broker", "vm://" + getClass().getSimpleName());
		appender.start();
		root.addAppender(appender);
	}

	/** A master (role AccessPoint) on 127.0.0.1:port with its remotes ("serial:unit"), and its device configuration. */
	void network(int port, String serial, String unit, String model, boolean blackedOut, String... remotes) throws IOException {
		device(serial, "AccessPoint", unit, port, model, blackedOut, null);
		for (String remote : remotes) {
			String[] serialAndUnit = remote.split(":");
			device(serialAndUnit[0], "Remote", serialAndUnit[1], port, model, false, serial);
		}
		// short timeouts, two retries, no scheduled collection
		write("deviceConfiguration", serial, "{\"activeCollectionTimeout\": 500, \"activeCollectionInterval\": 50, "
				+ "\"activeCollectionRetryCount\": 2, \"collectionSchedule\": {\"performanceInterval\": 0, \"continuous\": false}}");
	}

	/**
	 * %1$s reuses the serial for serialNumber without advancing the ordinary index, so role, unit,
	 * port, model and the tail still take arguments 3 to 7. With no master, the accessPoint and
	 * parent fields are omitted.
	 */
	private void device(String serial, String role, String unit, int port, String model, boolean blackedOut, String master)
			throws IOException {
		write("devices", serial, String.format("{\"id\": \"%s\", \"blackedOut\": %b, \"data\": {\"service\": \"dlink\", "
				+ "\"role\": \"%s\", \"serialNumber\": \"%1$s\", \"unitId\": \"%s\", \"ipAddress\": \"127.0.0.1\", \"port\": %d, "
				+ "\"model\": \"%s\"%s}}", serial, blackedOut, role, unit, port, model,
				master == null ? "" : ", \"accessPoint\": \"" + master + "\", \"parent\": \"" + master + "\""));
	}

	/** Copies the sample folder (stubs/data/dir), replacing text (the sample NETCONF port) in each file. */
	void sample(String dir, String text, String replacement) throws IOException {
		for (File file : new File("stubs/data", dir).listFiles()) {
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// Removes ".json" from the name because write adds it back.
			write(dir, file.getName().replace(".json", ""), content.replace(text, replacement));
		}
	}

	/**
	 * Creates the folder if needed and overwrites an existing file, so a later write replaces an
	 * earlier one, as the rules test does for deviceConfiguration.
	 */
	void write(String dir, String name, String json) throws IOException {
		Files.createDirectories(data.resolve(dir));
		Files.write(data.resolve(dir).resolve(name + ".json"), json.getBytes(StandardCharsets.UTF_8));
	}

	void start() {
		app = new DlinkServiceApp();
		app.start();
	}

	/**
	 * The finally block detaches the appender and clears the properties even if app.stop throws.
	 */
	void stop() {
		try {
			app.stop();
		} finally {
			root.detachAppender(appender);
			System.clearProperty("stingray.data");
			System.clearProperty("stingray.broker");
		}
	}

	/** Sends a configuration request read from a JSON file, as the platform's sender does. */
	static void sendConfigurationRequest(String file) throws Exception {
		SendMessage.main(new String[] { "dlinkService", "com.e2e.pulsenet.common.model.dlink.DlinkConfigurationRequest", file });
	}

	/** Sends the name of a stored change request, as the platform's sender does. */
	static void sendChangeRequest(String name) throws Exception {
		SendMessage.main(new String[] { "dlinkService", "text", name });
	}

	Path file(String dir, String name) {
		return data.resolve(dir).resolve(name + ".json");
	}

	/** The recorded results of the change request, once it holds one per device. */
	JsonNode results(String name, int devices) throws InterruptedException {
		await(() -> {
			ObjectNode results = DataFolder.read("changeResults", name, ObjectNode.class);
			return results != null && results.size() == devices;
		});
		return DataFolder.read("changeResults", name, ObjectNode.class);
	}

	long count(Predicate<ILoggingEvent> event) {
		return log.stream().filter(event).count();
	}

	/**
	 * A substring match on the formatted message, so "END trigger configuration change" also
	 * matches "... for 7000001".
	 */
	static Predicate<ILoggingEvent> message(String text) {
		return e -> e.getFormattedMessage().contains(text);
	}

	/** An event logged with an exception of that class and message, e.g. the route's report of a failed request. */
	static Predicate<ILoggingEvent> failure(Class<?> type, String text) {
		return e -> e.getThrowableProxy() != null && e.getThrowableProxy().getClassName().equals(type.getName())
				&& text.equals(e.getThrowableProxy().getMessage());
	}

	/**
	 * times is a total over the whole log, so callers pass the count they saw earlier plus one.
	 */
	void awaitLogged(Predicate<ILoggingEvent> event, long times) throws InterruptedException {
		await(() -> count(event) >= times);
	}

	/** Waits up to 60 s for the condition. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
		}
	}

	/** The data of the stand-in's reply to a GET of the unit's register (hex), as a console read shows it. */
	static String get(int port, int unit, int register) throws IOException {
		return exchange(port, "G", unit, register, "");
	}

	/** Writes the register's data (hex) into the stand-in, as a device's own console would. */
	static void put(int port, int unit, int register, String hex) throws IOException {
		exchange(port, "P", unit, register, hex);
	}

	/** Radio text field 0 or 1 (register 352), read 16 characters at a time as the service reads it. */
	static String text(int port, int unit, int field) throws IOException {
		StringBuilder text = new StringBuilder();
		// The "-" only makes the loop start; it is never appended, because the body replaces it
		// before the update appends.
		for (String chunk = "-"; !chunk.isEmpty(); text.append(chunk)) {
			put(port, unit, 0x160, String.format("%02X%02X", field, text.length()));
			chunk = new String(BaseEncoding.base16().decode(get(port, unit, 0x160)), StandardCharsets.US_ASCII);
		}
		return text.toString();
	}

	private static String exchange(int port, String type, int unit, int register, String hex) throws IOException {
		// A register below 0x80 is one byte; any other register is two bytes with the top bit set,
		// so 0x160 becomes "8160".
		String reg = register < 0x80 ? String.format("%02X", register) : String.format("%04X", register | 0x8000);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(2000);
			OutputStream out = socket.getOutputStream();
			// The length is 2 unit bytes plus the register and data bytes. put(port, 1003, 0x7B,
			// "00") sends "P0403EB7B00".
			out.write(String.format("%s%02X%04X%s%s\r\n", type, 2 + (reg.length() + hex.length()) / 2, unit, reg, hex)
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			assertTrue(reply, reply.startsWith("R"));
			// Skips "R", 2 length digits, 4 unit digits and the echoed register, leaving only the
			// data.
			return reply.substring(7 + reg.length());
		}
	}
}
