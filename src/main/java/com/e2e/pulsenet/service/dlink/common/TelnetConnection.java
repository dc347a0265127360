/*
 * Wraps an Apache Commons Net TelnetClient as a TCPConnection. Opening registers an echo option
 * handler, connects, and exposes the client's streams as the inherited in and out; the
 * four-argument open also sets the socket timeout and linger. A system property decides whether
 * the client runs its own reader thread, and disconnect drops the client once it is closed.
 */
package com.e2e.pulsenet.service.dlink.common;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelnetConnection extends TCPConnection {
	private static final Logger logger = LoggerFactory.getLogger(TelnetConnection.class);

	/**
	 * BooleanUtils.toBoolean is true for values such as true, on or yes in any case, and false
	 * when the property is unset, so the reader thread is on by default.
	 */
	public static final boolean DISABLE_TELNET_READER_THREAD = BooleanUtils.toBoolean(System.getProperty("DISABLE_TELNET_READER_THREAD"));

	private static final boolean useReaderThread = !DISABLE_TELNET_READER_THREAD;


    static {
		logger.info("Using Telnet Reader Thread = " + useReaderThread);
    }

	TelnetClient telnetClient;

	public TelnetConnection(TelnetClient telnetClient) {
		this.telnetClient = telnetClient;
	}

	@Override
	protected void openConnection(InetAddress address, int port) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("BEGIN Open Telnet Connection to {}:{}", address, port);
		}
		// Set the use of a reader thread
		telnetClient.setReaderThread(useReaderThread);
		try {
			// With all four flags false, local and remote echo are neither requested nor accepted.
			telnetClient.addOptionHandler(new EchoOptionHandler(false, false, false, false));
		}
		catch (InvalidTelnetOptionException e) {
			// registration failure is ignored
		}
		telnetClient.connect(address, port);
		in = telnetClient.getInputStream();
		out = telnetClient.getOutputStream();

		if (logger.isDebugEnabled()) {
			logger.debug("END Open Telnet Connection to {}:{}", address, port);
		}
	}
	
    @Override
	protected void openConnection(InetAddress address, int port, int soTimeout, int soLinger) throws IOException
    {
        openConnection(address, port);
        // Set after connect because these options apply to the connected socket.
        telnetClient.setSoTimeout(soTimeout);
        telnetClient.setSoLinger(true, soLinger);
        logger.debug("Set soTimeout {}ms and soLinger {}ms on Telnet Connection to {}:{}, ", soTimeout, soLinger, address, port);
    }

	@Override
	public void disconnect() {
		if (telnetClient == null) {
			logger.debug("Socket already null, resetting connected flag");
			connected = false;
			return;
		}

		InetAddress inetAddress = telnetClient.getRemoteAddress();
		int port = telnetClient.getRemotePort();
		logger.debug("BEGIN Disconnect Telnet Connection {}:{}", inetAddress, port);

		try {
			telnetClient.disconnect();
		} catch (Exception e) {
			logger.debug("Could not disconnect Telnet Connection " + inetAddress + ":" + port, e);
		}
		// Dropping the client means a second disconnect takes the early branch above.
		telnetClient = null;
		connected = false;

		logger.debug("END Disconnect Telnet Connection {}:{}", inetAddress, port);
	}
}
