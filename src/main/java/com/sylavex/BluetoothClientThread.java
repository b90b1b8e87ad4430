/*
 * Keeps a Bluetooth RFCOMM link to one device open from its own thread, reconnects after failures,
 * and serves that link to callers through two blocking calls. run connects, either through the
 * standard service-record socket or through a reflected channel-1 socket, and restarts the adapter
 * after repeated failures. It then starts a MessageReader and a MessageWriter on the socket
 * streams and passes each message read to handleMessage. handleMessage answers multi-value
 * messages according to state and queues the accepted ones in inMessages, where receiveMessage
 * waits on this object's monitor. One-value replies go to ackMessages, where sendMessageWithAck
 * waits on ackLock; a send made before the writer exists blocks until run wakes it through
 * sendPending.
 */
package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that opens the Bluetooth connection to the device, reads incoming messages,
 * acknowledges them and queues them for the caller.
 */
public final class BluetoothClientThread extends Thread {

	/**
	 * Default class logger instance.
	 */
	private Logger logger;

	private String name;

	/**
	 * Bluetooth Socket.
	 */
	private BluetoothSocket socket;

	/**
	 * Bluetooth Server Socket.
	 */
	private BluetoothServerSocket serverSocket;

	/**
	 * Default Device to connect.
	 */
	private BluetoothDevice device;
	
	/**
	 * Active/Passive Mode
	 */
	private boolean activeMode;

	/**
	 * Pairing Bluetooth Service UUID.
	 */
	private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Bluetooth IO streams
	 */
	private InputStream inputStream = null;
	/**
	 * Both streams are taken from socket in run, and closeConnections closes them and sets them
	 * back to null.
	 */
	private OutputStream outputStream = null;

	/**
	 * Thread Read & Write Messages.
	 */
	private MessageReader readThread;
	/**
	 * Null until run creates the writer; sendMessageWithAck treats null as a reason to wait for
	 * the connection.
	 */
	private MessageWriter writeThread;

	/**
	 * Message List.
	 */
	private List<Message2> inMessages = Collections.synchronizedList(new ArrayList<Message2>());
	/**
	 * inMessages holds accepted requests for receiveMessage and is guarded by this object's
	 * monitor; ackMessages holds one-value replies, which handleMessage adds and
	 * sendMessageWithAck consumes.
	 */
	private List<Message2> ackMessages = Collections.synchronizedList(new ArrayList<Message2>());
	/**
	 * Monitor that handleMessage notifies when a reply arrives and that sendMessageWithAck waits
	 * on between attempts.
	 */
	private Object ackLock = new Object();

	/**
	 * State and retry settings.
	 */
	private short retryCount = 0;
	/**
	 * Selects how handleMessage answers requests; it starts as ACK and changes only through
	 * setState.
	 */
	private ControlState state = ControlState.ACK;
	/**
	 * Used only in NAK_NAK_ACK mode: values 0 and 1 give a NAK and increment, and value 2 gives an
	 * ACK and resets to 0.
	 */
	private volatile int nakCount = 0;
	/**
	 * Set by sendMessageWithAck when it must wait for a writer; run clears it and notifies once
	 * new threads have started.
	 */
	private volatile boolean sendPending = false;
	/**
	 * Three seconds, used both as the wait for a reply on each send attempt and as the pause after
	 * a failed connection.
	 */
	private static long retryDelayMs = 3 * 1000;
	/**
	 * With the value 3, an unanswered request is written three times, with three waits of
	 * retryDelayMs, about 9 seconds in all.
	 */
	private static long maxRetries = 3; // number of send attempts while waiting for an acknowledgement
	private static String logPrefix = "[BT THREAD] ";
	/**
	 * Static, so an adapter restart started by any instance stops the run loop of every instance
	 * that checks it.
	 */
	private static boolean  adapterRestarting = false;

	/**
	 * Default Constructor.
	 * @param aName
	 * @param device
	 * @param logger
	 * @param activeMode
	 */
	public BluetoothClientThread(String aName, BluetoothDevice device, Logger logger, boolean activeMode) {
		// Initialize non-static fields
		this.device = device;
		this.logger = logger;
		this.activeMode = true;
	}
	
