package com.e2e.pulsenet.service.dlink.common;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.enterprise.inject.se.SeContainer;
import javax.enterprise.inject.se.SeContainerInitializer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.e2e.pulsenet.common.model.dlink.DlinkConnectionType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import stubs.StandIns;

/** The connection rules the console's modes rest on: reply matching and TLS-PSK. */
public class DLinkPersistentConnectionTest {

    private static SeContainer container;
    private DLinkPersistentConnection connection;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startContainer() {
        // connect() and the TLS passphrase lookup go through DlinkServiceLocator, as in the console
        container = SeContainerInitializer.newInstance().initialize();
        // Calling a method on the bean obtained makes the container create it, not only resolve
        // it, before the first test.
        container.select(DlinkServiceLocator.Services.class).get().toString();
    }

    @AfterClass
    public static void stopContainer() {
        container.close();
    }

    @After
    public void close() throws IOException {
        // Null when a test never assigned a connection.
        if (connection != null) {
            connection.close();
        }
    }

    @Test
    public void aReplyIsTakenOnlyForTheRequestedUnitAndRegister() throws Exception {
        // The request "G0303E968" reads unit 03E9 (1001), register 0x68. Only the last reply, unit
        // 1001 and register 0x68, carries 000F4629 (1001001).
        int port = peer(line -> line.equals("G0303E968")
                ? List.of("R0703EA68000F462A", "R0D03E96530362D34323138413033", "R0703E968000F4629") // unit 1002, register 0x65, then the reply
                : line.equals("G03FEFF68") ? List.of("R070EEF680013BDFF") : List.of());
        DLinkResponseMsg reply = connect(port, DlinkConnectionType.TCP).getRegisterValue(1001, 0x68, true, null);
        assertEquals(1001, reply.getUnitAddr());
        assertEquals(1001001, reply.getIntValue());
        // a request to the master behind the port (0xFEFF) takes the reply of whichever unit it is
        reply = connection.getRegisterValue(0xFEFF, 0x68, true, null);
        assertEquals(3823, reply.getUnitAddr());
        assertEquals(1293823, reply.getIntValue());
    }

    @Test
    public void tlsConnectsWithTheSeededMastersPassphraseOnly() throws Exception {
        int port = StandIns.start("stubs/data/network/sample-network.txt", "--netconf-port", "0", "--passphrase", "right passphrase");
        // setProperty returns the earlier value, which the finally block restores so other tests
        // see the data folder unchanged.
        String previous = System.setProperty("stingray.data", folder.getRoot().getPath());
        try {
            seed(port, "right passphrase");
            DLinkResponseMsg reply = connect(port, DlinkConnectionType.TLS).getRegisterValue(0xFEFF, 0x68, true, null);
            assertEquals(1293823, reply.getIntValue());

            seed(port, "wrong passphrase");
            try {
                // Not stored in the field, so @After does not close it.
                new DLinkPersistentConnection(0, 300, 0, 1000, DlinkConnectionType.TLS, null)
                        .connect(ConnectionId.getConnectionId("127.0.0.1", port));
                fail("connected with a wrong passphrase");
            } catch (IOException expected) {
                // the handshake fails (bad_record_mac) and that failure is thrown
            }
        } finally {
            if (previous == null) {
                System.clearProperty("stingray.data");
            } else {
                System.setProperty("stingray.data", previous);
            }
        }
    }

    @Test
    public void aTlsConnectionToAPortWithoutServerFailsWithTheConnectError() throws Exception {
        // Stored in the field so @After closes it even though connect throws.
        connection = new DLinkPersistentConnection(0, 300, 0, 1000, DlinkConnectionType.TLS, null);
        try {
            // The expected exception is the plain ConnectException, not a wrapper.
            connection.connect(ConnectionId.getConnectionId("127.0.0.1", StandIns.freePort()));
            fail("connected to a port without server");
        } catch (ConnectException expected) {
            // refused; the connection is closed after the test
        }
    }

    private DLinkPersistentConnection connect(int port, DlinkConnectionType type) throws IOException {
        connection = new DLinkPersistentConnection(0, 300, 0, 1000, type, null);
        // connect must report true, and the instance stays in the field for @After.
        assertTrue(connection.connect(ConnectionId.getConnectionId("127.0.0.1", port)));
        return connection;
    }

    /**
     * Overwrites the configuration on each call, so the second seed replaces the right passphrase.
     * The JSON is built by concatenation, so the passphrase must not contain quotes.
     */
    private void seed(int port, String passphrase) throws IOException {
        File file = new File(folder.getRoot(), "configuration/DlinkServiceConfiguration.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"seededMasters\": [{\"ipAddress\": \"127.0.0.1\", \"port\": " + port
                + ", \"connectionType\": \"TLS\", \"tlsPassphrase\": \"" + passphrase + "\"}]}").getBytes(US_ASCII));
    }

    /** A peer on a free port that answers each request line with the script's lines (none: silence). */
    private static int peer(Function<String, List<String>> script) throws IOException {
        // Port 0 picks a free port, which is read before accept. The thread accepts only one
        // connection and closes both sockets when it ends.
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), US_ASCII));
                OutputStream out = socket.getOutputStream();
                for (String line; (line = in.readLine()) != null; ) {
                    // Blank lines get no reply, and requests the script does not recognise get
                    // silence.
                    for (String reply : line.isEmpty() ? Collections.<String> emptyList() : script.apply(line)) {
                        out.write((reply + "\r\n").getBytes(US_ASCII));
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the connection closed
            }
        }, "scripted-peer");
        // A daemon thread, so a peer blocked in accept or readLine does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
