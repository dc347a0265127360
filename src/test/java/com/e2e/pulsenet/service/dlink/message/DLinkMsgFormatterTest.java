/*
 * Round-trips DLink frames through the formatter's print and parse methods. Going by the asserted
 * values, a frame is a type letter (uppercase when active, lowercase otherwise), a two-digit octet
 * count, the unit address in two octets, the register and the value. A register above one octet is
 * written in two octets with the top bit set, so 0x4F6 appears as 84F6. Malformed text must raise
 * DLinkMsgFormatException.
 */
package com.e2e.pulsenet.service.dlink.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * Print and parse of the DLink frames, and the value codecs the registers use.
 */
public class DLinkMsgFormatterTest {

    @Test
    public void getFramesWithTwoAndFourDigitRegisters() throws Exception {
        assertEquals("g03FEFF68", DLinkMsgFormatter.printGet(0xFEFF, 0x68, false));

        // 03E8 is unit 1000 and 84F6 is register 0x4F6 with its top bit set; the count 04 covers
        // those four octets.
        DLinkMsg msg = DLinkMsgFormatter.parse("G0403E884F6");
        assertEquals(DLinkMsg.Type.GET, msg.getType());
        assertTrue(msg.isActive());
        assertEquals(1000, msg.getUnitAddr());
        assertEquals(0x4F6, msg.getRegister());
        assertEquals(0x68, DLinkMsgFormatter.parse("g03FEFF68").getRegister());
        assertFalse(DLinkMsgFormatter.parse("g03FEFF68").isActive());
    }

    @Test
    public void putFramesCarryTheRegisterCodecValue() throws Exception {
        DLinkPutMsg put = new DLinkPutMsg(true, 1001, 0x70, new DLinkVariable[] { new IntDLinkVariable(0xFFFF) });
        // Five octets: unit 0x03E9 (1001), register 0x70 and the two-octet value 0xFFFF.
        assertEquals("P0503E970FFFF", DLinkMsgFormatter.print(put));

        DLinkPutMsg parsed = DLinkMsgFormatter.parsePut("P0503E970FFFF");
        assertEquals(1001, parsed.getUnitAddr());
        assertEquals(0x70, parsed.getRegister());
        assertEquals(65535, parsed.getIntValue());
    }

    @Test
    public void successAndFailureResponses() throws Exception {
        // X marks a failure response for unit 0x0EEF; 89B1 is register 0x9B1, followed by the one
        // value octet 01.
        DLinkResponseMsg failure = DLinkMsgFormatter.parseResponse("X050EEF89B101");
        assertFalse(failure.isSuccess());
        assertEquals(0x9B1, failure.getRegister());
        assertEquals(1, failure.getIntValue());
        assertEquals("X050EEF89B101", DLinkMsgFormatter.print(failure));
        // The same frame with the active flag false prints a lowercase x.
        assertEquals("x050EEF89B101",
                DLinkMsgFormatter.print(new DLinkResponseMsg(false, 3823, 0x9B1, false, new IntDLinkVariable(1))));

        DLinkResponseMsg trend = DLinkMsgFormatter.parseResponse("r0703E968000F4629");
        assertFalse(trend.isActive());
        // The lowercase r gives an inactive response, and the value octets 000F4629 are 1001001.
        assertEquals(1001001, trend.getIntValue());
    }

    @Test
    public void valueCodecs() throws Exception {
        // signed 1 octet, string, baud (3+1+1+1 octets), two 32-bit integers
        assertEquals(-103, DLinkMsgFormatter.parseResponse("R04090C6499").getIntValue());
        assertEquals("TransNET 900", DLinkMsgFormatter.parseResponse("R0F0EEF665472616E734E455420393030").getStringValue());
        // 0x002580 is 9600; the next three octets come back as 8, Even and 1.
        assertEquals("[9600, 8, Even, 1]",
                Arrays.toString(DLinkMsgFormatter.parseResponse("R09090C33002580080101").getValues()));
        DLinkVariable[] freqs = DLinkMsgFormatter.parseResponse("R0B03E96B3757C92038C5FF20").getValues();
        // 0x3757C920 is 928500000 and 0x38C5FF20 is 952500000, each read from four octets.
        assertArrayEquals(new long[] { 928500000L, 952500000L }, new long[] { freqs[0].toLong(), freqs[1].toLong() });
        // Register 100 is 0x64; the value 0x99 is 153, read signed as 153 - 256 = -103, and
        // printing -103 gives back the same single octet.
        assertEquals("R04090C6499", DLinkMsgFormatter.print(new DLinkResponseMsg(true, 0x090C, 100, true, new IntDLinkVariable(-103))));
        // 12400 is 0x3070, so the value takes two octets and the count becomes 05.
        assertEquals("R05090C613070", DLinkMsgFormatter.print(new DLinkResponseMsg(true, 0x090C, 0x61, true, new IntDLinkVariable(12400))));
    }

    @Test
    public void alarmWordsReadUnsignedWhateverTheirWidth() throws Exception {
        // register 92, bit 7 alone: the codec writes the fewest octets that hold it
        String frame = DLinkMsgFormatter.print(new DLinkResponseMsg(true, 1003, 92, true, new IntDLinkVariable(0x80)));
        // 0x80 fits in one octet, giving count 04 for unit 0x03EB (1003) and register 0x5C (92).
        assertEquals("R0403EB5C80", frame);
        // Read back as 128 rather than -128, unlike the signed one-octet register 100 above; the
        // two-octet 0x8000 likewise stays 32768.
        assertEquals(0x80, DLinkMsgFormatter.parseResponse(frame).getIntValue());
        assertEquals(0x8000, DLinkMsgFormatter.parseResponse("R0503EB5C8000").getIntValue());
    }

    @Test
    public void malformedFramesAreRejected() {
        // "G0" ends inside the count, and "R05090C" announces five octets but carries only two.
        for (String text : new String[] { "G0", "R05090C" }) {
            try {
                DLinkMsgFormatter.parse(text);
                fail("parsed " + text);
            } catch (DLinkMsgFormatException expected) {
                // the codec refuses it
            }
        }
    }
}
