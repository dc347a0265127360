// Stand-in for the NETCONF client library: one NETCONF 1.0 session over plain TCP (the real library uses
// SSH). Messages end with "]]>]]>"; connect exchanges hello messages, sendRpc sends one <rpc> and reads
// its <rpc-reply>, disconnect sends <close-session/>. User and password are kept but not used.
package com.e2e.netconf.client;

import com.e2e.netconf.rpc.SdRemoteReprogramRpc;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NetconfConnection {
    private static final Logger logger = LoggerFactory.getLogger(NetconfConnection.class);
    private static final String BASE_NS = "urn:ietf:params:xml:ns:netconf:base:1.0";
    private static final String BASE_CAPABILITY = "urn:ietf:params:netconf:base:1.0";
    private static final byte[] END_OF_MESSAGE = "]]>]]>".getBytes(StandardCharsets.US_ASCII);
    private static final int DEFAULT_PORT = 830;
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    private InetAddress address;
    private Integer port;
    private String user;
    private String password;
    private Integer timeout;
    private final AtomicInteger messageId = new AtomicInteger();
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public void setAddress(InetAddress address) { this.address = address; }
    public void setPort(Integer port) { this.port = port; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setTimeout(Integer timeout) { this.timeout = timeout; }

    /** Opens the socket, reads the peer's hello (it must offer base:1.0) and sends ours. */
    public synchronized void connect() throws IOException {
        if (socket != null) {
            return;
        }
        if (address == null) {
            throw new IOException("no NETCONF address set");
        }
        int millis = timeout != null ? timeout : DEFAULT_TIMEOUT_MILLIS;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address, port()), millis);
            s.setSoTimeout(millis);
            in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            Element hello = parse(readMessage());
            if (!"hello".equals(hello.getLocalName()) || !hasCapability(hello, BASE_CAPABILITY)) {
                throw new IOException("peer did not send a NETCONF base:1.0 hello");
            }
            write("<hello xmlns=\"" + BASE_NS + "\"><capabilities><capability>" + BASE_CAPABILITY
                    + "</capability></capabilities></hello>");
            socket = s;
            logger.info("NETCONF session open to {} (user {})", this, user);
        } catch (IOException | RuntimeException e) {
            close(s);
            throw e;
        }
    }

    /** Sends the RPC and builds the reply of the given type from the <rpc-reply> element. */
    public synchronized <T> T sendRpc(SdRemoteReprogramRpc rpc, Class<T> replyType)
            throws IOException, ReflectiveOperationException {
        Element reply = exchange(rpc.toXml());
        return replyType.getConstructor(Element.class).newInstance(reply);
    }

    /** Closes the session politely if one is open; does nothing otherwise. */
    public synchronized void disconnect() {
        if (socket == null) {
            return;
        }
        try {
            exchange("<close-session/>");
        } catch (IOException e) {
            logger.warn("NETCONF close-session to {} failed: {}", this, e.toString());
        } finally {
            close(socket);
            socket = null;
            logger.info("NETCONF session to {} closed", this);
        }
    }

    private Element exchange(String body) throws IOException {
        if (socket == null) {
            throw new IOException("NETCONF session not connected");
        }
        String id = Integer.toString(messageId.incrementAndGet());
        write("<rpc message-id=\"" + id + "\" xmlns=\"" + BASE_NS + "\">" + body + "</rpc>");
        Element reply = parse(readMessage());
        if (!"rpc-reply".equals(reply.getLocalName()) || !id.equals(reply.getAttribute("message-id"))) {
            throw new IOException("unexpected NETCONF reply to message " + id + ": <" + reply.getLocalName()
                    + " message-id=\"" + reply.getAttribute("message-id") + "\">");
        }
        return reply;
    }

    private void write(String message) throws IOException {
        out.write(message.getBytes(StandardCharsets.UTF_8));
        out.write(END_OF_MESSAGE);
        out.flush();
    }

    private String readMessage() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tail = new byte[END_OF_MESSAGE.length];
        while (!Arrays.equals(tail, END_OF_MESSAGE)) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("NETCONF peer closed the connection in mid-message");
            }
            buf.write(b);
            System.arraycopy(tail, 1, tail, 0, tail.length - 1);
            tail[tail.length - 1] = (byte) b;
        }
        return new String(buf.toByteArray(), 0, buf.size() - END_OF_MESSAGE.length, StandardCharsets.UTF_8);
    }

    private static Element parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("malformed NETCONF message: " + e.getMessage(), e);
        }
    }

    private static boolean hasCapability(Element hello, String capability) {
        NodeList list = hello.getElementsByTagNameNS("*", "capability");
        for (int i = 0; i < list.getLength(); i++) {
            if (capability.equals(list.item(i).getTextContent().trim())) {
                return true;
            }
        }
        return false;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            logger.debug("closing NETCONF socket", e);
        }
    }

    private int port() {
        return port != null ? port : DEFAULT_PORT;
    }

    @Override
    public String toString() {
        return (address != null ? address.getHostAddress() : "?") + ":" + port();
    }
}
