/*
 * This test runs the console's CONVERT mode and checks the lines it logs: each register given with
 * -g appears as a GET frame, each -M message is decoded into a RESPONSE line, and an unparseable
 * message is reported rather than thrown. A ListAppender on the console logger collects the
 * messages and is detached in finally.
 */
package com.e2e.pulsenet.service.dlink.tools;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class DLinkConsoleConvertTest {

    @Test
    public void convertPrintsGetFramesAndDecodesResponses() throws Exception {
        // Same logger name as the ACTIVE test, built from Class.toString.
        Logger console = (Logger) LoggerFactory.getLogger(DLinkConsole.class + ".console");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        console.addAppender(appender);
        try {
            // Host, port and unit are passed, but the assertions cover only the printed frames, so
            // the test makes no connection of its own.
            DLinkConsole.main(new String[] { "-m", "CONVERT", "-h", "127.0.0.1", "-p", "10000", "-u", "1000",
                    "-g", "0x4f6", "-g", "0x68", "-M", "R070EEF680013BDFF", "-M", "ZZ" });
        } finally {
            console.detachAppender(appender);
        }
        // Read after detaching; the list keeps everything logged while main ran.
        List<String> lines = appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("G0403E884F6|GET (active)")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("G0303E868|")));
        assertTrue(lines.toString(), lines.stream().anyMatch(
                l -> l.startsWith("R070EEF680013BDFF|") && l.contains("unit: 3823") && l.contains("[1293823]")));
        // "ZZ" is not a frame, and the mode logs it as unrecognized and goes on.
        assertTrue(lines.toString(), lines.contains("Unrecognized message: ZZ"));
    }
}
