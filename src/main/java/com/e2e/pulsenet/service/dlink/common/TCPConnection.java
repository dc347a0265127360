/*
 * Base for a line-oriented DLink connection. Subclasses open the transport and fill in and out,
 * while this class reads single bytes and writes lines. It also tracks a connected flag, which
 * open sets only after openConnection returns without throwing.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;

public abstract class TCPConnection {

	public static final Charset DLINK_CHARSET = Charset.forName("US-ASCII");

	protected boolean connected;
	
	protected OutputStream out;
	
	InputStream in;

	public int read() throws IOException {
		return in.read();
	}

	public void writeLine(String dlMsg) throws IOException {
		// Message and terminator go out in one write and are then flushed; characters outside
		// US-ASCII become '?' bytes.
		out.write(Bytes.concat(
				dlMsg.getBytes(DLINK_CHARSET), 
				DLinkConstants.EOL));
		flush();
	}
	
	public void flush() throws IOException {
		out.flush();
	}

	//CONNECT and DISCONNECT
	//Implementation specific
	protected abstract void openConnection(InetAddress ip, int port) throws IOException;
	protected abstract void openConnection(InetAddress ip, int port, int soTimeout, int soLinger) throws IOException;

	public void open(InetAddress ip, int port) throws IOException {
		openConnection(ip, port);
		connected = true;
	}

	public void open(InetAddress ip, int port, int soTimeout, int soLinger) throws IOException {
		openConnection(ip, port, soTimeout, soLinger);
		connected = true;
	}

	/**
	 * Close errors are ignored, and both fields are nulled even when closing fails, so read or
	 * writeLine afterwards throws NullPointerException.
	 */
	public void disconnect() {
		connected = false;

		if (in != null) {
			try {
				in.close();
			} catch(IOException e) { }
		}
		if (out != null) {
			try {
				out.flush();
				out.close();
			} catch(IOException e) { }
		}

		in = null;
		out = null;
	}

	public boolean isConnected() {
		return connected;
	}

}
