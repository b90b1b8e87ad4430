/*
 * Checks message framing and field reading. An ACK, a noise byte, a good frame and a frame with a
 * corrupted last byte are fed through MessageReader. Each call to nextMessage must return them in
 * turn, and then null once the stream is used up. The field readers are checked on a status
 * message, a card read and a message with a 20-character trailer.
 */
package com.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The terminal link: frames, their LRC, the reader that cuts the stream and the field readers. */
public class MessageLinkTest {

    @Test
    public void readerKeepsFramesAndTellsBadOnes() throws Exception {
        Message2 good = Message2.frame("90" + "00" + "12345678" + "t3.1.0");
        Message2 bad = Message2.frame("9000");
        // Flipping one bit of the last byte breaks the frame's check; the reader still returns it,
        // but not as a request.
        bad.bytes[bad.size() - 1] ^= 0x01;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(Message2.ACK);
        // The stray byte between messages must be skipped, not returned.
        stream.write(0x7F); // noise between messages
        stream.write(good.bytes);
        stream.write(bad.bytes);
        MessageReader reader = new MessageReader(new ByteArrayInputStream(stream.toByteArray()), null);
        reader.start();

        assertEquals(Message2.ACK_MESSAGE, reader.nextMessage());
        Message2 read = reader.nextMessage();
        assertTrue(read.isRequest());
        assertEquals(good, read);
        assertEquals("90", MessageFields.getMessageType(read));
        // Field layout: type "90", a status of "00" read as "0", an 8-character terminal id, then
        // the payload.
        assertEquals("0", MessageFields.getStatus(read));
        assertEquals("12345678", MessageFields.getTerminalId(read));
        assertEquals("t3.1.0", MessageFields.getPayload(read));
        assertFalse(reader.nextMessage().isRequest());
        // Once the stream ends, nextMessage returns null, and it does so again on every later
        // call.
        assertNull(reader.nextMessage());
        assertNull(reader.nextMessage());
    }

    @Test
    public void cardReadFieldsAndPayloadBeforeTheTrailer() {
        Message2 card = Message2.frame("5200;4970101234567893=2812101?" + (char) 31 + "CB" + (char) 31 + "A0000000421010");
        // Track 2 is returned with its '=' separator shown as 'D', and without the ';' start and
        // '?' end characters; the fields after it are split by char 31.
        assertEquals("4970101234567893D2812101", MessageFields.getTrack2(card));
        assertEquals("CB", MessageFields.getSecondField(card));
        assertEquals("A0000000421010", MessageFields.getThirdField(card));

        String trailer = "01234567890123456789";
        Message2 signed = Message2.frame("90" + "00" + "12345678" + "VERSION" + (char) 28 + trailer);
        // Char 28 ends the payload, so the 20-character trailer after it is left out.
        assertEquals("VERSION", MessageFields.getPayload(signed));
    }
}
