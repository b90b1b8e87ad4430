package com.alnolix.de.jcomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jutils.ByteBuffer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job N3: ConnectorCreator's connectors over 127.0.0.1, their timeouts and close. */
public class ConnectorCreatorTest {

    static final byte[] PING = "ping".getBytes();
    static final byte[] PONG = "pong".getBytes();

    /**
     * Collects exactly length bytes through pedanticRead and returns them; FramingTest imports it
     * too. On a timeout pedanticRead throws, and the bytes that did arrive stay in the buffer, as
     * timeoutsAndPeerCloseEndInTheirExceptions checks.
     */
    static byte[] readExactly(Connection connection, int length) throws CommException {
        ByteBuffer buffer = new ByteBuffer();
        connection.pedanticRead(buffer, length);
        return buffer.getArray();
    }

    /**
     * Order matters: the active side writes first and the passive side reads, then the roles swap,
     * so each read has data waiting and a lost byte shows up as a read timeout.
     */
    static void pingPong(Links links) throws CommException {
        links.active.pedanticWrite(PING);
        assertArrayEquals(PING, readExactly(links.passive, PING.length));
        links.passive.pedanticWrite(PONG);
        assertArrayEquals(PONG, readExactly(links.active, PONG.length));
    }

    @Test
    public void tcpAndUdpConnectorsCarryBytesBothWays() throws Exception {
        // The port is only known to be free when it is picked; the passive ID then binds it.
        int port = Links.freePort();
        // Read timeouts here are 2000 ms in total and 500 ms between bytes, passed to both
        // connectors by Links.
        try (Links tcp = new Links().open("tcpp:127.0.0.1:" + port, "tcpa:127.0.0.1:" + port, 2000, 500)) {
            pingPong(tcp);
            NetworkInfo info = new NetworkInfo();
            tcp.activeConnector.getNetworkInfo(info);
            assertEquals("tcp", info.type_);
            // The reported remote address carries the plain "tcp:" prefix, not the "tcpa:" form of
            // the ID.
            assertEquals("tcp:127.0.0.1:" + port, info.remoteAddr_);
        }
        // UDP gets a fresh port, so nothing from the TCP pair can interfere.
        port = Links.freePort();
        try (Links udp = new Links().open("udpp:127.0.0.1:" + port, "udpa:127.0.0.1:" + port, 2000, 500)) {
            // the passive side learns its peer from the first datagram
            udp.active.pedanticWrite(PING);
            // The buffer is larger than any datagram, so read returns the datagram's own size (4
            // for "ping") and not the buffer size.
            byte[] datagram = new byte[64];
            assertEquals(PING.length, udp.passive.read(datagram, datagram.length));
            udp.passive.pedanticWrite(PONG);
            assertEquals(PONG.length, udp.active.read(datagram, datagram.length));
            assertEquals("pong", new String(datagram, 0, PONG.length));
        }
    }

    /**
     * Runs once before every test in the class, so the SSL test gets the JDK's own providers.
     */
    @BeforeClass
    public static void jdkSecurityProviders() {
        // a Robolectric test run earlier in this JVM puts Conscrypt first, which ignores javax.net.ssl.trustStore
        java.security.Security.removeProvider("Conscrypt");
    }