	/*
	 * Create a BluetoothSocket on channel 1 through the createRfcommSocket method,
	 * looked up by reflection.
	 */
	private synchronized BluetoothSocket createReflectionSocket(BluetoothDevice device) {
		if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> Using Reflection method to create socket...");
		
		Method m = null;
		BluetoothSocket socket = null;

		try {
			// createRfcommSocket(int) is not in the public BluetoothDevice API, so it is looked up
			// by reflection.
			m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		} catch (NoSuchMethodException e1) {
			if  (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> " + e1.getMessage());
			e1.printStackTrace();
		} 
	
		try {
			// Opens a socket on channel 1 directly, without the UUID lookup; after an access or
			// invocation error socket stays null, and run turns that null into an IOException.
			socket = (BluetoothSocket)m.invoke(device, 1);
		} catch (IllegalAccessException e) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> " + e.getMessage());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> " + e.getMessage());
			e.printStackTrace();
		}

		return socket;
	}
	

	/*
	 * Create a BluetoothSocket using the standard method: 
	 * 
	 * device.createRfcommSocketToServiceRecord(uuid)
	 */
	private synchronized BluetoothSocket createStandardSocket(UUID uuid) throws IOException {
		// The returned socket is not connected yet; run calls connect() on it.
		return device.createRfcommSocketToServiceRecord(uuid);
	}


	/**
	 * Set current state.
	 * @param state
	 */
	private void setState(ControlState state) {
		// The new state takes effect on the next request that handleMessage answers.
		this.state = state;
	} 

	/**
	 * Build Acquittement response.
	 * @param request
	 * @return
	 */
	private Message2 buildResponse(Message2 request) {
		// Applies the same rules as the inline switch in handleMessage: a non-request gets a NAK,
		// a request gets the reply for the current state, and null means no reply.
		Message2 response;

		if (request.isRequest()) {

			switch (state) {

			case ACK:
				response = Message2.ACK_MESSAGE;
				break;

			case NAK:
				response = Message2.NAK_MESSAGE;
				break;

			case NONE:
				response = null;
				break;

			case NAK_NAK_ACK:
				if (nakCount == 2) {
					nakCount = 0;
					response = Message2.ACK_MESSAGE;
				}
				else {
					nakCount++;
					response = Message2.NAK_MESSAGE;
				}
				break;

			case STX:
				// Builds a new one-value message holding 2 on each call instead of reusing a
				// shared constant.
				response = new Message2(false, new int[]{2});
				break;

			default:
				response = Message2.ACK_MESSAGE;
				break;
			}
		} 
		else {
			response = Message2.NAK_MESSAGE;
		}

		return response;
	}

	/**
	 * Turn the default Bluetooth adapter off and on again, waiting five seconds after each step.
	 */
	private void restartBluetoothAdapter() {
		BluetoothAdapter bta = null;

		try {
			// If the first call throws, Looper.prepare() gives this thread a Looper and the call
			// is retried once; if both attempts fail they are only logged, bta stays null and no
			// restart happens.
			bta = BluetoothAdapter.getDefaultAdapter();

		} catch (Exception ex) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
			ex.printStackTrace();

			Looper.prepare();

			try {
				bta = BluetoothAdapter.getDefaultAdapter();
				
			} catch (Exception ex2) {
				if (logger != null && logger.isLoggable(Level.ALL)) logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
				ex2.printStackTrace();
			}
		}

		if (bta != null) {
			// The flag stays raised for the whole off/on cycle.
			adapterRestarting = true;

			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> TURNING OFF Bluetooth adapter....");
			// disable() and enable() only request the change, so each is followed by a five-second
			// sleep that gives the adapter time to finish.
			bta.disable();

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> TURNING ON Bluetooth adapter....");
			bta.enable();

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Cleared after both sleeps, even if a sleep was interrupted, because the interrupt is
			// only printed.
			adapterRestarting = false;
		}
	}

	/**
	 * Message Handling.
	 * @param message
	 * @throws IOException
	 */
	private void handleMessage(Message2 message) throws IOException {
		Message2 response;

		if (logger != null && logger.isLoggable(Level.ALL)) logger.info("Complete Message Received : " + MessageFields.toDebugString(message.bytes, message.size()));
		if (logger != null && logger.isLoggable(Level.ALL)) logger.info("Complete Message Received : " + ByteCodec.toHex(message.bytes));

		// A Request
		if (message.size() > 1) {

			// A message with more than one value is answered here; a one-value message is taken as
			// a reply and goes to ackMessages in the else branch.
			if(message.isRequest()) {

				// ACK and NAK give fixed answers, NONE sends nothing, NAK_NAK_ACK cycles on
				// nakCount, STX sends a one-value message holding 2, and any other state
				// acknowledges.
				switch (state) {

				case ACK:
					response = Message2.ACK_MESSAGE;
					break;

				case NAK:
					response = Message2.NAK_MESSAGE;
					break;

				case NONE:
					response = null;
					break;

				case NAK_NAK_ACK:
					// With nakCount starting at 0, three requests get NAK (count 1), NAK (count 2)
					// and then ACK (count back to 0), so every third request is accepted.
					if (nakCount == 2) {
						nakCount = 0;
						response = Message2.ACK_MESSAGE;
					}
					else {
						nakCount++;
						response = Message2.NAK_MESSAGE;
					}
					break;

				case STX:
					response = new Message2(false, new int[]{2});
					break;

				default:
					response = Message2.ACK_MESSAGE;
					break;
				}
			} 
			else {
				response = Message2.NAK_MESSAGE;
			}

			// In NONE state response is null, so nothing is written to the device.
			if (response != null) {
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> Sending Acquitment : " + MessageFields.toDebugString(response.bytes, response.size()));

				writeThread.write(response);
			}
			else {
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> Discarding Acquitment");
			}

			// The identity test against the shared ACK_MESSAGE means a message answered with the
			// STX reply or with a NAK is discarded, not queued.
			if(message.isRequest() && (response == Message2.ACK_MESSAGE)) {
				// Wakes one caller waiting in receiveMessage, which waits on this same monitor.
				synchronized(this) {
					inMessages.add(message);
					notify();
				}
			}
			else {
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("Discarding incorrect Message");
			}
		}
		// An ACK/NAK
		else {

			// Wakes sendMessageWithAck if it is waiting for a reply on ackLock.
			synchronized(ackLock) {
				ackMessages.add(message);
				ackLock.notify();
			}
		}
	}

	/**
	 * Receive incoming message.
	 * @param timeout
	 * @return PostMate Message
	 * @throws InterruptedException
	 */
	public final synchronized Message2 receiveMessage(long timeout) throws InterruptedException {

		if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> receivePostMateMessage()... (inMessage size = " + inMessages.size() + ")");

		Message2 ret = null;

		// A timeout of 0 polls without waiting, -1 waits until notified, and any other value waits
		// at most that many milliseconds; only one wait is made, so a wake-up with no message
		// returns null.
		if (inMessages.isEmpty() && timeout != 0) {

			if (timeout == -1) {
				wait();
			} 
			else {
				wait(timeout);
			}
		}

		if (inMessages.isEmpty()) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info(String.format(">>> No message read in the elapsed time of %d ms", timeout));
			}
		} 
		else {
			// Messages are taken oldest first.
			ret = inMessages.remove(0);
			// A null entry is handled as a closed link: every connection is closed and null is
			// returned.
			if (ret == null) {
				closeConnections();
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("Detected null message");
			}
		}

		return ret;
	}

	/**
	 * Send Message & Attempt 3 times before Abort.
	 * @param message
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final synchronized Byte sendMessageWithAck(Message2 message)
			throws IOException, InterruptedException {
		Byte ack = null;

		// Replies left over from an earlier exchange are dropped, so the first entry belongs to
		// this message.
		retryCount = 0;
		ackMessages.clear();

		// With no writer yet, waits on this monitor until run has started the reader and writer
		// and cleared sendPending.
		if (writeThread == null) {
			sendPending = true;
			wait();
		}

		writeThread.write(message);

		// Only requests are acknowledged
		if (message.size() > 1) {

			synchronized(ackLock) {

				// With no reply, the message is written once before the loop and again after the
				// first and second waits; after the third wait the loop ends.
				while (retryCount < maxRetries) {
					retryCount++;

					if (ackMessages.isEmpty()) {
						ackLock.wait(retryDelayMs);
					}

					if (ackMessages.isEmpty()) {
						if (ackMessages.isEmpty()) {
							// No response, send message again.
							if (retryCount < maxRetries) {
								writeThread.write(message);
							}
						}
					}
					else {
						Message2 response = ackMessages.get(0);

						// An ACK ends the loop. A NAK is removed and the message resent, except on
						// the last attempt, where the NAK stays in the list and becomes the
						// returned value.
						if (Message2.ACK_MESSAGE.equals(response)) {
							break;
						}
						else {
							if (retryCount < maxRetries) {
								// Resend
								ackMessages.remove(0);

								writeThread.write(message);
							}
						}
					}
				}

				// The result is the first value of the first remaining reply, either the ACK or a
				// final NAK; null means no reply, and it is always null for one-value messages,
				// which are not waited on.
				if (!ackMessages.isEmpty()){
					Message2 response = ackMessages.remove(0);

					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> Acquitment Message received : " + response.bytes[0]);

					ack = Byte.valueOf(response.bytes[0]);
				}
				else {
					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> No Acquitment received after 3 retries.");
				}
			}
		}

		return ack;
	}

	/**
	 * Try to close each stream.
	 */
	public final synchronized void closeConnections() {
		// Releases the input stream, output stream, reader, writer, socket and server socket in
		// that order; a failed close is logged and the later steps still run.
		if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Closing Connections...");

		// Close InputStream
		try {
			if (inputStream != null) {
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Closing InputStream...");

				inputStream.close();
				inputStream = null;
			}
		} 
		catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Unable to close InputStream " + e.getMessage());
		}

		// Close OutputStream
		try {
			if (outputStream != null) {
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Closing OutputStream..." );

				outputStream.close();
				outputStream = null;
			}
		}
		catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Unable to close OutputStream " + e.getMessage());
		}

		// Close Read Thread
		if (readThread != null && readThread.isAlive()) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Closing read thread...");

			readThread.interrupt();
			readThread = null;
		}

		// Close Write Thread
		if (writeThread != null && writeThread.isAlive()) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Closing write thread...");

			writeThread.interrupt();
			writeThread = null;
		}
		
		// Close Socket
		try {
			if (socket != null) {
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Closing socket...");

				socket.close();
				socket = null;
			}
		}
		catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Unable to close socket " + e.getMessage());
		}
		
		// Close server socket
		try {
			// Closing the server socket also ends an accept() that is blocking in passive mode.
			if (serverSocket != null) {
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Closing server socket...");

				serverSocket.close();
				serverSocket = null;
			}
		}		
		catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> " + e.getMessage());
		}
	}

	/**
	 * Thread WORK
	 */
	@Override
	public final void run() {
		if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] **************** RUN START ***********************");
		
		int n = 0; // active mode retry loop count
		boolean bReflect = false; // alternates between the standard and the reflection connection method
		
		try {
			
			while (! isInterrupted()) {
				
				// An adapter restart in progress ends this thread's loop instead of starting a new
				// attempt.
				if (adapterRestarting) {
					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> restarting BT adapter");
					break;
				}

				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Creating socket on UUID = " + uuid);
				if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Device name = " + device.getName());
				
				// Open Bluetooth Connection
				try {
					// When socket is already set, the connection step is skipped and streams and
					// threads are built on that socket.
					if (socket == null) {
						if (activeMode) {
							n++;

							// bReflect flips after each failure, so attempts alternate standard,
							// reflection, standard, and so on, while n counts both kinds.
							if (bReflect) {
								if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Try reflexion connection method...");
								socket = createReflectionSocket(device);
							} else {
								if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Try standard connection method...");

								// Standard attempts fall on odd values of n (1, 3, 5 ...), so the
								// restart happens at n = 11, after five failed attempts with each
								// method, and counting then starts again from 0.
								if (n > 9) {
									if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Failed to open the Bluetooth connection after 5 retries of each method --> restart the Bluetooth adapter!");

									restartBluetoothAdapter();
									n = 0;
								}

								socket = createStandardSocket(uuid);
							}

							// A null reflected socket becomes an IOException so that it takes the
							// same close-and-retry path as a failed connect.
							if (socket == null) {
								throw new IOException("Error during socket initialization.");
							}

							// connect() blocks until the link is up or throws an IOException.
							socket.connect();
							if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Connection established in active mode");
						}
						else {
							// Listens under a service record with the same UUID and blocks in
							// accept() until the device connects.
							serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(
									"PostMate Simulator", uuid);

							socket = serverSocket.accept();
							if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Connection established in passive mode");
						}
					}

				} 
				catch (IOException e) {
					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Can't open socket connection : " + e.getMessage());

					// After a failure the connections are closed, the other method is chosen,
					// device is replaced by the result of findPosMateDevice, and the loop pauses
					// retryDelayMs before trying again.
					closeConnections();

					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Next time alternate method for connection...");
					bReflect = ! bReflect;

					device = SylavexTransactionContext.findPosMateDevice(logger, null);
					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Device refreshed");

					Thread.sleep(retryDelayMs);

					continue;
				}

				try {

					if (socket != null) {
						if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Socket is not null, create communication threads" );			

						if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Getting streams...");
						
						// A new reader and writer are built for each connection, and any old pair
						// is interrupted first so that only one pair serves the socket.
						outputStream = socket.getOutputStream();
						inputStream = socket.getInputStream();

						// Destroy thread and create new ones.
						if(readThread != null) {
							readThread.interrupt();
						}

						if(writeThread != null) {
							writeThread.interrupt();
						}

						if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Creating threads...");
						
						readThread = new MessageReader(inputStream, logger);
						writeThread = new MessageWriter(outputStream, logger);

						if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Starting threads...");
						
						readThread.start();
						writeThread.start();

						// A sender blocked in sendMessageWithAck is woken only after writeThread
						// has been set.
						if (sendPending) {
							if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] sendMessageWaiting => send message...");
							
							sendPending = false;
							synchronized(this) {
								notify();
							}
						}
					}
				}
				catch (IOException e) {
					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Can't open socket connection : " + e.getMessage());
					
					closeConnections();

					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Next time alternate method for connection...");
					bReflect = ! bReflect;

					device = SylavexTransactionContext.findPosMateDevice(logger, null);
					if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Device refreshed");

					Thread.sleep(retryDelayMs);
					
					continue;
				}

				while (! isInterrupted()) {

					try {
						// A null message is treated as the end of the stream and triggers a
						// reconnect.
						Message2 message = readThread.nextMessage();

						if (message == null) {
							if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Null message, stream has been closed.");
							closeConnections();

							if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Next time alternate method for connection...");
							bReflect = ! bReflect;

							device = SylavexTransactionContext.findPosMateDevice(logger, null);
							if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] Device refreshed");

							// The wait here is a fixed five seconds, not retryDelayMs, before the
							// outer loop reconnects.
							Thread.sleep(5000);

							// Leave this and recreate stream.
							break;
						}

						handleMessage(message);
					}
					catch (IOException e) {
						if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> " + e.getMessage());
						e.printStackTrace();
						
						// An IOException here closes everything and returns to the outer loop,
						// which reconnects without switching method or pausing.
						closeConnections();
						break;
					}
				}
			}
		}
		catch (InterruptedException e) {
			// An interrupt during a sleep or wait ends run after closing the connections.
			if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> InterruptedException - Thread interrupted");
			
			closeConnections();
		}

		if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[TYClient] >> [BT THREAD] **************** RUN END ***********************");
	}
}
