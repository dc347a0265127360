package com.e2e.pulsenet.service.dlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.e2e.pulsenet.common.model.dlink.DlinkConnectionType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandIns;

public class SpyStreamCaptureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void connectionWritesTimeFrameAndDescriptionPerLine() throws Exception {
		File data = tmp.newFolder("data");
		File logs = tmp.newFolder("logs");
		FileUtils.writeStringToFile(new File(data, "configuration/DlinkServiceConfiguration.json"), "{\"spyStream\": true}", StandardCharsets.UTF_8);
		File network = tmp.newFile("network.txt");
		FileUtils.writeStringToFile(network, "profile TN\nmaster 3823 1293823\nremote 1001 1001001\ndelay-ms 0\n", StandardCharsets.UTF_8);
		int port = StandIns.start(network.getPath());
		System.setProperty("stingray.data", data.getPath());
		System.setProperty("stingray.logDir", logs.getPath());
		// The connection looks its cluster up through DlinkServiceLocator, whose Services bean the container builds
		// (an id of its own, so a container another test left running does not clash).
		WeldContainer container = new Weld(UUID.randomUUID().toString()).initialize();
		try {
			// The result is unused; the call only makes the container produce the Services bean
			// before the connection looks it up.
			container.select(DlinkServiceLocator.Services.class).get().toString();
			DLinkPersistentConnection connection = new DLinkPersistentConnection(3, 2000, 0, 30000, DlinkConnectionType.TCP, null);
			assertTrue(connection.connect(ConnectionId.getConnectionId("127.0.0.1", port)));
			DLinkResponseMsg response = connection.getRegisterValue(3823, 0x68, true, null);
			assertNotNull(response);
			File[] files = logs.listFiles();
			assertEquals(1, files.length);
			List<String> lines = Files.readAllLines(files[0].toPath());
			// The second line may reach the file after the response has been returned, so the file
			// is reread every 20 ms for up to 3 s; if it never arrives, the size assertion below
			// fails and prints the lines read.
			for (long end = System.currentTimeMillis() + 3000; lines.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
				lines = Files.readAllLines(files[0].toPath());
			}
			connection.disconnect();
			assertEquals(lines.toString(), 2, lines.size());
			String[] sent = lines.get(0).split("\\|");
			String[] received = lines.get(1).split("\\|");
			assertTrue(sent[0], sent[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
			// The count 03 covers the three octets after it: unit 0x0EEF (3823) and register 0x68.
			assertEquals("G030EEF68", sent[1]);
			assertTrue(sent[2], sent[2].startsWith("GET (active)"));
			// Seven octets: unit 0x0EEF, register 0x68 and the four-octet value 0x0013BDFF, which
			// is 1293823, the master serial from the network file; the description must show it in
			// brackets.
			assertEquals("R070EEF680013BDFF", received[1]);
			assertTrue(received[2], received[2].startsWith("RESPONSE (active)") && received[2].contains("[1293823]"));
		} finally {
			container.close();
			System.clearProperty("stingray.data");
			System.clearProperty("stingray.logDir");
		}
	}
}
