/*
 * Opens a TLS client connection over a plain socket using a pre-shared key, and exposes it through
 * the streams inherited from TCPConnection. openConnection performs the BouncyCastle handshake,
 * offering two PSK AES suites and deriving the key from a passphrase looked up per host and port.
 * It then starts a TlsReader thread that copies each decrypted byte into replyQueue. read() takes
 * bytes from that queue under the stored timeout instead of reading the TLS stream, so the socket
 * itself has no read timeout. disconnect() flags the reader as stopped before closing the protocol
 * and socket, so the reader's resulting failure is logged as a normal stop.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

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

public class TLSConnection extends TCPConnection
{
    private static final Logger logger = LoggerFactory.getLogger(TLSConnection.class);

    private Socket socket;

    private TlsClientProtocol protocol;

    private ConnectionId connectionId = null;

    /**
     * Filled only by the TlsReader thread and drained only by read(); each element is one byte in
     * the range 0 to 255. The deque is unbounded, so put() never blocks the reader when the caller
     * falls behind.
     */
    private BlockingQueue<Integer> replyQueue = new LinkedBlockingDeque<>();

    /**
     * Set at the end of a successful open, and read() dereferences it, so read() needs a prior
     * open.
     */
    private TlsReader reader;

    /**
     * Milliseconds that read() waits for a byte. Only the four-argument open sets it, so after the
     * two-argument open it is 0: poll then returns at once, and read() throws unless a byte is
     * already queued.
     */
    private int timeout;

    public TLSConnection(ConnectionId connectionId)
    {
        logger.info("TLS Connection: " + logger.getClass().getName());
        logger.debug("New TLS connection " + connectionId.getIpAddress());
        this.connectionId = connectionId;
    }

    @Override
    public boolean isConnected()
    {
        return connected && !socket.isClosed();
    }

    @Override
    public void disconnect()
    {
        try
        {
            // A failed open leaves no reader, and no protocol or socket if the connection was
            // refused.
            if (reader != null)
            {
                // Stopping comes before protocol.close() because closing makes the reader's
                // blocked in.read() fail, and the flag makes TlsReader log that as a debug stop
                // rather than a warning.
                reader.stop();
                protocol.close();
            }
            if (socket != null)
            {
                socket.close();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Cleared also when a close throws an IOException.
        connected = false;
    }

    @Override
    protected void openConnection(InetAddress address, int port) throws IOException
    {
        logger.debug("BEGIN Open TlS Connection to {}:{}", address, port);

        try
        {
            // Runs on every open; Security.addProvider returns -1 and changes nothing when a
            // provider of that name is already installed.
            Security.addProvider(new BouncyCastleProvider());
            socket = new Socket(address, port);

            // The TLS layer wraps the raw socket streams. protocol.connect below blocks for the
            // full handshake, and only after it do the protocol's own streams carry decrypted
            // application data.
            protocol = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream(), new SecureRandom());

            // The identity holds the numeric host address and port, which getPSK uses to look up
            // the passphrase.
            PSKTlsClient client = new PSKTlsClientImpl(new TlsPSKIdentityImpl(address.getHostAddress(), port));
            client.getCipherSuites();
            protocol.connect(client);

            out = protocol.getOutputStream();
            in = protocol.getInputStream();

            // Incoming bytes are buffered by a background reader so that read() can honour the timeout
            reader = new TlsReader(replyQueue);
            // From here on the thread owns the TLS input stream; nothing else in this class reads
            // from in directly.
            new Thread(reader).start();
        } catch (IOException e1)
        {
            // The exception is logged and rethrown, and any socket or protocol created so far is
            // left for disconnect() to close.
            logger.error(e1.getMessage());
            throw e1;
        }

        logger.debug("END Open TLS Connection to {}:{}", address, port);
    }

    @Override
    protected void openConnection(InetAddress address, int port, int soTimeout, int soLinger) throws IOException
    {
        openConnection(address, port);
        // The timeout is kept for read() rather than set on the socket: a socket timeout would
        // make the reader's blocking in.read() throw, which would end the reader thread and make
        // every later read() fail.
        timeout = soTimeout;
        // Zero means no timeout, so the reader thread waits indefinitely for data.
        socket.setSoTimeout(0);
        // Linger is given in seconds, so close() waits up to soLinger seconds for unsent data.
        socket.setSoLinger(true, soLinger);
    }

    /**
     * Supplies the fixed client identity and a key looked up for this connection; the two hint
     * callbacks are empty, so a server identity hint has no effect.
     */
    private class TlsPSKIdentityImpl implements TlsPSKIdentity
    {

        private String ipAddress;
        private int port;

        public TlsPSKIdentityImpl(String ipAddress, int port)
        {
            this.ipAddress = ipAddress;
            this.port = port;
        }

        public void skipIdentityHint()
        {
        }

        public void notifyIdentityHint(byte[] bytes)
        {
        }

        public byte[] getPSKIdentity()
        {
            // Encoded with the platform default charset.
            return "Client_identity".getBytes();
        }

        /**
         * Hashes the UTF-8 passphrase for this host and port with SHA-256, which gives a 32-byte
         * key. With no passphrase it logs an error and returns an empty key.
         */
        public byte[] getPSK()
        {
            MessageDigest md = null;
            String passphrase = DlinkServiceLocator.getConnectionManager().getTlsPassphrase(ipAddress, port);
            if (null != passphrase)
            {
                try
                {
                    md = MessageDigest.getInstance("SHA-256");
                    md.update(passphrase.getBytes(StandardCharsets.UTF_8));
                } catch (NoSuchAlgorithmException e)
                {
                    logger.error(e.getMessage());
                }

                return md.digest();
            }
            logger.error("No passphrase for " + ipAddress + ":" + port + " found.");
            return new byte[]
            {};
        }
    }

    /**
     * Offers only the two PSK suites below, and logs TLS alerts in both directions as warnings
     * without acting on them.
     */
    private static class PSKTlsClientImpl extends PSKTlsClient
    {

        public PSKTlsClientImpl(TlsPSKIdentity id)
        {
            super(id);
        }

        @Override
        public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause)
        {
            logger.warn("TLS client raised alert (AlertLevel." + alertLevel + ", AlertDescription." + alertDescription
                    + "): " + message);
        }

        public void notifyAlertReceived(short alertLevel, short alertDescription)
        {
            logger.warn("TLS client received alert (AlertLevel." + alertLevel + ", AlertDescription." + alertDescription
                    + ")");
        }

        /**
         * The server certificate callback only writes a debug line.
         */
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
        public int[] getCipherSuites()
        {
            return new int[]
            {
                    CipherSuite.TLS_PSK_WITH_AES_128_CBC_SHA, CipherSuite.TLS_PSK_WITH_AES_256_CBC_SHA,
            };
        }
    }

    @Override
    public int read() throws IOException
    {

        Integer reply = null;
        // A reader that hit end of stream, failed, or was stopped by disconnect() is reported as
        // IllegalStateException rather than IOException, even if bytes are still queued.
        if (reader.isStopped())
        {
            throw new IllegalStateException("TLS reader is not running");
        }
        try
        {
            // For example, with timeout 2000 and no byte arriving for 2 s, poll returns null and
            // read() throws "Read timed out".
            reply = replyQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e)
        {
            throw new IOException("Read operation interrupted", e);
        }
        if (reply == null)
        {
            throw new IOException("Read timed out");
        }
        return reply;
    }

    /**
     * Runs on its own thread and moves bytes one at a time from the TLS input stream into the
     * queue until any exception ends it.
     */
    private class TlsReader implements Runnable
    {

        final BlockingQueue<Integer> replyQueue;
        volatile boolean stopped;

        TlsReader(BlockingQueue<Integer> replyQueue)
        {
            this.replyQueue = replyQueue;
        }

        @Override
        public void run()
        {
            logger.debug("TLS reader started");
            try
            {
                while (true)
                {
                    read();
                }
            } catch (Throwable t)
            {
                // An IOException after stop() is the expected result of disconnect closing the
                // stream. Anything else, including end of stream, is logged as a warning.
                if (stopped && (t instanceof IOException))
                {
                    logger.debug("TLS reader stopped");
                } else
                {
                    logger.warn("Exception occurred in TLS reader... exiting", t);
                }
                // Set in every case, so read() stops waiting on a queue that will receive no more
                // bytes.
                stopped = true;
            }
        }

        void read() throws Exception
        {
            int c = in.read();
            // -1 marks the end of the TLS stream; turning it into an exception ends the loop in
            // run().
            if (c == -1)
            {
                throw new IOException("Unexpected EOF in TLS reply");
            }
            replyQueue.put(c);
        }

        void stop()
        {
            stopped = true;
        }

        boolean isStopped()
        {
            return stopped;
        }
    }
}