    /**
     * Clears the three properties that the SSL test sets, so test classes run later in the same
     * JVM do not inherit them.
     */
    @AfterClass
    public static void forgetTrustStore() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("com.alnolix.de.jcomm.sslConf");
    }

    @Test
    public void sslOverTcpCarriesBytesBothWays() throws Exception {
        // key material for the passive peer, made now by the JDK's keytool; it also serves as trust store
        File dir = Files.createTempDirectory("jcomm-ssl").toFile();
        File keyStore = new File(dir, "peer.p12");
        // Makes a self-signed EC key pair for CN=localhost in a PKCS12 file with password
        // "secret"; since the same file is the trust store, the active side accepts the passive
        // side's certificate.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero keytool exit means no key store, so the test stops here.
        assertEquals(0, keytool.waitFor());
        // The configuration names the key store and trust store, turns client authentication off
        // and limits the protocol to TLSv1.2.
        File conf = new File(dir, "jcomm.ssl.conf");
        try (FileWriter w = new FileWriter(conf)) {
            w.write("javax.net.ssl.keyStore=" + keyStore.getPath() + "\n"
                    + "javax.net.ssl.keyStorePassword=secret\n"
                    + "javax.net.ssl.trustStore=" + keyStore.getPath() + "\n"
                    + "com.alnolix.de.jcomm.clientAuth=false\n"
                    + "com.alnolix.de.jcomm.noDH=false\n"
                    + "com.alnolix.de.jcomm.enabledProtocols=TLSv1.2\n");
        }
        // Both properties are set before Links.open creates the connectors.
        System.setProperty("com.alnolix.de.jcomm.sslConf", conf.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");

        int port = Links.freePort();
        // The SSL IDs wrap a TCP ID: "sslp:" and "ssla:" prefix the passive and active TCP IDs.
        try (Links ssl = new Links().open("sslp:tcpp:127.0.0.1:" + port, "ssla:tcpa:127.0.0.1:" + port, 2000, 500)) {
            // The wrapper's name shows the wrapped connector's name in parentheses.
            assertEquals("SslTcpConnector(TcpConnector)", ssl.activeConnector.getName());
            assertTrue(ssl.active instanceof SslTcpConnection);
            pingPong(ssl);
            ByteBuffer created = new ByteBuffer();
            // The "ssl"/"creation_time" message fills created with a text that starts with a
            // dd/dd/yyyy date.
            ssl.active.handleMessage("ssl", "creation_time", new ByteBuffer(), created);
            assertTrue(new String(created.getArray()).matches("\\d\\d/\\d\\d/\\d{4} .*"));
        }
    }

    @Test
    public void rs232ConnectorReportsTheMissingPort() throws Exception {
        // The part after "rs232a:" is device, speed, data bits, parity, stop bits and flow
        // control; the connector's name is just the device.
        Connector rs232 = ConnectorCreator.createConnector("rs232a:/dev/ttyS9,9600,8,e,1,n");
        assertEquals("/dev/ttyS9", rs232.getName());
        // The outcome depends on the host: either the serial driver reports the unknown port, or
        // its native library cannot be linked.
        try {
            rs232.connect(500);
            fail("no serial port here");
        } catch (CommException e) {
            // rxtx's driver is installed: the port is unknown to it
            assertEquals("/dev/ttyS9", e.getConnectionName());
        } catch (LinkageError e) {
            // rxtx's native driver is not installed
        }
        // A failed connect leaves no connection registered with the connector.
        assertEquals(0, rs232.connections_.size());
        rs232.destroy();

        // a COM name maps to /dev/ttyS<n-1> on Linux; one without a number fails before the driver
        rs232 = ConnectorCreator.createConnector("rs232p:comx");
        // "comx" fails while its number is parsed, so the cause is a NumberFormatException whether
        // or not the driver is installed.
        try {
            rs232.connect(500);
            fail("COMX has no number");
        } catch (CommException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
        rs232.destroy();
    }

    /**
     * Compares the cause's class when the cause is an InvalidValueException and the exception's
     * own class otherwise; the ID serves as the message of a failed assertion.
     */
    static void assertRefused(String id, Class<? extends Exception> expected, String info) {
        try {
            ConnectorCreator.createConnector(id);
            fail(id);
        } catch (CommException e) {
            assertEquals(id, expected, e.getCause() instanceof InvalidValueException ? e.getCause().getClass() : e.getClass());
            assertTrue(id + ": " + e, e.toString().contains(info));
        }
    }

    @Test
    public void badConnectorIdsAreRefused() {
        // "a" has no 'a' or 'p' after a protocol name, so the ID is refused as having no
        // separator.
        assertRefused("a:80", UnidentifiedConnectorException.class, "There is no `:'");
        assertRefused("tcpx:127.0.0.1:80", UnidentifiedConnectorException.class, "missing 'a' or 'p'");
        // An unknown wrapper prefix leaves the creator with nothing to build.
        assertRefused("pada:123:tcpa:127.0.0.1:80", UnidentifiedConnectorException.class, "produced null");
        // A TCP address needs a host and a port; "80" alone is refused by the address parser.
        assertRefused("tcpa:80", InvalidValueException.class, "tcp address identifier");
        // 70000 is above the largest UDP port, 65535.
        assertRefused("udpa:127.0.0.1:70000", InvalidValueException.class, "udp port");
        // SSL accepts only a TCP connector beneath it.
        assertRefused("ssla:udpa:127.0.0.1:80", CommException.class, "SSL connector requires underlying TCP");
        // every bad field is reported at once; 9 bits decode and pass
        assertRefused("rs232a:com1,fast,9,q,3,z", UnidentifiedConnectorException.class,
                      " bad speed: fast bad parity: q bad stop: 3 bad flow control: z");
    }

    @Test
    public void timeoutsAndPeerCloseEndInTheirExceptions() throws Exception {
        int port = Links.freePort();
        // Short timeouts here: 300 ms in total and 100 ms between bytes.
        try (Links tcp = new Links().open("tcpp:127.0.0.1:" + port, "tcpa:127.0.0.1:" + port, 300, 100)) {
            tcp.active.pedanticWrite(new byte[] {1, 2});
            ByteBuffer got = new ByteBuffer();
            try {
                // Asks for 4 bytes when only 2 were sent; the timeout keeps the 2 bytes already
                // read in got.
                tcp.passive.pedanticRead(got, 4);
                fail("only 2 bytes sent");
            } catch (ReadTimeoutException e) {
                assertArrayEquals(new byte[] {1, 2}, got.getArray());
            }
            // With nothing pending, a plain read returns 0 after its timeout instead of throwing.
            assertEquals(0, tcp.passive.read(new byte[4], 4));

            // Closing the active end makes the passive end's next read see end of input.
            tcp.activeConnector.disconnect(tcp.active);
            try {
                tcp.passive.read(new byte[4], 4);
                fail("peer closed");
            } catch (ConnectionClosedByPeerException e) {
                // end of input with nothing read
            }
            try {
                // After its single client has connected, a passive TCP connector times out on a
                // second connect, and its first connection stays registered.
                tcp.passiveConnector.connect(200);
                fail("no second client");
            } catch (ConnectTimeoutException e) {
                assertEquals(1, tcp.passiveConnector.connections_.size());
            }
        }
        // A fresh free port has no listener, so the connect is refused and not timed out.
        Connector refused = ConnectorCreator.createConnector("tcpa:127.0.0.1:" + Links.freePort());
        try {
            refused.connect(1000);
            fail("nobody listens");
        } catch (ConnectionRefusedException e) {
            assertEquals(0, refused.connections_.size());
        }
        refused.destroy();
    }

    @Test
    public void connectionsAreUsableOnlyOnceEstablished() throws Exception {
        // The echo connector needs no address after the colon.
        Connector echo = ConnectorCreator.createConnector("echoa:");
        Connection connection = echo.connect();
        try {
            connection.write(PING);
            fail("not established");
        } catch (CommNotEstablishedException e) {
            // A connection refuses I/O until it is established; establishing it here lets the
            // writes below succeed.
            connection.establish();
        }
        connection.pedanticWrite(PING);
        assertArrayEquals(PING, readExactly(connection, PING.length));
        echo.disconnect(connection);
        echo.destroy();
    }

    @Test
    public void reconnectingConnectorReplacesAConnectionThePeerClosed() throws Exception {
        int port = Links.freePort();
        // "recona:" wraps the active TCP ID in the reconnecting connector.
        try (Links links = new Links().open("tcpp:127.0.0.1:" + port, "recona:tcpa:127.0.0.1:" + port, 1000, 100)) {
            // The second accept has to be waiting before the first passive connection closes, so
            // that the reconnect finds a listener.
            Future<Connection> second = links.inBackground(() -> links.passiveConnector.connect(5000));
            links.passiveConnector.disconnect(links.passive);
            try {
                // The read that meets the close still throws; after it, the active connection is
                // bound to a fresh TCP connection.
                links.active.read(new byte[4], 4);
                fail("peer closed");
            } catch (ConnectionClosedByPeerException e) {
                // the read that met the close throws; the connection is then a new one
            }
            // Only connect runs in the background task, so the new passive connection is
            // established here before it is used.
            Connection passive = second.get(5, TimeUnit.SECONDS);
            passive.establish();
            links.active.pedanticWrite(PING);
            assertArrayEquals(PING, readExactly(passive, PING.length));
        }
    }
}
