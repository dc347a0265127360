/*
 * These tests cover SpyStreamParser: main turns a spy capture file into an output file with one
 * described line per frame, and processLine splits a single capture line holding several frames
 * into one output line per frame, joined by newlines. The capture in the first test is written by
 * a real SpyStream. A malformed frame makes processLine throw an IOException whose cause is the
 * DLinkMsgFormatException.
 */
package com.e2e.pulsenet.service.dlink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e2e.pulsenet.service.dlink.common.SpyStream;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpyStreamParserTest {

	/**
	 * The time stamp and separator that begin each capture line; processLine receives whole
	 * capture lines like this.
	 */
	private static final String TIME = "2024-05-06 07:08:09.123|";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesEachCapturedFrameWithItsDescription() throws Exception {
		File capture = tmp.newFile("capture.txt");
		File output = new File(tmp.getRoot(), "parsed.txt");
		SpyStream spy = new SpyStream(new BufferedOutputStream(new FileOutputStream(capture)));
		spy.writeToSpyStream("G030EEF68");
		spy.writeToSpyStream("R070EEF680013BDFF");
		// Ended before parsing: the capture goes through a BufferedOutputStream, so its frames may
		// not be in the file until the stream is flushed or closed.
		spy.stopSpySession();

		// The first argument is the capture to read, the second the file to write.
		SpyStreamParser.main(new String[] { capture.getPath(), output.getPath() });

		List<String> lines = Files.readAllLines(output.toPath());
		// Two frames written give exactly two output lines, each beginning with its raw frame.
		assertEquals(lines.toString(), 2, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("G030EEF68|GET (active)"));
		assertTrue(lines.get(1), lines.get(1).startsWith("R070EEF680013BDFF|RESPONSE (active)") && lines.get(1).contains("[1293823]"));
	}

	@Test
	public void severalFramesOnALineGiveOneOutputLineEach() throws Exception {
		// Two frames back to back in one line give two output lines, split here on the newline.
		String[] out = SpyStreamParser.processLine(TIME + "R070EEF680013BDFFR0703E968000F4629| (malformed message) ").split("\n");
		assertEquals(2, out.length);
		assertTrue(out[0], out[0].startsWith("R070EEF680013BDFF|RESPONSE") && out[0].contains("[1293823]"));
		assertTrue(out[1], out[1].startsWith("R0703E968000F4629|RESPONSE") && out[1].contains("[1001001]"));
	}

	@Test
	public void malformedFrameEndsTheRunWithTheFormatError() throws Exception {
		// Both a frame of bad hex and a line of plain text must end in the format error.
		for (String frame : new String[] { "G03ZZ", "DIAGNOSTICS CLOSED" }) {
			try {
				SpyStreamParser.processLine(TIME + frame + "| (malformed message) ");
				fail(frame);
			} catch (IOException e) {
				// The format error arrives as the cause of an IOException, not thrown directly.
				assertTrue(frame + ": " + e.getCause(), e.getCause() instanceof DLinkMsgFormatException);
			}
		}
	}
}
