package com.alnolix.fr.jc3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.alnolix.pclservice.PclService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Card payments over C3NET: the PCL stand-in is bound, C3net is started, and the C3 commands go
 * over TCP to a C3NET peer on 127.0.0.1 that plays the terminal side. C3net's native library
 * (libc3driver-jni, which drives the device) is not loaded: Robolectric instruments its package
 * (robolectric.properties), skips the library load and answers its native start and stop with 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JC3ApiInterfaceNetAndroidTest {

	/** Records what the C3 API asks of the till. */
	static class Callbacks implements JC3ApiInterface.JC3ApiCallbacks {
		final List<String> displayed = new ArrayList<String>();
		public int getSecurity() { return 18; }
		public int getKey() { return 67; }
		public boolean keyAvailable() { return false; }
		public int getString(StringBuffer s, int size, String message) { s.append("123456789"); return 18; }
		public void display(String message, int properties) { displayed.add(message); }
		public int getSalesConfirmation() { return 18; }
		public void printTicket(String message) { }
	}

	/**
	 * The terminal side of C3NET over TCP: frames end with DLE ETX, data DLEs are doubled. For each
	 * command it confirms the begin, sends one callback request to the till (a display unless told
	 * otherwise), then ends with the response and a ticket.
	 */
	public static class C3NetPeer extends Thread {
		final ServerSocket server;
		final boolean confirmBegin;
		public final List<JC3ApiC3Cmde> commands = new ArrayList<JC3ApiC3Cmde>();
		public final List<String> replies = new ArrayList<String>();
		public volatile String request;
		volatile String merchantTicketLength = "0000";
		volatile int halts;
		/** The C3 error code of the responses. */
		public volatile String error = "0000";

		C3NetPeer(boolean confirmBegin) throws IOException {
			this(confirmBegin, 0);
		}

		public C3NetPeer(boolean confirmBegin, int port) throws IOException {
			this.confirmBegin = confirmBegin;
			server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
			setDaemon(true);
			start();
		}

		int port() {
			return server.getLocalPort();
		}

		public void close() throws IOException {
			server.close();
		}

		static byte[] readFrame(InputStream in) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b == 0x10) {
					int next = in.read();
					if (next == 0x03) {
						return frame.toByteArray();
					}
					frame.write(next);
				} else {
					frame.write(b);
				}
			}
			return null;
		}

		static void writeFrame(OutputStream out, byte[] data) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			for (byte b : data) {
				frame.write(b);
				if (b == 0x10) {
					frame.write(b);
				}
			}
			frame.write(0x10);
			frame.write(0x03);
			out.write(frame.toByteArray());
			out.flush();
		}

		public void run() {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					serve(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException | RuntimeException e) {
					// connection or server closed
				}
			}
		}

		void serve(InputStream in, OutputStream out) throws IOException {
			byte[] first = readFrame(in);
			if (first[0] != 'B') {
				// halt request: acknowledged
				halts++;
				out.write(0x06);
				out.flush();
				return;
			}
			byte[] cmd = new byte[384];
			System.arraycopy(first, 1, cmd, 0, 384);
			JC3ApiC3Cmde c3Cmde = new JC3ApiC3Cmde(cmd);
			commands.add(c3Cmde);
			if (!confirmBegin) {
				writeFrame(out, "X".getBytes());
				return;
			}
			writeFrame(out, "B".getBytes());
			writeFrame(out, (request != null ? request : "D\u0000ACCEPTED " + c3Cmde.getcOperation()).getBytes());
			replies.add(new String(readFrame(in)));
			JC3ApiC3Rspn rspn = new JC3ApiC3Rspn();
			rspn.setcC3ErrorStr(error);
			rspn.setcAmount(c3Cmde.getcAmount());
			rspn.setcTermNum(c3Cmde.getcTermNum());
			String ticket = "TICKET " + c3Cmde.getcOperation() + " " + Integer.parseInt("0" + c3Cmde.getcAmount().trim());
			ByteArrayOutputStream end = new ByteArrayOutputStream();
			end.write('E');
			end.write(JC3ApiC3Rspn.toBuffer(rspn));
			end.write(new byte[512]);
			end.write(String.format("%04d", ticket.length()).getBytes());
			end.write(ticket.getBytes());
			end.write(merchantTicketLength.getBytes());
			writeFrame(out, end.toByteArray());
		}
	}

	/**
	 * Runs a C3 call the way the app does, off the main thread, while the main looper delivers the
	 * service binding and the broadcasts.
	 */
	public static <T> T offMainThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return task.get();
	}

	Application application;
	Callbacks callbacks;
	C3NetPeer peer;
	Logger logger = Logger.getLogger(JC3ApiInterfaceNetAndroidTest.class);

	@Before
	public void setUp() throws IOException {
		application = RuntimeEnvironment.getApplication();
		PclService pclService = Robolectric.setupService(PclService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, PclService.class), pclService.onBind(null));
		callbacks = new Callbacks();
	}

	@After
	public void tearDown() throws IOException {
		JC3ApiInterface.releaseResources(logger);
		if (peer != null) {
			peer.server.close();
		}
	}

	JC3ApiParams params() {
		JC3ApiParams params = new JC3ApiParams();
		params.setPclStartBefore(true);
		params.setPclStopAfter(true);
		params.setPclConnectMethod("polling");
		params.setPclBridgeTcpPort("9599");
		params.setC3NetStartBefore(true);
		params.setC3NetStartDelay("0");
		params.setC3NetStopAfter(true);
		params.setC3NetStartDir(application.getFilesDir().getAbsolutePath());
		params.setC3NetAddress("127.0.0.1:" + peer.port());
		params.setC3NetTimeout("10000");
		params.setC3NetPrintTicketFile(false);
		return params;
	}

	@Test
	public void debitGoesToTheTerminalAndReturnsItsResponse() throws Exception {
		peer = new C3NetPeer(true);
		JC3ApiInterfaceNetAndroid c3 = new JC3ApiInterfaceNetAndroid(callbacks, params(),
				JC3ApiUtilsAndroid.getAndroidLogger(application, Level.INFO), application);

		JC3ApiC3Rspn rspn = offMainThread(() -> c3.processC3Debit("12345678", 1250, "978"));

		assertEquals("C", peer.commands.get(0).getcOperation());
		assertEquals(0, rspn.getcC3ErrorInt());
		assertEquals("000000001250", rspn.getcAmount());
		assertEquals("TICKET C 1250", rspn.getCustomerTicket());
		assertTrue(callbacks.displayed.contains("ACCEPTED C"));
		// C3net was stopped after the command, with a halt sent to C3NET
		assertEquals(1, peer.halts);
	}

	@Test
	public void terminalThatDoesNotConfirmTheBeginGivesNoResponse() throws Exception {
		peer = new C3NetPeer(false);
		JC3ApiInterfaceNet c3 = new JC3ApiInterfaceNetAndroid(callbacks, params(), logger, application);

		assertNull(offMainThread(() -> c3.processC3Refund("12345678", 500, "978")));
		assertEquals(8, c3.getC3NetError());
	}

	@Test
	public void stringTypedOnTheTillIsCutToTheLengthTheTerminalAsks() throws Exception {
		peer = new C3NetPeer(true);
		peer.request = "S\u0005CODE ?";
		JC3ApiInterfaceNet c3 = new JC3ApiInterfaceNetAndroid(callbacks, params(), logger, application);

		offMainThread(() -> c3.processC3Debit("12345678", 100, "978"));

		assertEquals("S\u001212345", peer.replies.get(0));
	}

	@Test
	public void endFrameWithTicketLengthsThatDoNotAddUpGivesNoResponse() throws Exception {
		peer = new C3NetPeer(true);
		peer.merchantTicketLength = "0002";
		JC3ApiInterfaceNet c3 = new JC3ApiInterfaceNetAndroid(callbacks, params(), logger, application);

		assertNull(offMainThread(() -> c3.processC3Debit("12345678", 100, "978")));
		assertEquals(1, c3.getC3NetError());
	}

	@Test
	public void nextPaymentReusesTheBridgeThePclServiceKept() throws Exception {
		peer = new C3NetPeer(true);
		JC3ApiInterfaceNet c3 = new JC3ApiInterfaceNetAndroid(callbacks, params(), logger, application);
		offMainThread(() -> c3.processC3Debit("12345678", 100, "978"));

		JC3ApiC3Rspn rspn = offMainThread(() -> c3.processC3Debit("12345678", 200, "978"));

		assertEquals("000000000200", rspn.getcAmount());
	}
}
