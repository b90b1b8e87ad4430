/*
 * Runs the protocol framings (TCP-MSA, STX, LDP) and the connection decorators (buffered,
 * statistical, bit-flip) over TCP pairs from Links or over an echo connector. Each framing wraps
 * an already established raw connection, so a test can write raw bytes on the other end and check
 * the exact bytes on the wire. Framings that synchronise or wait for an ACK block until the peer
 * answers, so one side runs in a background task via Links.inBackground while the other side runs
 * in the test thread. The STX tests cover LRC checks, retries, timeouts inside a frame and the
 * three DLE escaping modes.
 */
package com.alnolix.de.jcomm;

import static com.alnolix.de.jcomm.ConnectorCreatorTest.readExactly;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job N3: the framings and decorators over the links of ConnectorCreator. */
public class FramingTest {

    /**
     * Short names for the STX parameter constants used in the constructor calls below.
     */
    static final int ACTIVE = StxProtocolParameters.SynchronisationMode.ActiveSOHENQ;
    static final int PASSIVE = StxProtocolParameters.SynchronisationMode.PassiveSOHENQ;
    static final int NONE = StxProtocolParameters.SynchronisationMode.NoSynchronisation;
    static final int DLE = StxProtocolParameters.DleEscapingMode.EscapeDle;
    static final int SINGLE = StxProtocolParameters.ReadingPolicy.SingleByte;

    /**
     * Opens a fresh TCP pair on its own free port, with the given read timeouts.
     */
    static Links tcp(long totalReadTimeout, long byteReadTimeout) throws Exception {
        int port = Links.freePort();
        return new Links().open("tcpp:127.0.0.1:" + port, "tcpa:127.0.0.1:" + port,
                                totalReadTimeout, byteReadTimeout);
    }

    /** Establishes both ends at once, as their synchronisation needs. */
    static void establish(Links links, final Connection passive, Connection active) throws Exception {
        // The passive side establishes in the background, because each side's handshake waits for
        // the other side's answer.
        Future<Object> done = links.inBackground(() -> {
            passive.establish();
            return null;
        });
        active.establish();
        // Waits up to 10 s for the passive handshake, and rethrows any failure it had.
        done.get(10, TimeUnit.SECONDS);
    }

