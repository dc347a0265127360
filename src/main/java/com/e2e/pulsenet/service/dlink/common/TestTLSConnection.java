/*
 * Opens a PSK TLS connection from main, writes a line, then reads replies line by line on the
 * calling thread before writing once more and disconnecting. Connection setup, key derivation and
 * cipher suites follow Test2TLSConnection, and reads go straight to the TLS stream under a 2000 ms
 * socket timeout. Reader loops over readLineIntoBuffer, which collects bytes up to an end-of-line
 * byte and decodes them with DLINK_CHARSET. A timeout skips to the next attempt, while end of
 * stream or any other IOException ends the loop.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.stingray.common.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CipherSuite;
import org.bouncycastle.crypto.tls.PSKTlsClient;
import org.bouncycastle.crypto.tls.ServerOnlyTlsAuthentication;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsClientProtocol;
import org.bouncycastle.crypto.tls.TlsPSKIdentity;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestTLSConnection extends TCPConnection
{
	private static final Logger logger = LoggerFactory.getLogger(TestTLSConnection.class);
	
    private Socket socket;
    private TlsClientProtocol protocol;
	private int soTimeout;

	public static void main(String[] args)
	{
		TestTLSConnection c = new TestTLSConnection();
		try {
			c.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() throws Exception {
		TestTLSConnection conn = new TestTLSConnection();
		conn.openConnection(InetAddress.getByName("tls-test-host.example"), 8444, 2000, 1);
		conn.writeLine("G03FEFF68");
		logger.info("try to read");
		try {
			// One byte is read and discarded; a timeout here is logged and the run continues.
			conn.read();
		} catch (SocketTimeoutException ex) {
			logger.debug("Reading from TCP connection timed out, ignoring and continuing", ex);
		}
		// run() is called directly, not on a new thread, so the writes below happen only after
		// Reader returns on end of stream or an exception.
		new Reader(conn).run();
		Thread.sleep(5000);
		conn.writeLine("G03FEFF68");
		conn.disconnect();

		}
	
	public boolean isConnected() {
		// Stays true after close, because Socket.isConnected reports only whether the socket ever
		// connected.
		return socket.isConnected();
	}
	
	public void disconnect() {
		try {
			// Closing the protocol first lets the TLS layer send its close alert before the socket
			// goes.
			protocol.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		connected = false;		
	}

	@Override
	protected void openConnection(InetAddress address, int port) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("BEGIN Open TlS Connection to {}:{}", address, port);
		}
				
		try {
			Security.addProvider(new BouncyCastleProvider());
		    socket = new Socket(address, port);

		    protocol = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream(), new SecureRandom());

		    PSKTlsClient client = new PSKTlsClientImpl(new TlsPSKIdentityImpl(address.getHostAddress(), port));
		    client.getCipherSuites();
		    protocol.connect(client);
		    
		    out = protocol.getOutputStream();
		    in = protocol.getInputStream();
		} catch (IOException e1) {
			logger.error(e1.getMessage());
			throw e1;
		} 
		
		if (logger.isDebugEnabled()) {
			logger.debug("END Open TLS Connection to {}:{}", address, port);
		}
	}
	
    @Override
    protected void openConnection(InetAddress address, int port, int soTimeout, int soLinger) throws IOException {
    	openConnection(address, port);
    	this.soTimeout = soTimeout;
        // With the timeout on the socket itself, each read from the TLS stream throws
        // SocketTimeoutException after soTimeout ms without data, and Reader relies on that to
        // keep polling.
        socket.setSoTimeout(soTimeout);
        socket.setSoLinger(true, soLinger);
    }
	
	   private class TlsPSKIdentityImpl implements TlsPSKIdentity {
		    
		    private String ipAddress;
	    	private int port;
	    	
	    	public TlsPSKIdentityImpl(String ipAddress, int port) {
				this.ipAddress = ipAddress;
				this.port = port;
			}

			public void skipIdentityHint() {
			}

			public void notifyIdentityHint(byte[] bytes) {
			}

			public byte[] getPSKIdentity() {
				return "Client_identity".getBytes();
			}

			/**
			 * The key is the SHA-256 of a passphrase constant, 32 bytes long; ipAddress and port
			 * are used only in the error log.
			 */
			public byte[] getPSK() {
				MessageDigest md = null;
				String passphrase = "<psk-passphrase>";
		        if (null != passphrase) {
					try {
						md = MessageDigest.getInstance("SHA-256");
						md.update(passphrase.getBytes("UTF-8"));
					} catch (NoSuchAlgorithmException e) {
						logger.error(e.getMessage());
					} catch (UnsupportedEncodingException e) {
						logger.error(e.getMessage());
					}
			        
			        return md.digest();
		        }
		        logger.error("No passphrase for " + this.ipAddress + ":" + this.port + " found.");
		        return new byte[]{};
			}
		}

		private static class PSKTlsClientImpl extends PSKTlsClient {

		    public PSKTlsClientImpl(TlsPSKIdentity id) {
		        super(id);
		    }

		    public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause)
		    {
		    	logger.warn("TLS client raised alert (AlertLevel." + alertLevel
		            + ", AlertDescription." + alertDescription + "): " + message);
		    }

		    public void notifyAlertReceived(short alertLevel, short alertDescription) {
		        logger.warn("TLS client received alert (AlertLevel." + alertLevel
		            + ", AlertDescription." + alertDescription + ")");
		    }

		    public TlsAuthentication getAuthentication() throws IOException
		    {
		        return new ServerOnlyTlsAuthentication()
		        {
		            public void notifyServerCertificate(Certificate serverCertificate)
		                throws IOException
		            {
		            	logger.debug("TLS : in getAuthentication");
		            }
		        };
		    }

			@Override
			public int[] getCipherSuites() {
				return new int[] {
						CipherSuite.TLS_PSK_WITH_AES_128_CBC_SHA,
						CipherSuite.TLS_PSK_WITH_AES_256_CBC_SHA,
						};
			}
		}

