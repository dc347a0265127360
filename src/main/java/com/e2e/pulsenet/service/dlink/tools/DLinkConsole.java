/*
 * Command-line tool for talking to DLink devices through a terminal server. args4j fills the
 * annotated fields of one DLinkConsole instance, and main passes that instance to static helpers
 * that read the options from it. ACTIVE and PASSIVE modes first start the CDI services, then open
 * a DLinkPersistentConnection. ACTIVE reads registers from one unit or from each unit listed in a
 * file. PASSIVE runs a repeating trending request for register 0x68. CONVERT opens no connection:
 * it only prints GET messages for the given registers and decodes the given message strings. On a
 * sleepy network, each unit's reads are framed by a wakeup sequence before and a cancel wakeup
 * after.
 */
package com.e2e.pulsenet.service.dlink.tools;

import com.e2e.pulsenet.common.model.dlink.DlinkConnectionType;
import com.e2e.pulsenet.service.dlink.common.DLinkPersistentConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkGetMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatException;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatter;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.monitoring.ConfigCommand;
import com.e2e.pulsenet.service.dlink.monitoring.LimitedConfigCommand;
import com.e2e.pulsenet.service.dlink.monitoring.PerfCommand;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.util.Level;
import com.e2e.pulsenet.service.dlink.util.LoggingOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.enterprise.inject.se.SeContainerInitializer;

