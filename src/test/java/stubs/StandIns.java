package stubs;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs the device stand-in of a network file in this JVM (a daemon thread) on a port of its own, and
 * returns once it listens.
 */
public final class StandIns {

	private StandIns() {
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in on a free port, with the options given after the port; returns the port. */
	public static int start(String networkFile, String... options) throws Exception {
		return start(freePort(), networkFile, options);
	}

	public static int start(int port, String networkFile, String... options) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(networkFile, "--port", String.valueOf(port)));
		args.addAll(Arrays.asList(options));
		Thread standIn = new Thread(() -> {
			try {
				DLinkMasterStandIn.main(args.toArray(new String[0]));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "stand-in-" + port);
		standIn.setDaemon(true);
		standIn.start();
		awaitListening(port);
		return port;
	}

	/** Waits up to 10 s for a listener on the port. */
	public static void awaitListening(int port) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}
}