/**
 * Uses only tcpConnection and the static logger, so the enclosing instance it is created on does
 * not affect reading.
 */
private class Reader implements Runnable
{
	private TCPConnection tcpConnection;

	public Reader(TCPConnection tcpConnection) {
		this.tcpConnection = tcpConnection;
	}

	@Override
	public void run()
	{
		try
		{
			// Reused for every line. readLineIntoBuffer resets it first, so the bytes of a line
			// cut off by a timeout are dropped on the next attempt.
			ByteArrayOutputStream buff = new ByteArrayOutputStream(30);
			while (true) {
				if (logger.isDebugEnabled()) {
					logger.debug("Attempting to read line from TCPConnection");
				}
				try {
					String result = readLineIntoBuffer(tcpConnection, buff);
					// null signals end of stream and ends the loop without an error log.
					if (result == null) {
						return;
					}
					if(!result.isEmpty())
						logger.debug("read" + result);
				} catch (SocketTimeoutException ex) {
					logger.debug("Reading from TCP connection timed out, ignoring and continuing", ex);
				}
				// Pauses 2 s after each line or timeout, so at most one line is taken every 2 s
				// plus read time.
				Thread.sleep(2000);
			}
		}
		catch (IOException ex)
		{
			String msg = ex.getMessage();				
			logger.info("IOException in reader thread: " + msg);
		}
		catch (Exception ex)
		{
			logger.error("Exception in reader thread",  ex);
		}
		finally
		{
			if (logger.isDebugEnabled()) {
				logger.debug("Done reading, setting isReading to false");
			}
		}
	}
}
/**
 * Example: bytes 'O', 'K' and then an end-of-line byte return "OK", while an end-of-line byte
 * first returns an empty string. The end-of-line byte is not stored, and for each byte the
 * end-of-line test runs before the end-of-stream test.
 */
static String readLineIntoBuffer(TCPConnection conn, ByteArrayOutputStream buff) throws IOException
{
	buff.reset();
	if (logger.isDebugEnabled()) {
		logger.debug("Reset output stream, beginning to read from TCP connection");
	}

	int c = conn.read();
	while (!StringUtil.isEndOfLine(c)) {
		if (StringUtil.isEndOfStream(c)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Reached end of stream while reading from TCP connection");
			}
			return null;
		}
		buff.write(c);
		c = conn.read();
	}
	// The collected bytes are decoded with the inherited DLINK_CHARSET.
	String lineRead = new String(buff.toByteArray(), DLINK_CHARSET);
	if (logger.isDebugEnabled()) {
		logger.debug("Read the following line from the TCP Connection into buffer: " + lineRead);
	}

	return lineRead;
}
}