    /** Sends the message both ways, the receiver reading while the sender waits for its ACK. */
    static void exchange(Links links, final Connection a, final Connection b, final byte[] message)
        throws Exception {
        // The reader starts before the sender writes, because pedanticWrite waits for an ACK that
        // the receiver sends only while it reads.
        Future<byte[]> atB = links.inBackground(() -> readExactly(b, message.length));
        a.pedanticWrite(message);
        assertArrayEquals(message, atB.get(5, TimeUnit.SECONDS));
        Future<byte[]> atA = links.inBackground(() -> readExactly(a, message.length));
        b.pedanticWrite(message);
        assertArrayEquals(message, atA.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void framingsAndDecoratorsCarryMessagesOverTcp() throws Exception {
        try (Links links = tcp(2000, 100)) {
            // TCP-MSA: length header and address; the peer answers address, ACK, data
            Connection msa = new TcpMsaProtocolConnection(links.active, (byte) 0x5A);
            Connection peer = new TcpMsaProtocolConnection(links.passive);
            msa.establish();
            peer.establish();
            msa.pedanticWrite("hi".getBytes());
            // The peer delivers the address byte followed by the data, 3 bytes for "hi".
            assertArrayEquals(new byte[] {0x5A, 'h', 'i'}, readExactly(peer, 3));
            // The answer repeats the address and an ACK (0x06) before the data, and msa delivers
            // only the data.
            peer.pedanticWrite(new byte[] {0x5A, 0x06, 'o', 'k'});
            assertArrayEquals("ok".getBytes(), readExactly(msa, 2));

            // buffered and statistical
            StatisticalConnection stats = new StatisticalConnection(new BufferedConnection(links.active));
            stats.establish();
            stats.pedanticWrite("abc".getBytes());
            assertArrayEquals("abc".getBytes(), readExactly(links.passive, 3));
            links.passive.pedanticWrite("de".getBytes());
            assertArrayEquals("de".getBytes(), readExactly(stats, 2));
            // 3 bytes "abc" written and 2 bytes "de" read.
            assertEquals(3, stats.getBytesWritten());
            assertEquals(2, stats.getBytesRead());

            // STX with SOH ENQ synchronisation, LRC and ACK; the data holds STX, DLE and ETX
            byte[] special = {0x02, 0x10, 0x03, 'x'};
            Connection stxActive = new StxProtocolConnection(links.active,
                    new StxProtocolParameters(ACTIVE, DLE, true, 2, 0, true, SINGLE));
            Connection stxPassive = new StxProtocolConnection(links.passive,
                    new StxProtocolParameters(PASSIVE, DLE, true, 2, 0, true, SINGLE));
            // Both STX ends synchronise, so they establish at the same time.
            establish(links, stxPassive, stxActive);
            exchange(links, stxActive, stxPassive, special);

            // LDP: the acceptor synchronises with the caller
            Connection acceptor = new LdpProtocolConnection(links.active, true);
            Connection caller = new LdpProtocolConnection(links.passive, false);
            // The caller runs in the background and the acceptor in the test thread.
            establish(links, caller, acceptor);
            exchange(links, acceptor, caller, special);
        }
    }

    @Test
    public void stxReceiverRefusesABadLrcAndTimesOutInAFrame() throws Exception {
        try (Links links = tcp(1000, 200)) {
            // Without synchronisation, establish returns without waiting for the peer.
            final Connection stx = new StxProtocolConnection(links.active,
                    new StxProtocolParameters(NONE, DLE, true, 3, 0, true, SINGLE));
            stx.establish();
            // The read blocks until a valid frame arrives, so it runs in the background while the
            // test acts as the sender.
            Future<byte[]> received = links.inBackground(() -> readExactly(stx, 1));
            // The correct LRC for this frame is 'a' XOR ETX = 0x61 ^ 0x03 = 0x62, so the 0x00
            // check byte is refused.
            links.passive.pedanticWrite(new byte[] {0x02, 'a', 0x03, 0x00});
            // After the NAK the receiver keeps waiting; the background read has not returned yet.
            assertArrayEquals(new byte[] {0x15}, readExactly(links.passive, 1)); // NAK
            links.passive.pedanticWrite(new byte[] {0x02, 'a', 0x03, 'a' ^ 0x03});
            assertArrayEquals(new byte[] {0x06}, readExactly(links.passive, 1)); // ACK
            assertArrayEquals("a".getBytes(), received.get(5, TimeUnit.SECONDS));

            // A frame with no ETX: the read times out inside the frame rather than returning 0.
            links.passive.pedanticWrite(new byte[] {0x02, 'b'});
            try {
                stx.read(new byte[1], 1);
                fail("frame without ETX");
            } catch (ReadTimeoutException e) {
                assertTrue(e.toString().contains("frame incomplete"));
            }
        }
    }

    @Test
    public void stxSenderGivesUpAfterItsRetries() throws Exception {
        // 300 ms is how long each attempt waits for an ACK.
        try (Links links = tcp(300, 100)) {
            Connection stx = new StxProtocolConnection(links.active,
                    new StxProtocolParameters(NONE, DLE, false, 1, 250, true, SINGLE));
            stx.establish();
            // The elapsed time gives a lower bound on the retry schedule.
            long start = System.currentTimeMillis();
            try {
                stx.pedanticWrite("z".getBytes());
                fail("no ACK");
            } catch (WriteTimeoutException e) {
                // sent, waited 300 ms for ACK, waited until twice the frame delay had passed
                // since then, sent again, waited 300 ms
                assertTrue(System.currentTimeMillis() - start >= 2 * 250 + 300);
            }
            // Both attempts reach the wire unchanged, and with this parameter set the frame
            // carries no check byte.
            assertArrayEquals(new byte[] {0x02, 'z', 0x03, 0x02, 'z', 0x03}, readExactly(links.passive, 6));
        }
    }

    @Test
    public void stxEscapesStxEtxAndDlePerDleMode() throws Exception {
        // The row index is the DLE mode passed to the parameters. Mode 0 escapes by inverting the
        // byte (0x02→0xFD, 0x10→0xEF), mode 1 sends it unchanged after DLE, and mode 2 sets its
        // top bit (0x02→0x82, 0x10→0x90); 'A' is never escaped.
        byte[][] wire = {
            {0x02, 0x10, (byte) 0xFD, 0x10, (byte) 0xEF, 'A', 0x03},       // iDLE: inverted
            {0x02, 0x10, 0x02, 0x10, 0x10, 'A', 0x03},                     // DLE: as is
            {0x02, 0x10, (byte) 0x82, 0x10, (byte) 0x90, 'A', 0x03},       // DLE+: MSB set
        };
        byte[] data = {0x02, 0x10, 'A'};
        try (Links links = tcp(1000, 100)) {
            for (int mode = 0; mode < wire.length; mode++) {
                // Each mode gets a new STX connection over the same raw TCP connection.
                Connection stx = new StxProtocolConnection(links.active,
                        new StxProtocolParameters(NONE, mode, false, 0, 0, false, SINGLE));
                stx.establish();
                stx.pedanticWrite(data);
                assertArrayEquals("mode " + mode, wire[mode], readExactly(links.passive, wire[mode].length));
                // Sending the expected wire bytes back checks that decoding undoes the escaping.
                links.passive.pedanticWrite(wire[mode]);
                assertArrayEquals("mode " + mode, data, readExactly(stx, data.length));
            }
        }
    }

    @Test
    public void tcpMsaRefusesAnswersWithoutItsAddressAndAck() throws Exception {
        try (Links links = tcp(300, 100)) {
            Connection msa = new TcpMsaProtocolConnection(links.active, (byte) 0x5A);
            msa.establish();
            // A 4-byte big-endian length header of 3 covers the address, the answer byte and one
            // data byte.
            byte[][] answers = {
                {0, 0, 0, 3, 0x5B, 0x06, 'x'},   // another address
                {0, 0, 0, 3, 0x5A, 0x15, 'x'},   // NAK
                {0, 0},                          // header cut short
            };
            // Violation texts, in the same order as the answers.
            String[] violations = {"HSC wrong address", "bad start", "bad header"};
            for (int i = 0; i < answers.length; i++) {
                // The third answer stops after 2 header bytes, so the header read runs into the
                // 300 ms timeout and is reported as a bad header.
                links.passive.pedanticWrite(answers[i]);
                try {
                    msa.read(new byte[8], 8);
                    fail(violations[i]);
                } catch (ProtocolViolatedException e) {
                    assertEquals(violations[i], e.getViolationText());
                }
            }
        }
    }

    @Test
    public void bufferedConnectionDeliversItsDataBeforeThePeerClose() throws Exception {
        try (Links links = tcp(500, 100)) {
            Connection buffered = new BufferedConnection(links.active);
            buffered.establish();
            links.passive.pedanticWrite("xyz".getBytes());
            // The peer closes right after writing, so the data and the close arrive close
            // together.
            links.passiveConnector.disconnect(links.passive);
            // The buffered connection hands out all three bytes over two reads before it reports
            // the close.
            assertArrayEquals("x".getBytes(), readExactly(buffered, 1));
            assertArrayEquals("yz".getBytes(), readExactly(buffered, 2));
            try {
                buffered.read(new byte[1], 1);
                fail("peer closed");
            } catch (ConnectionClosedByPeerException e) {
                // all data delivered first
            }
        }
    }

    @Test
    public void bitFlipErrorConnectorFlipsBitsUntilDeactivated() throws Exception {
        // createConnector reads BIT_FLIP_ERROR when it builds the connector; clearing it in
        // finally keeps other connectors from being wrapped.
        System.setProperty("BIT_FLIP_ERROR", "1");
        Connector connector;
        try {
            connector = ConnectorCreator.createConnector("echoa:");
        } finally {
            System.clearProperty("BIT_FLIP_ERROR");
        }
        assertEquals("BitFlipErrorConnector(EchoConnector)", connector.getName());
        // rand_ is static and shared; a fixed seed makes the flips repeatable.
        BitFlipErrorConnection.rand_ = new Random(7);
        Connection connection = connector.connect();
        connection.establish();
        byte[] zeros = new byte[32];
        connection.pedanticWrite(zeros);
        // 32 zero bytes come back changed, so at least one bit was flipped.
        assertFalse(Arrays.equals(zeros, readExactly(connection, 32)));

        // The "bitflip"/"deactivate" message turns flipping off for this connection.
        connection.handleMessage("bitflip", "deactivate", new ByteBuffer(), new ByteBuffer());
        connection.pedanticWrite(zeros);
        assertArrayEquals(zeros, readExactly(connection, 32));
        connector.disconnect(connection);
        connector.destroy();

        // A value that is not a number creates no wrapper and throws no exception.
        System.setProperty("BIT_FLIP_ERROR", "one in ten");
        try {
            connector = ConnectorCreator.createConnector("echoa:");
        } finally {
            System.clearProperty("BIT_FLIP_ERROR");
        }
        assertEquals("EchoConnector", connector.getName());
        connector.destroy();
    }
}
