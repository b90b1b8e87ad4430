/*
 * Checks the TLV codec three ways: it writes elements with the typed put methods and compares the
 * hex from toString, it parses that hex back and looks elements up by tag or walks them in order,
 * and it feeds the codec input it must refuse. Each test builds its own codecs, so the tests share
 * no state.
 */
package com.sylavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.Test;

/** The BER-TLV rules that every request and answer of the payment server rests on. */
public class TlvCodecTest {

    /**
     * Builds a string of n copies of c. It is used to push a value's length past the one-byte
     * length form.
     */
    private static String repeat(char c, int n) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) {
            text.append(c);
        }
        return text.toString();
    }

    @Test
    public void writesTagsLengthsAndValuesAsBerTlv() {
        TlvCodec codec = new TlvCodec();
        codec.putText(0x89, "AB");
        // Per the expected hex, putLong packs decimal digits two per byte, with a leading zero
        // when the count is odd: 24 becomes 24 with length 01, and 123 becomes 0123 with length
        // 02.
        codec.putLong(0xDFE270, 24);
        codec.putLong(0xDFE271, 123);
        codec.putBoolean(0xDFE172, Boolean.TRUE);
        codec.putValue(0xDFE18103, "01");
        assertEquals("89024142" + "DFE2700124" + "DFE271020123" + "DFE1720101" + "DFE181030101", codec.toString());

        TlvCodec lengths = new TlvCodec();
        lengths.putText(0xDFE36B, repeat('x', 200));
        lengths.putText(0xDFE36B, repeat('y', 300));
        String hex = lengths.toString();
        // A length of 200 takes the BER long form 81 C8: the 0x81 marker, then one length byte,
        // 0xC8 = 200. A length of 300 needs two bytes, 82 01 2C. The second element starts after
        // the first one's 10 header hex digits plus its 400 value digits.
        assertEquals("DFE36B81C8", hex.substring(0, 10));
        assertEquals("DFE36B82012C", hex.substring(10 + 400, 10 + 400 + 12));
    }

    @Test
    public void readsBackWhatItWrote() throws Exception {
        TlvCodec inner = new TlvCodec();
        inner.putText(0xDFE36E, "TEXT");
        TlvCodec codec = new TlvCodec();
        codec.putText(0xDFE36B, repeat('z', 300));
        // The inner codec's encoding becomes the value of tag FFE36D, and that value is parsed
        // again below with a fresh codec.
        codec.putTlv(0xFFE36D, inner);
        codec.putValue(0xDFE18103, "00");

        TlvCodec read = new TlvCodec(codec.toString());
        assertEquals(300, read.getPacket(0xDFE36B).data.length);
        Packet nested = read.getPacket(0xFFE36D);
        assertArrayEquals("TEXT".getBytes(), new TlvCodec(nested.data).getPacket(0xDFE36E).data);
        assertArrayEquals(new byte[]{0}, read.getPacket(0xDFE18103).data);
        // Looking up a tag that is absent gives null rather than an exception.
        assertNull(read.getPacket(0xDFE36A));

        // The iterator yields elements in the order they were written, and length is the value's
        // byte count.
        Iterator<Packet> elements = read.iterator();
        assertEquals(0xDFE36B, elements.next().type);
        assertEquals(0xFFE36D, elements.next().type);
        Packet last = elements.next();
        assertEquals(0xDFE18103, last.type);
        assertEquals(1, last.length);
        assertEquals(false, elements.hasNext());

        // The bytes are read big-endian: 0x03 * 256 + 0xD2 = 978. Five bytes give -1 instead of a
        // value.
        assertEquals(978, TlvCodec.decodeUnsignedInt(new byte[]{0x03, (byte) 0xD2}));
        assertEquals(-1, TlvCodec.decodeUnsignedInt(new byte[5]));
    }

    @Test
    public void refusesWhatItCannotWriteOrRead() {
        TlvCodec codec = new TlvCodec();
        // Each refused put returns -1 and writes nothing, so the codec's hex is still empty
        // afterwards.
        assertEquals(-1, codec.putValue(0x5, "01"));
        assertEquals(-1, codec.putText(0x89, null));
        assertEquals(-1, codec.putBoolean(0x89, null));
        assertEquals(-1, codec.putPacket(new Packet(0x89, 0, null)));
        assertEquals("", codec.toString());

        try {
            new TlvCodec("8901G1");
            fail("not hex");
        } catch (Exception expected) {
        }
        // The length byte 05 claims five value bytes, but only one byte follows the three-byte
        // tag.
        TlvCodec truncated = new TlvCodec(new byte[]{(byte) 0xDF, (byte) 0xE2, 0x70, 0x05, 0x01});
        try {
            // The lookup throws NoSuchElementException on this overrun even though the tag asked
            // for, 89, is not the truncated one. The iterator throws the same exception.
            truncated.getPacket(0x89);
            fail("length past the end");
        } catch (NoSuchElementException expected) {
        }
        try {
            truncated.iterator().next();
            fail("length past the end");
        } catch (NoSuchElementException expected) {
        }
    }
}
