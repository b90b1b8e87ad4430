/*
 * Sends a card cancellation through the Concert interface to a local thread that plays the
 * terminal, then checks the message the terminal got and the response built from its answer. Each
 * test creates a ConcertPeer, whose thread accepts one connection and runs one exchange. cancel()
 * points the Concert address at the peer's port and runs the call off the main thread so the main
 * looper can deliver the PCL binding. The PCL service is bound before each test; resources and the
 * peer's socket are released after it. The cases are a plain answer, a STAT the interface turns
 * into an abandon, and an answer first sent with a corrupted LRC.
 */
package com.alnolix.fr.jc3api.concert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiInterfaceNetAndroidTest;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.pclservice.PclService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Card payments over Concert: the PCL stand-in is bound, and the Concert message goes over TCP
 * to a terminal peer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JC3ApiInterfaceConcertAndroidTest {

	/**
	 * The terminal side of Concert: ENQ/ACK, STX data ETX LRC, EOT in each direction. It answers
	 * each message with the given STAT, the amount it was sent and a card number.
	 */
	static class ConcertPeer extends Thread {
		/**
		 * Bound to a free port on loopback; cancel() writes that port into the Concert address.
		 */
		final ServerSocket server;
		final String stat;
		/**
		 * When set, the answer is first sent with a wrong LRC, and refusals counts the NAKs the
		 * interface sends back.
		 */
		volatile boolean badChecksumFirst;
		volatile int refusals;
		/**
		 * Written by the peer thread and read by the test thread once the call has returned, hence
		 * volatile.
		 */
		volatile String received;

		ConcertPeer(String stat) throws IOException {
			this.stat = stat;
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			setDaemon(true);
			start();
		}

		/**
		 * One exchange in a fixed order: receive ENQ and ACK it, read STX, data and ETX, skip the
		 * LRC unchecked, ACK and read EOT; then send ENQ, wait for ACK, send the framed answer,
		 * wait for ACK and end with EOT.
		 */
		public void run() {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				in.read(); // ENQ
				out.write(6);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				in.read(); // STX
				for (int b = in.read(); b != 3; b = in.read()) {
					// A DLE (0x10) escapes the byte after it, so that byte is stored as data in
					// place of the DLE.
					data.write(b == 0x10 ? in.read() : b);
				}
				in.read(); // LRC
				out.write(6);
				in.read(); // EOT
				received = data.toString();
				// The answer echoes the two till characters, adds STAT and the 8-digit amount,
				// then "1", the card number padded to 55 characters, characters 13 to 16 of the
				// request and ten spaces.
				String mnt = received.substring(2, 10);
				String rep = String.format("%-55s", "4970100202029548");
				String answer = received.substring(0, 2) + stat + mnt + "1" + rep + received.substring(13, 16) + "          ";
				out.write(5);
				in.read(); // ACK
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.write(2);
				frame.write(answer.getBytes());
				frame.write(3);
				byte lrc = 0;
				byte[] bytes = frame.toByteArray();
				// The LRC is the XOR of every byte after STX, ETX included; for STX 'A' ETX it
				// would be 0x41 ^ 0x03 = 0x42.
				for (int i = 1; i < bytes.length; i++) {
					lrc ^= bytes[i];
				}
				if (badChecksumFirst) {
					out.write(frame.toByteArray());
					// XOR with 0x7F always changes the byte, so the interface must see a bad
					// checksum and NAK; the correct frame is sent right after.
					out.write(lrc ^ 0x7F);
					if (in.read() == 0x15) { // NAK
						refusals++;
					}
				}
				frame.write(lrc);
				out.write(frame.toByteArray());
				in.read(); // ACK
				out.write(4);
				out.flush();
				// Waits for one more byte or the close, so the socket stays open until the
				// interface has finished the exchange.
				in.read();
			} catch (IOException e) {
				// server closed
			}
		}
	}

	Application application;
	ConcertPeer peer;
	Logger logger = Logger.getLogger(JC3ApiInterfaceConcertAndroidTest.class);

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		PclService pclService = Robolectric.setupService(PclService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, PclService.class), pclService.onBind(null));
	}

	@After
	public void tearDown() throws IOException {
		JC3ApiInterface.releaseResources(logger);
		// peer is only set inside cancel(), so every test has to go through cancel() before this
		// runs.
		peer.server.close();
	}

	JC3ApiC3Rspn cancel(String stat) throws Exception {
		return cancel(new ConcertPeer(stat));
	}

	JC3ApiC3Rspn cancel(ConcertPeer concertPeer) throws Exception {
		peer = concertPeer;
		JC3ApiParams params = new JC3ApiParams();
		params.setPclStartBefore(true);
		params.setPclStopAfter(true);
		params.setPclConnectMethod("event");
		params.setConcertAddress("tcpa:127.0.0.1:" + peer.server.getLocalPort());
		params.setConcertTimeout("10000");
		params.setConcertProtocol("E");
		JC3ApiInterfaceConcertAndroid c3 = new JC3ApiInterfaceConcertAndroid(null, params, logger, application);
		return JC3ApiInterfaceNetAndroidTest.offMainThread(() -> c3.processC3Cancellation("12345678", 700, "978", null, null));
	}

	@Test
	public void cancellationGoesToTheTerminalAndReturnsItsAnswer() throws Exception {
		JC3ApiC3Rspn rspn = cancel("0");

		// Concert TYPE 2 (cancellation) for 7,00 in currency 978 from till 78
		assertEquals("78", peer.received.substring(0, 2));
		assertEquals("00000700", peer.received.substring(2, 10));
		assertEquals("2", peer.received.substring(12, 13));
		assertEquals(0, rspn.getcC3ErrorInt());
		// The 8-digit amount the peer echoes comes back widened to 12 digits.
		assertEquals("000000000700", rspn.getcAmount());
		assertEquals("4970100202029548", rspn.getcPan());
	}

	@Test
	public void cancellationAbandonedOnTheTerminalIsReportedAsAbandoned() throws Exception {
		JC3ApiC3Rspn rspn = cancel("6");

		// A STAT of "6" is reported as C3 error 0310 with response code 0017.
		assertEquals("0310", rspn.getcC3ErrorStr());
		assertEquals("0017", rspn.getcResponseCodeStr());
	}

	@Test
	public void answerWithABadChecksumIsRefusedAndTakenWhenSentAgain() throws Exception {
		ConcertPeer concertPeer = new ConcertPeer("0");
		concertPeer.badChecksumFirst = true;

		JC3ApiC3Rspn rspn = cancel(concertPeer);

		// Exactly one NAK: the corrupted frame is refused once, and the resent answer is the one
		// taken.
		assertEquals(1, concertPeer.refusals);
		assertEquals("000000000700", rspn.getcAmount());
	}
}
