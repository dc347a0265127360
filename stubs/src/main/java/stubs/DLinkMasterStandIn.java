// Stand-in for a DLink master radio behind a terminal-server port, for the console and the service to talk to.
package stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bouncycastle.crypto.tls.CipherSuite;
import org.bouncycastle.crypto.tls.PSKTlsServer;
import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.TlsPSKIdentityManager;
import org.bouncycastle.crypto.tls.TlsServerProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.io.BaseEncoding;

/**
 * One master network per process. Answers the ASCII DLink protocol for the master and its remotes from
 * per-unit register tables (register → wire hex), on 127.0.0.1 only, over plain TCP (TELNET clients use the
 * same socket: no negotiation, no echo) or TLS-PSK; optionally the NETCONF 1.0 reprogram RPC of the firmware
 * push on a second port. Every line in and out is logged.
 *
 * <pre>
 * java -cp "target/&lt;jar&gt;:target/lib/*" stubs.DLinkMasterStandIn &lt;network file&gt; [--port N] [--passphrase P] [--netconf-port M]
 * </pre>
 * --port overrides the file's listen line; --passphrase (or a passphrase line) makes every connection TLS-PSK
 * (identity Client_identity, PSK = SHA-256 of the UTF-8 passphrase); --netconf-port (or a netconf-port line)
 * opens the NETCONF port.
 *
 * Network file, one item per line, '#' starts a comment:
 * <pre>
 * listen [127.0.0.1] PORT          transport tcp|telnet|tls        passphrase P
 * profile SD|TN                    delay-ms N (before each reply)  console-mode on|off
 * netconf-port M                   reprogram refuse
 * master UNIT SERIAL               (the first master line; later master lines are overrides)
 * remote UNIT SERIAL [sleepy]      (sleepy: answers only while awake, see register 0x70)
 * &lt;master|remotes|all|UNIT&gt; &lt;register dec or 0xHEX&gt; &lt;wire hex | X[code]&gt;   register override
 * text &lt;master|remotes|all|UNIT&gt; &lt;0|1&gt; &lt;text&gt;                             radio text (register 352)
 * </pre>
 */
public class DLinkMasterStandIn {

    private static final Logger logger = LoggerFactory.getLogger(DLinkMasterStandIn.class);