import org.apache.commons.io.FileUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLinkConsole {
    /**
     * Passed as the first constructor argument of every connection in both connected modes; it has
     * no option, so it cannot be changed from the command line.
     */
    private final int maxConnectRetries = 3;

    /**
     * Picks which of a RegisterSet's three arrays getRegisters uses; it is consulted only when -g
     * is absent and -registerSet is also given.
     */
    private enum CollectionType {
        PERF, LIMITED_CONFIG, CONFIG
    }

    /**
     * Each constant bundles three register arrays taken from the monitoring command classes, one
     * per CollectionType; the getters return those arrays as stored.
     */
    private enum RegisterSet {
        TRANSNET(PerfCommand.TRANSNET_REGISTERS,
                LimitedConfigCommand.DLINK_TRANSNET_REGISTERS,
                ConfigCommand.DLINK_TRANSNET_REGISTERS);

        int[] perfRegisters;
        int[] limitedConfigRegisters;
        int[] configRegisters;

        RegisterSet(
                int[] perfRegisters,
                int[] limitedConfigRegisters,
                int[] configRegisters) {
            this.perfRegisters = perfRegisters;
            this.limitedConfigRegisters = limitedConfigRegisters;
            this.configRegisters = configRegisters;
        }

        public int[] getPerfRegisters() {
            return perfRegisters;
        }

        public int[] getLimitedConfigRegisters() {
            return limitedConfigRegisters;
        }

        public int[] getConfigRegisters() {
            return configRegisters;
        }
    }

    /**
     * Used only in ACTIVE mode as the third connection constructor argument; runDiscovery passes 1
     * there instead.
     */
    @Option(name = "-minDirectedRequestGap", usage = "(active) Min directed request gap (default 2000 ms)")
    private int directedRequestGap = 2000;

    @Option(name = "-sleepyNetwork", aliases = {"-s"}, usage = "(active) Sleepy network")
    private boolean sleepyNetwork = false;

    /**
     * This option and the next two are read only when -sleepyNetwork is set, and go straight into
     * sendWakeupSequence.
     */
    @Option(name = "-keepAwakeIterations", aliases = {"-ki"}, usage = "(active) Number of times to send keep awake message (default 44 times)")
    int keepAwakeIterations = 44;

    @Option(name = "-keepAwakeDelay", aliases = {"-kd"}, usage = "(active) Delay between consecutive keep awake messages - (default 500 ms)", metaVar = "[delay]")
    int keepAwakeDelay = 500;

    @Option(name = "-sleepInhibitTimeout", aliases = {"-kt"}, usage = "(active) Sleep inhibit timeout (in ms) - default 655350", metaVar = "[timeout]")
    int sleepInhibitTimeout = 655350;

    @Option(name = "-host", aliases = {"-h"}, required = true, usage = "(required) Terminal Server IP", metaVar = "[ip]")
    String host;

    @Option(name = "-port", aliases = {"-p"}, usage = "(required) port number", metaVar = "[port]", required = true)
    int port = 9999;

    /**
     * Read in ACTIVE mode when no usable -file is given, and in CONVERT mode as the address of
     * every generated GET message.
     */
    @Option(name = "-unit", aliases = {"-u"}, usage = "(Active) Unit ID", metaVar = "[id]")
    int unitAddress = 0xFEFF;

    @Option(name = "-connectionType", aliases = {"-c"}, metaVar = "[TELNET|TCP|TLS]", usage = "connection type (default = TCP)")
    private DlinkConnectionType globalConnectionType = DlinkConnectionType.TCP;

    /**
     * Read line by line with Integer.parseInt, so each line must be a decimal address; a blank or
     * hex line throws NumberFormatException, which ends the run after the finally block
     * disconnects.
     */
    @Option(name = "-file", usage = "A file containing a list of unit addresses to monitor", metaVar = "[file]")
    File file;

    enum Mode {
        PASSIVE, ACTIVE, CONVERT
    }

    @Option(name = "-mode", aliases = {"-m"}, usage = "(required) Execution mode", metaVar = "[passive|active|convert]", required = true)
    Mode consoleMode = Mode.ACTIVE;

    /**
     * Only CONVERT mode reads this list; each entry is parsed separately.
     */
    @Option(name = "-messages", aliases = {"-M"}, usage = " Dlink messages to decode", handler = StringArrayOptionHandler.class)
    List<String> dlinkMessagesToDecode;

    /**
     * Hex values with an optional lowercase "0x" prefix; when present they take precedence over
     * -registerSet and the default list.
     */
    @Option(name = "-registers", aliases = {"-g"}, usage = "(Active) Register(s) to retrieve", handler = StringArrayOptionHandler.class, metaVar = "[register1 register2 ...]")
    List<String> registers;

    @Option(name = "-registerSet", aliases = {"-G"}, usage = "Register set to retrieve", metaVar = "[TRANSNET]")
    RegisterSet registerSet;

    @Option(name = "-collectionType", aliases = {"-C"}, usage = "Collection type to retrieve", metaVar = "[PERF|LIMITED_CONFIG|CONFIG]")
    CollectionType collectionType;

    /**
     * Only runDiscovery reads this, handing it to the connection before the trending request
     * starts.
     */
    @Option(name = "-repeatTrendingInterval", aliases = {"-rt"}, usage = "(Passive) Trend request repeat interval (defaut=1000ms)", metaVar = "<interval>")
    int repeatTrendingInterval = 1000;

    /**
     * Second constructor argument of the connection in both ACTIVE and PASSIVE modes.
     */
    @Option(name = "-requestTimeout", aliases = {"-t"}, usage = "Request timeout")
    int directedTimeout = 2500;

    /**
     * Upper bound on attempts per register in processUnit; a value below 1 sends no request, so
     * every register is logged as a null response.
     */
    @Option(name = "-retries", aliases = {"-r"}, usage = "(Active) Maximum number of times we attempt to retrieve a register (default=3)")
    int retries = 3;

    /**
     * Class.toString prefixes "class ", so the logger names are "class
     * com.e2e...DLinkConsole.console" and ".spystream"; logging configuration must match those
     * exact names.
     */
    public static final Logger logger = LoggerFactory.getLogger(DLinkConsole.class + ".console");
    private static final Logger spystreamLogger = LoggerFactory
            .getLogger(DLinkConsole.class + ".spystream");

    
    public static void main(String[] args) throws IOException {
        final DLinkConsole console = new DLinkConsole();
        CmdLineParser parser = new CmdLineParser(console);
        parser.setUsageWidth(160);

        try {
            // Fills the annotated fields of console; a missing required option or a bad value
            // lands in the catch, which prints usage and exits with status 1.
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: java -jar DLinkConsole [options...] arguments...");
            parser.printUsage(System.err);
            System.err.println("The Dlink Console tool can be used in one of two modes:");
            System.err.println("PASSIVE: In this mode, a broadcast message is sent out requesting trending data for register 0x68");
            System.err.println("         The message is resent with a user-specified delay.  The originating unit IDs are output");
            System.err.println("         for all received responses.  The user can discover the unit IDs of all devices underneath");
            System.err.println("         a particular master in this mode");
            System.err.println("ACTIVE:  In this mode, the user specifies a unit id and one or more registers to retrieve");
            System.err.println("         Directed requests are sent that retrieve each register and the response is printed out");
            System.err.println("Example (passive) - the command:");
            System.err.println("   java -jar dlink-console-1_0_2.jar -m PASSIVE -h 10.4.114.47 -p 10000 -rt 5000");
            System.err.println("will send a repeating trending request every 5 seconds to 10.4.114.47:10000 and outputs the unit IDs");
            System.err.println("of responding devices");
            System.err.println("Example (active) - the command: ");
            System.err.println("   java -jar dlink-console-1_0_2.jar -m ACTIVE -h 10.4.114.47 -u 1547 -p 10000 -g 0x65 -g 0x68 -g 0x78");
            System.err.println("will retrieve registers 0x65, 0x68 and 0x78 from the master at 10.4.114.47:10000");
            System.err.println("with unit ID 1547.");
            System.err.println("Example (convert) - the command: ");
            System.err.println("   java -jar dlink-console-1_0_2.jar -m CONVERT -h 10.4.38.121 -c TCP -u 1000 -p 15001 -g 0x4f6 -M R070EEF680013BDFF");
            System.err.println("will output the active GET command for register 0x4f6 (which can be sent to a dlink master).");
            System.err.println("It will also parse and output the dlink response (R070EEF680013BDFF)");
            System.exit(1);
        }

        logger.info("Terminal server address: {}:{}", console.host, console.port);
        logger.info("Execution mode: {}", console.consoleMode);
        logger.info("DLink connecton type: {}", console.globalConnectionType);

        // CONVERT skips startServices because it never opens a connection; the other two modes
        // need the services before a connection is built.
        switch (console.consoleMode) {
            case ACTIVE:
                startServices();
                getRegisters(console);
                break;

            case PASSIVE:
                startServices();
                runDiscovery(console);
                break;

            case CONVERT:
                convertDLinkMessages(console);
                break;

            default:
                break;
        }

    }

    /**
     * The connection reaches DlinkServiceLocator, whose getters work once the CDI container has built its
     * Services bean: start the container (neither the platform nor the broker) and create that bean.
     */
    private static void startServices() {
        SeContainerInitializer.newInstance().initialize().select(DlinkServiceLocator.Services.class).get().toString();
    }

    /**
     * Runs two independent passes, encoding and then decoding; either list may be absent, and each
     * absence is only logged.
     */
    private static void convertDLinkMessages(DLinkConsole console) {
        if (console.registers != null) {
            logger.info("BEGIN Converting user requested registers to DLink messages");
            for (String nextRegister : console.registers) {
                // Only the lowercase prefix is stripped before base-16 parsing, e.g. "0x4f6"
                // becomes "4f6", which is 1270; "0X4F6" would throw NumberFormatException and stop
                // the loop.
                int register = Integer.parseInt(nextRegister.replaceAll("0x", ""), 16);
                DLinkGetMsg dLinkGetMsg = new DLinkGetMsg(true, console.unitAddress, register);
                // Logs the formatted wire string and the message's toString, separated by "|".
                logger.info("{}|{}", DLinkMsgFormatter.print(dLinkGetMsg), dLinkGetMsg);
            }
            logger.info("END Converting user requested registers to DLink messages");
        } else {
            logger.info("No registers found to convert (you can specify some via -g)");
        }

        if (console.dlinkMessagesToDecode != null) {

            logger.info("BEGIN Decoding user-supplied DLink messages");
            for (String nextMessage : console.dlinkMessagesToDecode) {
                try {
                    // A string that cannot be parsed is logged as unrecognized, and the loop moves
                    // on to the next one.
                    DLinkMsg msg = DLinkMsgFormatter.parse(nextMessage);
                    logger.info("{}|{}", nextMessage, msg);
                } catch (DLinkMsgFormatException e) {
                    logger.info("Unrecognized message: {}", nextMessage);
                }
            }

            logger.info("END Decoding user-supplied DLink messages");
        } else {
            logger.info("No dlink messages specified to decode (you can specify some via -M)");
        }
    }

    private static void getRegisters(DLinkConsole console) throws IOException {
        Objects.requireNonNull(console);

        // Unlike runDiscovery, this connection uses the user's request gap and 30000 as its fourth
        // argument.
        DLinkPersistentConnection connection = new DLinkPersistentConnection(console.maxConnectRetries, console.directedTimeout, console.directedRequestGap, 30000,
                console.globalConnectionType, null);
        // Default registers, used when neither -g nor a register set and collection type are given
        int[] registers = new int[]{0x65, 0x66, 0x900, 0x67, 0x68, 0x69, 0x6b, 0x6c, 0x7f0, 0x7d, 0x7c, 0x7a, 0x79, 0x78, 0x64, 0x63, 0x62, 0x61, 0x5c, 0x44, 0x32, 0x33, 0x34, 0x120, 0x121, 0x122, 0x123, 0x124, 0x130, 0x131, 0x132, 0x133, 0x134, 0x142, 0x143, 0x200, 0x4ee, 0x920, 0x924, 0x9b1, 0x937, 0x160, 0x510, 0x5f, 0x7c3, 0x7f1, 0x868, 0x8e8, 0x7f2};
        // Register choice precedence: explicit -g list first, then a register set, which needs
        // both -G and -C, otherwise the default array above.
        if (console.registers != null) {
            registers = parseHexStrings(console.registers);
        } else if (console.registerSet != null && console.collectionType != null) {
            switch (console.collectionType) {
                case CONFIG:
                    registers = console.registerSet.getConfigRegisters();
                    break;

                case LIMITED_CONFIG:
                    registers = console.registerSet.getLimitedConfigRegisters();
                    break;

                case PERF:
                    registers = console.registerSet.getPerfRegisters();
                    break;

                default:
                    break;
            }
        }

        logger.info("Retrieving registers: {} ", Arrays.toString(registers));

        // Traffic written to the spy stream is logged at INFO on the spystream logger; the
        // BufferedOutputStream holds bytes until it is flushed or its buffer fills.
        connection.registerSpyStream(new BufferedOutputStream(new LoggingOutputStream(spystreamLogger, Level.INFO)));
        try {
            // A connect failure propagates out of getRegisters to main after the finally block has
            // tried to disconnect.
            connection.connect(ConnectionId.getConnectionId(console.host, console.port));
            // Checked only when the JVM runs with assertions enabled (-ea).
            assert connection.isConnected();
            List<String> list;

            // A path that is missing or is a directory silently falls back to the single unit from
            // -unit.
            if (console.file != null && console.file.isFile() && console.file.exists()) {
                // This FileUtils overload reads with the platform default charset.
                list = FileUtils.readLines(console.file);
                logger.info("Querying {} units", list.size());

                for (String unitAddress : list) {
                    logger.info("Processing next unit: {}", unitAddress);
                    // Units are handled one after another over the same connection, so one slow
                    // unit delays every later one.
                    processUnit(console, connection, registers, unitAddress);
                }
            } else {
                logger.info("Processing single unit: {}", console.unitAddress);
                processUnit(console, connection, registers, String.valueOf(console.unitAddress));
            }
        } finally {
            // A disconnect failure is only printed, so it never replaces the outcome of the run.
            try {
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        assert !connection.isConnected();

    }

    /**
     * Reads every register for one unit, keeps counts of non-null, successful and failed
     * responses, and logs one summary line.
     */
    private static void processUnit(DLinkConsole console, DLinkPersistentConnection connection, int[] registers, String unitAddress) {
        // Parsed outside the per-register try, so a non-numeric address escapes to getRegisters
        // instead of being printed and skipped.
        int unitAddressAsInt = Integer.parseInt(unitAddress);
        boolean deviceAwoken = false;

        // On a sleepy network a failed wakeup skips the register reads, but the cancel wakeup at
        // the end is still sent.
        if (console.isSleepyNetwork()) {

            deviceAwoken = sendKeepAwake(console, connection, unitAddress);

            if (!deviceAwoken) {
                logger.warn("Result: device {} failed to respond to keep awake request", unitAddress);
            }
        }

        boolean deviceAwakeOnSleepModeNetwork = console.isSleepyNetwork() && deviceAwoken;

        // Reads run either on a normal network or on a sleepy one once the wakeup succeeded.
        if (!console.isSleepyNetwork() || deviceAwakeOnSleepModeNetwork) {
            int numRegisters = registers.length;
            int nonNullResponses = 0;
            int successfulResponses = 0;
            int failureResponses = 0;

            for (int reg : registers) {
                try {
                    String registerStrValue = String.format("0x%X", reg);
                    logger.info("Getting register: " + registerStrValue);

                    DLinkResponseMsg response = null;
                    int counter = 1;

                    // Repeats the request until DLinkUtils.isSuccessMsg accepts the response or
                    // the attempts are used up; with retries=3, the attempts run with counter 1, 2
                    // and 3, and the loop exits with counter 4.
                    while (!DLinkUtils.isSuccessMsg(response) && counter <= console.retries) {
                        response = connection.getRegisterValue(unitAddressAsInt, reg, true, null);
                        counter++;
                    }

                    // A non-null response is counted even when it reports failure; a null response
                    // is counted in neither the success nor the failure total.
                    if (response != null) {
                        // counter has already moved past the last attempt
                        logger.info("Response (on try " + (counter - 1) + ") unit: " + unitAddress + " => " + response.toString());
                        nonNullResponses++;

                        if (response.isSuccess()) {
                            successfulResponses++;
                        } else {
                            failureResponses++;
                        }
                    } else {
                        logger.warn("Null response unit: " + unitAddress + " getting register: " + registerStrValue);
                    }

                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The percentage reports non-null responses out of all registers attempted, not
            // successes.
            logger.info("Result: Unit: {}, collectionType: {}, Responses received: {} out of {} registers ({} %) - {} successful, {} failures",
                    unitAddress,
                    console.collectionType == null ? "UNSPECIFIED" : console.collectionType,
                    nonNullResponses,
                    numRegisters,
                    getPercentage(nonNullResponses, numRegisters),
                    successfulResponses,
                    failureResponses);

        }

        // Sent on every sleepy-network unit, including one whose wakeup failed.
        if (console.isSleepyNetwork()) {
            logger.info("Completed register collection from unit: Sending cancel wakeup {}", unitAddress);
            sendCancelWakeup(connection, unitAddress);
        }
    }

    /**
     * 100d forces double arithmetic, and "##" keeps no decimals, rounding half-even: 45 of the 49
     * default registers gives 91.836…, printed as "92". A total of 0 gives NaN rather than an
     * exception.
     */
    private static String getPercentage(int value, int total) {
        double percentage = value * 100d / total;
        DecimalFormat format = new DecimalFormat("##");

        return format.format(percentage);
    }

    /**
     * Errors are logged and swallowed, so a failed cancel never stops processing of the remaining
     * units.
     */
    private static void sendCancelWakeup(DLinkPersistentConnection connection, String unitAddress) {
        try {
            connection.sendCancelWakeup(Integer.parseInt(unitAddress), true);
        } catch (IOException e) {
            logger.warn("Error sending wakeup sequence to " + unitAddress, e);
        }
    }

    /**
     * Returns true whenever sendWakeupSequence completes without IOException; the result decides
     * whether processUnit reads any registers.
     */
    private static boolean sendKeepAwake(DLinkConsole console, DLinkPersistentConnection connection, String unitAddress) {
        try {
            logger.info("Sending keep awake to unit {}: iterations={}, delay={}, sleepInhibitTimeout={}", unitAddress, console.keepAwakeIterations, console.keepAwakeDelay, console.sleepInhibitTimeout);
            connection.sendWakeupSequence(Integer.parseInt(unitAddress), true, console.keepAwakeIterations, console.keepAwakeDelay, console.sleepInhibitTimeout);
            return true;
        } catch (IOException e) {
            logger.warn("Error sending wakeup sequence to " + unitAddress, e);
            return false;
        }
    }

    private boolean isSleepyNetwork() {
        return this.sleepyNetwork;
    }

    /**
     * A null or empty list gives an empty array. Otherwise it uses the same lowercase "0x"
     * stripping as CONVERT mode, and an unparseable entry throws before any connection is opened.
     */
    private static int[] parseHexStrings(List<String> registers) {
        if (registers == null || registers.isEmpty()) {
            return new int[]{};
        }

        int[] array = new int[registers.size()];

        for (int i = 0; i < registers.size(); i++) {
            array[i] = Integer.parseInt(registers.get(i).replaceAll("0x", ""), 16);
        }

        return array;
    }

    /**
     * Connect errors are only printed, so the trending request is still attempted on an
     * unconnected connection, and disconnect runs afterwards either way.
     */
    private static void runDiscovery(DLinkConsole console) {
        Objects.requireNonNull(console);
        // Uses 1 as the request gap and 300 as the fourth argument, unlike the 30000 used in
        // ACTIVE mode.
        DLinkPersistentConnection connection = new DLinkPersistentConnection(console.maxConnectRetries, console.directedTimeout, 1, 300,
                console.globalConnectionType, null);

        try {
            connection.connect(ConnectionId.getConnectionId(console.host, console.port));
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        assert connection.isConnected();

        try {
            logger.info("Getting passive responses");
            // Must be set before the trending call so that the repeat interval given by -rt
            // applies to it.
            connection.setDiscoveryPassiveRepeatTrendingInterval(console.repeatTrendingInterval);
            connection.getTrendingRegisterValuesTest(0x68, true, new HashMap<>(),
                    new AtomicBoolean(false));
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Disconnect is attempted unconditionally, even when connect or the trending request
        // failed.
        try {
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        assert !connection.isConnected();

    }

}
