/*
 * Runs a one-off PSK TLS exchange from main: it connects with a 2000 ms socket timeout and 1 s
 * linger, writes one line and disconnects. The handshake is set up as in TLSConnection, but the
 * key comes from a passphrase constant in getPSK instead of the connection manager. read() goes
 * straight to the TLS input stream without a reader thread, so the socket's timeout applies to
 * each read.
 */
package com.e2e.pulsenet.service.dlink.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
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

public class Test2TLSConnection extends TCPConnection
{
	private static final Logger logger = LoggerFactory.getLogger(Test2TLSConnection.class);
	
    private Socket socket;
    private TlsClientProtocol protocol;
	private int soTimeout;

	public static void main(String[] args)
	{
		Test2TLSConnection c = new Test2TLSConnection();
		try {
			c.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() throws Exception {
		// run() builds and uses a separate instance, so the one created in main only serves to
		// call it.
		Test2TLSConnection conn = new Test2TLSConnection();
		conn.openConnection(InetAddress.getByName("tls-test-host.example"), 4433, 2000, 1);
		conn.writeLine("G03FEFF68");
		conn.disconnect();
		}
	
	public boolean isConnected() {
		// Socket.isConnected does not turn false after close, so this stays true once the socket
		// has connected.
		return socket.isConnected();
	}
	
	public void disconnect() {
		try {
			// The protocol is closed before the socket so the TLS layer can send its close alert
			// while the connection is still open.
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
			// Adding the provider again on later opens leaves the installed one in place.
			Security.addProvider(new BouncyCastleProvider());
		    socket = new Socket(address, port);

		    protocol = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream(), new SecureRandom());

		    PSKTlsClient client = new PSKTlsClientImpl(new TlsPSKIdentityImpl(address.getHostAddress(), port));
		    client.getCipherSuites();
		    // Blocks until the PSK handshake finishes, or fails with an IOException.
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
        // Unlike TLSConnection, the timeout goes on the socket, so a read that waits longer than
        // soTimeout ms throws SocketTimeoutException from the TLS stream.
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
			 * SHA-256 over the UTF-8 bytes of the passphrase yields the 32-byte key; host and port
			 * appear only in the error message.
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

		/**
		 * Same client as in TLSConnection: two PSK AES suites, with alerts logged as warnings.
		 */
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

		@Override
		public int read() throws IOException {
			// Returns one decrypted byte, or -1 at end of stream, blocking up to the socket
			// timeout.
			return in.read();
		}
}
