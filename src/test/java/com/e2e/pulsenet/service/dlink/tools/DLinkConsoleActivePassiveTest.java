package com.e2e.pulsenet.service.dlink.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import com.e2e.pulsenet.service.dlink.common.DLinkPersistentConnection;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import stubs.StandIns;

/** The console's ACTIVE and PASSIVE modes against the sample network (TN master 3823, remotes 1001-1003). */
public class DLinkConsoleActivePassiveTest {

    private static String port;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        port = String.valueOf(StandIns.start("stubs/data/network/sample-network.txt", "--netconf-port", "0"));
    }

    @Test
    public void activeReadsEachRegisterOfEachUnitAndCountsReplies() throws Exception {
        File units = folder.newFile("units.txt");
        // One unit that is in the sample network and one that is not, so the results show both a
        // reply and silence.
        Files.write(units.toPath(), Arrays.asList("1001", "4242"));
        // The logger name is built from Class.toString, which begins with "class ", so it matches
        // only a logger named the same way; two -g options give the "out of 2 registers" in the
        // results.
        List<String> lines = captureWhile(DLinkConsole.class + ".console", () -> DLinkConsole.main(new String[] { "-m", "ACTIVE",
                "-h", "127.0.0.1", "-p", port, "-file", units.getPath(), "-g", "0x68", "-g", "0x9b1", "-t", "300",
                "-minDirectedRequestGap", "0" }), null);
        // The reply on the first try must name unit 1001 and the register it read.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("Response (on try 1) unit: 1001 => ")
                && l.contains("unit: 1001 (0x03E9), reg: 0x68") && l.contains("[1001001]")));
        // 2481 is not a TN register: a failure reply, retried, then counted as a failure
        assertTrue(lines.toString(), lines.contains("Result: Unit: 1001, collectionType: UNSPECIFIED, "
                + "Responses received: 2 out of 2 registers (100 %) - 1 successful, 1 failures"));
        // 4242 is not in the network: no reply at all
        assertTrue(lines.toString(), lines.contains("Result: Unit: 4242, collectionType: UNSPECIFIED, "
                + "Responses received: 0 out of 2 registers (0 %) - 0 successful, 0 failures"));
    }

    @Test
    public void passiveLogsTheRemotesThatAnswerTheRepeatedTrendingRequest() throws Exception {
        // PASSIVE mode does not return, so it runs on its own thread while the test watches the
        // log.
        Thread console = new Thread(() -> {
            try {
                DLinkConsole.main(new String[] { "-m", "PASSIVE", "-h", "127.0.0.1", "-p", port, "-rt", "500" });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "passive-console");
        console.setDaemon(true); // runs until the process stops, as on the command line
        // This logger is named with getName, unlike the console's; the wait ends at six responses,
        // two rounds from the three remotes, or after 20 s.
        List<String> lines = captureWhile(DLinkPersistentConnection.class.getName(), console::start,
                l -> l.stream().filter(s -> s.startsWith("UnitID responded: ")).count() >= 6);
        // the repeated request went out twice at least: each remote is logged again with its count
        for (String unit : new String[] { "1001", "1002", "1003" }) {
            // Each remote must have been logged once with count 1 and, below, at least one with
            // count 2, proving a second round went out.
            assertTrue(lines.toString(), lines.contains("UnitID responded: " + unit + " count: 1"));
        }
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("UnitID responded: 100[123] count: 2")));
        // Interrupts the repeater by thread name so that it stops sending into later tests; the
        // console thread itself is left, as a daemon.
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("pn-TrendingSenderRepeater"))
                .forEach(Thread::interrupt);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so DLinkConsole.main can be passed
     * directly.
     */
    private interface Action {
        void run() throws Exception;
    }

    /** Runs the action and collects the logger's messages, until done holds (within 20 s) if given. */
    private static List<String> captureWhile(String loggerName, Action action, java.util.function.Predicate<List<String>> done)
            throws Exception {
        // The cast needs SLF4J to be bound to logback, since addAppender is logback's and not part
        // of the SLF4J interface.
        Logger logger = (Logger) LoggerFactory.getLogger(loggerName);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            action.run();
            // With done null the loop does not run and only the action's own messages are
            // returned; otherwise it polls every 100 ms and, after 20 s, returns what it has
            // without failing, so the assertions report the lines seen.
            for (long end = System.currentTimeMillis() + 20000; done != null && !done.test(messages(appender))
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            return messages(appender);
        } finally {
            // Detaching in finally keeps a failed action from leaving the appender attached to a
            // logger other tests share.
            logger.detachAppender(appender);
        }
    }

    private static List<String> messages(ListAppender<ILoggingEvent> appender) {
        synchronized (appender) { // appends hold the appender's lock
            // Copying under the lock means a console thread still logging cannot change the list
            // during the copy.
            return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        }
    }
}
