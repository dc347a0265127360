/*
 * Socket-backed TCPConnection. Opening creates a socket and stores its input, wrapped in a
 * 200-byte buffered stream, and its raw output in the inherited in and out fields. Disconnecting
 * closes the socket.
 */
package com.e2e.pulsenet.service.dlink.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTCPConnection extends TCPConnection {

	Socket socket;

	private static final Logger logger = LoggerFactory.getLogger(SocketTCPConnection.class);

	@Override
	protected void openConnection(InetAddress addr, int port) throws IOException {
		logger.debug("BEGIN Open Socket TCP Connection to {}:{}", addr, port);
		socket = new Socket(addr, port);

		in = new BufferedInputStream(socket.getInputStream(), 200);
		out = socket.getOutputStream();
		logger.debug("END Open Socket TCP Connection to {}:{}", addr, port);
	}

	@Override
	protected void openConnection(InetAddress addr, int port, int soTimeout, int soLinger) throws IOException {
		// Timeout and linger are applied only after the socket is connected, so the connect itself
		// is not bounded by soTimeout.
		this.openConnection(addr, port);
		
		socket.setSoTimeout(soTimeout);
		socket.setSoLinger(true, soLinger);
		logger.debug("Set soTimeout {}ms and soLinger {}ms on Socket TCP Connection to {}:{}, ", soTimeout, soLinger, addr, port);
	}

	@Override
	public void disconnect() {
		if (socket == null) {
			logger.debug("Socket already null, resetting connected flag");
			connected = false;
			return;
		}
		final InetAddress inetAddress = socket.getInetAddress();
		final int port = socket.getPort();
		logger.debug("BEGIN Disconnect Socket TCP Connection {}:{}", inetAddress, port);
		// Closing the socket also closes its streams, but this override leaves in and out pointing
		// at them until the next open replaces them; closeQuietly swallows any close error.
		IOUtils.closeQuietly(socket);
		socket = null;
		connected = false;
		logger.debug("END Disconnect Socket TCP Connection {}:{}", inetAddress, port);
	}
	
}
