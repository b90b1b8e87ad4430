/*
 * Checks the byte buffer, the hex formatter and the countdown timer through the calls the comm
 * code makes on them. A frame is built, dumped as hex, cut, and parsed back from hex. Ints, shorts
 * and bytes are formatted as fixed-width hex, and a short timer is waited out. The other tests
 * check that bad hex and out-of-range edits throw and leave the buffer as it was, and how a timer
 * reports an endless expiry and one already in the past.
 */
package com.alnolix.de.jutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolix.de.jbase.InvalidValueException;

import org.junit.Test;

/** Job N4: ByteBuffer, StringUtil and Timer as the comm code uses them. */
public class JUtilsTest {

    @Test
    public void byteBufferStringUtilAndTimerWorkAsTheirCallersUseThem() throws Exception {
        // a frame is built, dumped, cut and parsed back, as the framings do
        ByteBuffer frame = new ByteBuffer(0x02).append("AB").append(new byte[] {0x10, 0x03}, 1, 1);
        // The buffer holds 0x02, 'A' (0x41) and 'B' (0x42), then one byte of {0x10, 0x03} starting
        // at index 1, which is 0x03; the dump gives two upper-case digits per byte.
        assertEquals("02414203", frame.getAhexString());
        frame.remove(0, 1);
        assertArrayEquals(new byte[] {'A', 'B', 0x03}, frame.getArray());
        // createFromAhex is fed hex with no separators, so the space is stripped first; equals
        // compares content with the buffer after its first byte was removed.
        assertTrue(ByteBuffer.createFromAhex("4142 03".replace(" ", "")).equals(frame));
        assertEquals("4142", new ByteBuffer(frame.getArray(), 0, 2).getAhexString());

        // The width follows the argument type: 8 digits for an int, 4 for a short, 2 for a byte,
        // so a short of -2 gives FFFE and is not widened to 8 digits.
        assertEquals("12345678", StringUtil.hexAsString(0x12345678, false));
        assertEquals("FFFE", StringUtil.hexAsString((short) -2, false));
        assertEquals("0A", StringUtil.hexAsString((byte) 10, false));

        Timer timer = new Timer("ack wait", 50);
        assertFalse(timer.isExpired());
        assertTrue(timer.getTimeRemaining() <= 50);
        // waitUntilExpired blocks for up to 50 ms, and after it the remaining time reads 0, not a
        // negative number.
        timer.waitUntilExpired();
        assertTrue(timer.isExpired());
        assertEquals(0, timer.getTimeRemaining());
    }

    @Test
    public void byteBufferRefusesBadHexAndRanges() {
        // "414" has an odd number of digits and "4G" has a non-hex digit; each must throw
        // InvalidValueException.
        for (String hex : new String[] {"414", "4G"}) {
            try {
                ByteBuffer.createFromAhex(hex);
                fail(hex);
            } catch (InvalidValueException e) {
                assertTrue(e.toString(), e.toString().contains("Invalid value: `"));
            }
        }
        ByteBuffer buffer = new ByteBuffer("abc");
        try {
            // remove(2, 2) reaches past the 3-byte end; it must throw and leave "abc" untouched,
            // and slice(1, 3) must leave the length at 3.
            buffer.remove(2, 2);
            fail("past the end");
        } catch (IndexOutOfBoundsException e) {
            assertEquals("abc", new String(buffer.getArray()));
        }
        try {
            buffer.slice(1, 3);
            fail("past the end");
        } catch (IndexOutOfBoundsException e) {
            assertEquals(3, buffer.getLength());
        }
        assertEquals("aXYbc", new String(buffer.insert("XY".getBytes(), 1).getArray()));
        // A backslash is escaped as two backslashes and a newline as \x0A; every backslash is
        // doubled again in the Java literal.
        assertEquals("a\\\\\\x0A", new ByteBuffer(new byte[] {'a', '\\', '\n'}).getCEscapedString());
    }

    @Test
    public void timerKnowsInfiniteAndPastExpiries() {
        // 0xffffffff counts as never expiring, so the remaining time stays at that value.
        Timer never = new Timer(0xffffffffL);
        assertFalse(never.isExpired());
        assertEquals(0xffffffffL, never.getTimeRemaining());
        assertEquals("Timer will expire never", never.toString());

        // A negative restart puts the expiry 5 ms in the past, so the timer is expired at once and
        // an unnamed timer shows as "(Anonymous)".
        never.restart(-5);
        assertTrue(never.isExpired());
        assertEquals(0, never.getTimeRemaining());
        assertTrue(never.getTimeSinceExpired() >= 5);
        assertTrue(never.toString(), never.toString().startsWith("(Anonymous) Timer expired"));
    }
}