    private static final int GLOBAL_UNIT = 0xFEFF;
    private static final int BROADCAST_UNIT = 0xFE00;
    private static final int SLEEP_INHIBIT = 0x70;
    private static final int NODE_DISCOVERY = 0x71;
    private static final int TRENDING = 0x7E;
    private static final int RADIO_TEXT = 0x160;
    private static final Pattern REQUEST = Pattern.compile("([GgPp])([0-9A-F]{2})([0-9A-F]{4})([0-9A-F]*)");
    private static final Pattern MESSAGE_ID = Pattern.compile("<rpc\\b[^>]*\\bmessage-id=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("<filename>(.*?)</filename>", Pattern.DOTALL);
    private static final Pattern FILE_SERVER = Pattern.compile("<file-server>(.*?)</file-server>", Pattern.DOTALL);
    private static final String NETCONF_NS = "urn:ietf:params:xml:ns:netconf:base:1.0";
    private static final String NETCONF_BASE = "urn:ietf:params:netconf:base:1.0";
    private static final String EOM = "]]>]]>";
    private static final BaseEncoding HEX = BaseEncoding.base16();

    /** Profile defaults, "register wire-hex"; the role-dependent ones (104, 120, 1262, 1270) are set in fillDefaults. */
    private static final String[] COMMON = { "50 00", "51 002580080001", "52 1E", "68 00", "80 1E", "92 00000000",
            "97 35E8", "98 23", "99 14", "100 B8", "101 30362D34323138413033", "103 342D322D30", "105 4131",
            "107 3757C92038C5FF20", "108 00", "121 00", "122 01", "124 00", "125 0000", "288 0A", "289 0A", "290 0A",
            "291 1E01", "292 0000", "304 00", "305 00", "306 00", "307 00", "308 00", "320 00", "322 00", "323 00",
            "336 01", "512 FF00", "1987 00", "2032 00", "2033 02", "2034 00", "2152 00000000", "2280 00000000",
            "2304 30362D34323138413033", "2336 00065B123456", "2340 C0A8010AFFFFFF00C0A80101",
            "2359 3220646179732C20303331353432" };
    private static final String[] SD_ONLY = { "77 B8141E", "95 000D", "102 534439", "2360 01", "2481 01", "2487 00",
            "2538 0001" };
    private static final String[] TN_ONLY = { "102 5472616E734E455420393030", "1256 04D2", "1264 00", "1272 00000000",
            "1273 FF", "1296 03E8" };

    private static final class Unit {
        final int id;
        final long serial;
        final boolean sleepy;
        final Map<Integer, String> regs = new HashMap<>();
        final String[] text = { "", "" };
        int textField;
        int textCol;
        long awakeUntil;

        Unit(int id, long serial, boolean sleepy) {
            this.id = id;
            this.serial = serial;
            this.sleepy = sleepy;
        }

        boolean awake() {
            return !sleepy || System.currentTimeMillis() < awakeUntil;
        }
    }

    private final Map<Integer, Unit> units = new LinkedHashMap<>();
    private Unit master;
    private String profile = "TN";
    private String transport = "tcp";
    private String passphrase;
    private int port = -1;
    private int netconfPort = -1;
    private int delayMs = 10;
    private boolean consoleMode;
    private boolean refuseReprogram;
    private final AtomicInteger connections = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            usage();
        }
        DLinkMasterStandIn standIn = new DLinkMasterStandIn();
        standIn.load(args[0]);
        for (int i = 1; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                usage();
            }
            switch (args[i]) {
            case "--port": standIn.port = Integer.parseInt(args[i + 1]); break;
            case "--passphrase": standIn.passphrase = args[i + 1]; break;
            case "--netconf-port": standIn.netconfPort = Integer.parseInt(args[i + 1]); break;
            default: usage();
            }
        }
        standIn.run();
    }

    private static void usage() {
        System.err.println("usage: stubs.DLinkMasterStandIn <network file> [--port N] [--passphrase P] [--netconf-port M]");
        System.exit(2);
    }

    // ---- network file ----

    private void load(String file) throws IOException {
        List<String> later = new ArrayList<>();
        for (String raw : Files.readAllLines(Paths.get(file), UTF_8)) {
            String line = raw.replaceAll("(^|\\s)#.*$", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] t = line.split("\\s+");
            switch (t[0]) {
            case "listen": port = Integer.parseInt(t[t.length - 1]); break;
            case "transport": transport = t[1].toLowerCase(); break;
            case "passphrase": passphrase = line.substring(t[0].length()).trim(); break;
            case "profile": profile = t[1].toUpperCase(); break;
            case "delay-ms": delayMs = Integer.parseInt(t[1]); break;
            case "console-mode": consoleMode = "on".equalsIgnoreCase(t[1]); break;
            case "netconf-port": netconfPort = Integer.parseInt(t[1]); break;
            case "reprogram": refuseReprogram = "refuse".equalsIgnoreCase(t[1]); break;
            case "remote": addUnit(t, false); break;
            case "master":
                if (master == null) {
                    master = addUnit(t, true);
                    break;
                }
                later.add(line);
                break;
            default: later.add(line);
            }
        }
        if (master == null) {
            throw new IllegalArgumentException(file + ": no master line");
        }
        if (!profile.equals("SD") && !profile.equals("TN")) {
            throw new IllegalArgumentException(file + ": profile must be SD or TN");
        }
        units.values().forEach(this::fillDefaults);
        for (String line : later) {
            String[] t = line.split("\\s+", 4);
            if (t[0].equals("text") && t.length >= 3) {
                int field = Integer.parseInt(t[2]);
                if (field != 0 && field != 1) {
                    throw new IllegalArgumentException(file + ": text field must be 0 or 1: " + line);
                }
                targets(t[1], line).forEach(u -> u.text[field] = t.length > 3 ? t[3] : "");
            } else if (t.length == 3) {
                int reg = Integer.decode(t[1]);
                String value = t[2].toUpperCase();
                if (value.startsWith("X")) {
                    value = String.format("X%02X", value.length() == 1 ? 1 : Integer.parseInt(value.substring(1), 16));
                } else {
                    HEX.decode(value); // rejects odd length and non-hex
                }
                for (Unit u : targets(t[0], line)) {
                    u.regs.put(reg, value);
                }
            } else {
                throw new IllegalArgumentException(file + ": cannot read line: " + line);
            }
        }
    }

    private Unit addUnit(String[] t, boolean isMaster) {
        boolean sleepy = t.length > 3 && t[3].equalsIgnoreCase("sleepy");
        Unit u = new Unit(Integer.parseInt(t[1]), Long.parseLong(t[2]), sleepy && !isMaster);
        if (u.id <= 0 || u.id > 65000 || units.putIfAbsent(u.id, u) != null) {
            throw new IllegalArgumentException("bad or duplicate unit id " + t[1]);
        }
        if (u.serial < 0 || u.serial > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("serial out of range (4 octets, below 0x80000000): " + t[2]);
        }
        return u;
    }

    private List<Unit> targets(String target, String line) {
        switch (target) {
        case "master": return List.of(master);
        case "all": return new ArrayList<>(units.values());
        case "remotes": return remotes();
        default:
            Unit u = target.matches("\\d+") ? units.get(Integer.parseInt(target)) : null;
            if (u == null) {
                throw new IllegalArgumentException("unknown unit in line: " + line);
            }
            return List.of(u);
        }
    }

    private List<Unit> remotes() {
        return units.values().stream().filter(u -> u != master).collect(Collectors.toList());
    }

    private void fillDefaults(Unit u) {
        boolean sd = profile.equals("SD");
        boolean isMaster = u == master;
        for (String entry : Iterables.concat(Arrays.asList(COMMON), Arrays.asList(sd ? SD_ONLY : TN_ONLY))) {
            String[] kv = entry.split(" ");
            u.regs.put(Integer.parseInt(kv[0]), kv[1]);
        }
        u.regs.put(104, String.format("%08X", u.serial));
        u.regs.put(120, isMaster ? "01" : "00");
        if (!sd) {
            u.regs.put(1262, isMaster ? "00" : "01");
            u.regs.put(1270, isMaster ? "00000000" : String.format("0001%04X", master.id));
        }
    }

    // ---- DLink server ----

    private void run() throws IOException {
        if (port <= 0) {
            throw new IllegalArgumentException("no port: give a listen line or --port");
        }
        if (!Arrays.asList("tcp", "telnet", "tls").contains(transport)) {
            throw new IllegalArgumentException("transport must be tcp, telnet or tls");
        }
        if (transport.equals("tls") && passphrase == null) {
            throw new IllegalArgumentException("transport tls needs a passphrase");
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        logger.info("profile {}, master {} serial {}, remotes {}, {} on 127.0.0.1:{}", profile, master.id, master.serial,
                remotes().stream().map(u -> u.id + (u.sleepy ? " (sleepy)" : "")).collect(Collectors.toList()),
                passphrase != null ? "TLS-PSK" : "plain TCP", port);
        if (netconfPort > 0) {
            ServerSocket netconf = new ServerSocket(netconfPort, 50, loopback);
            logger.info("NETCONF on 127.0.0.1:{}{}", netconfPort, refuseReprogram ? " (reprogram refused)" : "");
            accept(netconf, "netconf", this::serveNetconf, true);
        }
        accept(new ServerSocket(port, 50, loopback), "dlink", this::serveDlink, false);
    }

    private interface Handler {
        void serve(Socket socket, String name) throws IOException;
    }

    private void accept(ServerSocket server, String kind, Handler handler, boolean background) {
        Runnable loop = () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    String name = kind + "#" + connections.incrementAndGet();
                    new Thread(() -> {
                        logger.info("{} connected from {}", name, s.getRemoteSocketAddress());
                        try (Socket socket = s) {
                            handler.serve(socket, name);
                        } catch (IOException | RuntimeException e) {
                            logger.info("{} ended: {}", name, e.toString());
                        }
                        logger.info("{} closed", name);
                    }, name).start();
                } catch (IOException e) {
                    logger.error("{} accept failed", kind, e);
                    return;
                }
            }
        };
        if (background) {
            new Thread(loop, kind + "-accept").start();
        } else {
            loop.run();
        }
    }

    private void serveDlink(Socket socket, String name) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        if (passphrase != null) {
            TlsServerProtocol tls = new TlsServerProtocol(in, out, new SecureRandom());
            tls.accept(pskServer(sha256(passphrase), name));
            in = tls.getInputStream();
            out = tls.getOutputStream();
            logger.info("{} TLS-PSK handshake done", name);
        }
        in = new BufferedInputStream(in);
        boolean console = consoleMode;
        String line;
        while ((line = readLine(in)) != null) {
            logger.info("{} > {}", name, line);
            List<String> replies;
            if (line.equalsIgnoreCase("CLOS")) {
                console = false;
                replies = List.of("DIAGNOSTICS CLOSED");
            } else if (console) {
                replies = List.of(">");
            } else {
                replies = answer(line, name);
            }
            for (String reply : replies) {
                sleep(delayMs);
                out.write((reply + "\r\n").getBytes(US_ASCII));
                out.flush();
                logger.info("{} < {}", name, reply);
            }
        }
    }

    /** Reads a line ended by CR or LF, skipping empty lines and TELNET commands; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\r' || c == '\n') {
                if (b.length() > 0) {
                    return b.toString();
                }
            } else if (c == 0xFF) {
                int cmd = in.read();
                if (cmd >= 0xFB && cmd <= 0xFE) {
                    in.read();
                }
            } else {
                b.append((char) c);
            }
        }
        return b.length() > 0 ? b.toString() : null;
    }

    private List<String> answer(String line, String name) {
        Matcher m = REQUEST.matcher(line);
        String rest = m.matches() ? m.group(4) : "";
        int regLength = rest.isEmpty() ? 0 : Character.digit(rest.charAt(0), 16) >= 8 ? 4 : 2;
        if (regLength == 0 || rest.length() < regLength) {
            logger.info("{} ignored (not a DLink request)", name);
            return List.of();
        }
        boolean active = Character.isUpperCase(m.group(1).charAt(0));
        boolean get = m.group(1).equalsIgnoreCase("G");
        int unit = Integer.parseInt(m.group(3), 16);
        int reg = Integer.parseInt(rest.substring(0, regLength), 16) & 0x7FFF;
        String data = rest.substring(regLength);
        synchronized (units) {
            if (unit == BROADCAST_UNIT) {
                return get ? List.of() : broadcast(active, reg, data);
            }
            Unit u = unit == GLOBAL_UNIT ? master : units.get(unit);
            if (u == null) {
                return List.of();
            }
            if (!get && reg == SLEEP_INHIBIT) {
                wake(u, data);
                return List.of(reply(active ? 'R' : 'r', u.id, reg, data));
            }
            if (!u.awake()) {
                logger.info("{} unit {} is asleep", name, u.id);
                return List.of();
            }
            return List.of(get ? get(u, active, reg) : put(u, active, Integer.parseInt(m.group(2), 16), reg, data));
        }
    }

    private String get(Unit u, boolean active, int reg) {
        String value = u.regs.get(reg);
        if (reg == RADIO_TEXT && (value == null || !value.startsWith("X"))) { // chunk of 16 at the cursor
            String text = u.text[u.textField];
            return reply(active ? 'R' : 'r', u.id, reg, hex(text.substring(Math.min(u.textCol, text.length()),
                    Math.min(u.textCol + 16, text.length()))));
        }
        if (value == null || value.startsWith("X")) {
            return reply(active ? 'X' : 'x', u.id, reg, value == null ? "01" : value.substring(1));
        }
        return reply(active ? 'R' : 'r', u.id, reg, value);
    }

    private String put(Unit u, boolean active, int length, int reg, String data) {
        if (reg == RADIO_TEXT) {
            int field = data.length() >= 4 ? Integer.parseInt(data.substring(0, 2), 16) : -1;
            if (field < 0 || field > 1 || data.length() % 2 != 0) {
                return reply(active ? 'X' : 'x', u.id, reg, "03");
            }
            u.textField = field;
            u.textCol = Integer.parseInt(data.substring(2, 4), 16);
            if (data.length() > 4 || length > 6) { // a write carries text (LEN 7 + n); the read cursor LEN 06
                String text = u.text[field];
                text = text.length() >= u.textCol ? text.substring(0, u.textCol) : Strings.padEnd(text, u.textCol, ' ');
                u.text[field] = text + new String(HEX.decode(data.substring(4)), US_ASCII);
            }
            return reply(active ? 'R' : 'r', u.id, reg, "");
        }
        u.regs.put(reg, data);
        return reply(active ? 'R' : 'r', u.id, reg, data);
    }

    private List<String> broadcast(boolean active, int reg, String data) {
        List<String> replies = new ArrayList<>();
        switch (reg) {
        case TRENDING:
            int regLength = data.isEmpty() ? 0 : Character.digit(data.charAt(0), 16) >= 8 ? 4 : 2;
            if (regLength == 0 || data.length() < regLength) {
                break;
            }
            int trended = Integer.parseInt(data.substring(0, regLength), 16) & 0x7FFF;
            for (Unit r : remotes()) {
                String value = r.regs.get(trended);
                if (r.awake() && value != null && !value.startsWith("X")) {
                    replies.add(reply('r', r.id, trended, value));
                }
            }
            break;
        case NODE_DISCOVERY:
            remotes().stream().filter(Unit::awake).forEach(r -> replies.add(reply(active ? 'R' : 'r', r.id, reg, "")));
            break;
        case SLEEP_INHIBIT:
            remotes().forEach(r -> wake(r, data));
            replies.add(reply(active ? 'R' : 'r', BROADCAST_UNIT, reg, data));
            break;
        default:
            remotes().forEach(r -> r.regs.put(reg, data));
        }
        return replies;
    }

    /** Register 0x70: the value is the time to stay awake in units of 10 ms. */
    private static void wake(Unit u, String data) {
        long tens = data.isEmpty() ? 0 : Long.parseLong(data, 16);
        u.awakeUntil = System.currentTimeMillis() + tens * 10;
    }

    private static String reply(char type, int unit, int reg, String data) {
        String r = reg < 0x80 ? String.format("%02X", reg) : String.format("%04X", reg | 0x8000);
        return String.format("%c%02X%04X%s%s", type, 2 + r.length() / 2 + data.length() / 2, unit, r, data);
    }

    private static String hex(String text) {
        return HEX.encode(text.getBytes(US_ASCII));
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- TLS-PSK ----

    private static byte[] sha256(String passphrase) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PSKTlsServer pskServer(byte[] psk, String name) {
        byte[] identity = "Client_identity".getBytes(US_ASCII);
        return new PSKTlsServer(new TlsPSKIdentityManager() {
            @Override
            public byte[] getHint() {
                return null;
            }

            @Override
            public byte[] getPSK(byte[] id) {
                if (Arrays.equals(id, identity)) {
                    return psk;
                }
                logger.info("{} unknown PSK identity {}", name, new String(id, US_ASCII));
                return null;
            }
        }) {
            @Override
            protected ProtocolVersion getMaximumVersion() { // the library's server default is TLS 1.1
                return ProtocolVersion.TLSv12;
            }

            @Override
            protected int[] getCipherSuites() {
                return new int[] { CipherSuite.TLS_PSK_WITH_AES_128_CBC_SHA, CipherSuite.TLS_PSK_WITH_AES_256_CBC_SHA };
            }
        };
    }

    // ---- NETCONF ----

    private void serveNetconf(Socket socket, String name) throws IOException {
        Reader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
        send(out, name, "<hello xmlns=\"" + NETCONF_NS + "\"><capabilities><capability>" + NETCONF_BASE
                + "</capability></capabilities></hello>");
        String msg;
        while ((msg = readMessage(in)) != null) {
            logger.info("{} > {}", name, msg);
            if (msg.contains("<hello")) {
                continue;
            }
            boolean close = msg.contains("<close-session");
            String body;
            if (close) {
                body = "<ok/>";
            } else if (msg.contains("<sd-remote-reprogram")) {
                String file = find(FILENAME, msg);
                String server = find(FILE_SERVER, msg);
                if (file.isEmpty() || server.isEmpty()) {
                    body = rpcError("application", "operation-failed", "filename and file-server are required");
                } else if (refuseReprogram) {
                    logger.info("{} reprogram requested: file={} server={} (refused)", name, file, server);
                    body = rpcError("application", "operation-failed", "reprogram refused by the device");
                } else {
                    logger.info("{} reprogram requested: file={} server={}", name, file, server);
                    body = "<ok/>";
                }
            } else {
                body = rpcError("protocol", "operation-not-supported", "only sd-remote-reprogram and close-session are supported");
            }
            send(out, name, "<rpc-reply message-id=\"" + find(MESSAGE_ID, msg) + "\" xmlns=\"" + NETCONF_NS + "\">" + body
                    + "</rpc-reply>");
            if (close) {
                return;
            }
        }
    }

    private static String rpcError(String type, String tag, String message) {
        return "<rpc-error><error-type>" + type + "</error-type><error-tag>" + tag
                + "</error-tag><error-message>" + message
                + "</error-message></rpc-error>";
    }

    private static void send(Writer out, String name, String msg) throws IOException {
        out.write(msg + EOM);
        out.flush();
        logger.info("{} < {}", name, msg);
    }

    /** Reads one message up to the NETCONF 1.0 end marker; null at end of stream. */
    private static String readMessage(Reader in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            b.append((char) c);
            if (b.length() >= EOM.length() && b.lastIndexOf(EOM) == b.length() - EOM.length()) {
                return b.substring(0, b.length() - EOM.length()).trim();
            }
        }
        return null;
    }

    private static String find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }
}
