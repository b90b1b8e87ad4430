/*
 * Reads swipe reports from one USB card reader, matched by a fixed vendor and product id, and
 * turns each report into a pipe-separated card-data string. openDevice finds the reader, registers
 * a UsbEventReceiver and asks for permission. On a grant or an attach, the receiver calls
 * connectDevice, which claims interface 0 and starts run on a new thread. run blocks on reads from
 * endpoint 0, parses each report that carries a track start sentinel through parseCardData, and
 * posts the string to the caller's Handler. The field getters read arrays that only setCardData
 * fills, and sendCommand and sendCommandWithLength exchange hex commands as HID feature reports.
 */
package com.syvivia.mobile.android.libDynamag;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;

/**
 * The same object is the read thread's body: run uses usbConnection and usbEndpoint as set by
 * connectDevice, and closeDevice or the receiver stops it by clearing running.
 */
public class MagTeklibDynamag implements Runnable {
	public static final String SDK_VERSION = "100.06";
	public static final int STATUS_IDLE = 1;
	public static final int STATUS_PROCESSCARD = 2;
	/**
	 * Used as Message.what when run posts a parsed report, with the card-data string in
	 * Message.obj.
	 */
	public static final int DEVICE_MESSAGE_CARDDATA_CHANGE = 3;

	/**
	 * UsbEventReceiver puts these values in Message.obj with what set to DEVICE_STATUS_CONNECTED;
	 * DEVICE_STATUS_DISCONNECTED is sent as what, with no obj.
	 */
	public static final int DEVICE_STATUS_CONNECTED_SUCCESS = 0;
	public static final int DEVICE_STATUS_CONNECTED_FAIL = 1;
	public static final int DEVICE_STATUS_CONNECTED_PERMISSION_DENIED = 2;
	public static final int DEVICE_STATUS_CONNECTED = 4;
	public static final int DEVICE_STATUS_DISCONNECTED = 5;

	/**
	 * Indexes into cardFields, in the order parseCardData writes its fields;
	 * CARDDATA_MIN_FIELDCOUNT is the field count every getter checks before indexing.
	 */
	public static final int CARDDATA_DEVICE_SERIAL_NUMBER = 7;
	public static final int CARDDATA_DEVICE_KSN = 9;
	public static final int CARDDATA_CRC = 10;
	public static final int CARDDATA_DEVICE_ENCRYPTION_STATUS = 1;
	public static final int CARDDATA_MAGNEPRINT_STATUS = 5;
	public static final int CARDDATA_MIN_FIELDCOUNT = 11;

	public static final int CARDDATA_MASKEDTRACKS = 0;
	public static final int CARDDATA_ENCRYPTED_TRACK1 = 2;
	public static final int CARDDATA_ENCRYPTED_TRACK2 = 3;
	public static final int CARDDATA_ENCRYPTED_TRACK3 = 4;
	public static final int CARDDATA_ENCRYPTED_MAGNEPRINT = 6;
	public static final int CARDDATA_ENCRYPTED_SESSIONID = 8;

	/**
	 * responseLength sizes each command buffer, so a single transfer moves at most 60 bytes;
	 * queueLength is the byte count of each queued read, inside the 1024-byte buffer in run.
	 */
	private static int responseLength = 60;
	private static int queueLength = 887;

	/**
	 * cardData is written by parseCardData on the read thread and by setCardData; cardFields,
	 * rawTrackData and maskedTracks are written only by setCardData and clearCardData.
	 */
	private String cardData, rawTrackData, track1DecodeStatus, track2DecodeStatus, track3DecodeStatus;
	private String[] cardFields, maskedTracks;

	/**
	 * These package-private fields, together with handler, usbDevice, usbInterface, usbConnection,
	 * readThread and running, are read and reset directly by UsbEventReceiver.
	 */
	boolean deviceConnected = false;
	private BroadcastReceiver usbReceiver;
	Handler handler;
	private Context context;

	private UsbManager usbManager;
	UsbDevice usbDevice;
	UsbInterface usbInterface;
	private UsbEndpoint usbEndpoint;
	UsbDeviceConnection usbConnection;
	private PendingIntent permissionIntent;

	Thread readThread;
	boolean running;

	/**
	 * Only builds the receiver; no USB work happens until openDevice is called.
	 */
	public MagTeklibDynamag(Context c, Handler h) {
		this.usbReceiver = new UsbEventReceiver(this);
		this.context = c;
		this.handler = h;
	}

	// Looks for the reader among the attached USB devices by vendor and product id
	private UsbDevice findDevice() {
		// Both flags are recomputed for each device, and the first match in the map's iteration
		// order is returned, so with several matching readers the one chosen is not fixed.
		boolean vendorIdMatch = false;
		boolean productIdMatch = false;
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if (device.getVendorId() == 0x0801) {
				vendorIdMatch = true;
				if (device.getProductId() == 0x0011) {
					productIdMatch = true;
				} else {
					productIdMatch = false;
				}
			} else {
				vendorIdMatch = false;
				productIdMatch = false;
			}
			if (vendorIdMatch && productIdMatch) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Each byte becomes two lowercase hex digits: adding 0x100 forces three digits so that
	 * substring(1) keeps the leading zero, e.g. 0x0A gives "10a" and then "0a". Only the first
	 * responseLength bytes are read.
	 */
	private static String bytesToHex(byte[] buffer, int responseLength) {
		String dumpString = "";
		for (int i = 0; i < responseLength; i++) {
			String hex = Integer.toString((buffer[i] & 0xFF) + 0x100, 16).substring(1);
			dumpString = dumpString + hex;
		}
		return dumpString;
	}

	/**
	 * The result is always 256 zero-filled bytes. If buffer is shorter than index + length,
	 * nothing is copied and the result stays all zeros rather than throwing. For example, length
	 * 10 at 0x1EF in a 1024-byte buffer copies bytes 495 to 504.
	 */
	private byte[] copyPadded(byte[] buffer, int index, int length) {
		byte[] bReturn = new byte[256];
		Arrays.fill(bReturn, (byte) 0);
		if (buffer.length >= index + length) {
			System.arraycopy(buffer, index, bReturn, 0, length);
		}
		return bReturn;

	}

	/**
	 * Builds cardData from fixed offsets in one raw report. Each try block swallows its failure,
	 * so any field not yet read keeps its empty starting value and cardData is still assembled.
	 */
	private void parseCardData(byte[] rawTrackData) {
		int trackLength;
		byte[] tempAsciiTrackData1;
		byte[] tempAsciiTrackData2;
		byte[] tempAsciiTrackData3;
		String sTk1LenSentinel = "";
		String sTk2LenSentinel = "";
		String sTk3LenSentinel = "";
		String sMaskedTk1 = "";
		String sMaskedTk2 = "";
		String sMaskedTk3 = "";
		String sEncryptedTk1 = "";
		String sEncryptedTk2 = "";
		String sEncryptedTk3 = "";
		String sMsrDeviceSerialNumber = "";
		String sEncryptionType = "";
		String sCRC = "";
		String sMaskedData = "";
		String sMagnePrint = "";
		String sMagnePrintStatus = "";
		String sKSN = "";
		track1DecodeStatus = "00";
		track2DecodeStatus = "00";
		track3DecodeStatus = "00";
		cardData = "";

		try {
			// The first three report bytes become the decode statuses of tracks 1 to 3, as two hex
			// digits each.
			sTk1LenSentinel = bytesToHex(copyPadded(rawTrackData, 0, 1), 1);
			sTk2LenSentinel = bytesToHex(copyPadded(rawTrackData, 1, 1), 1);
			sTk3LenSentinel = bytesToHex(copyPadded(rawTrackData, 2, 1), 1);
			track1DecodeStatus = sTk1LenSentinel;
			track2DecodeStatus = sTk2LenSentinel;
			track3DecodeStatus = sTk3LenSentinel;
		} catch (Exception e) {
		}

		// An exception at any step skips the rest of this block, so every later field stays empty.
		try {
			// The masked tracks are 112-byte ASCII areas at 508, 620 and 732; trim drops the NUL
			// and space padding, because String.trim removes every character up to U+0020.
			sMaskedTk1 = EncodingUtils.getAsciiString(rawTrackData, 508, 112).trim();
			sMaskedTk2 = EncodingUtils.getAsciiString(rawTrackData, 620, 112).trim();
			sMaskedTk3 = EncodingUtils.getAsciiString(rawTrackData, 732, 112).trim();

			// Byte 494 is written before byte 493, so the two bytes appear in the string in
			// reverse of their report order.
			sEncryptionType = bytesToHex(copyPadded(rawTrackData, 494, 1), 1) + bytesToHex(copyPadded(rawTrackData, 493, 1), 1);

			// Bytes 3, 4 and 5 give the encrypted track lengths. The track areas start at 7 and
			// are 0x70 (112) bytes apart, so track 2 begins at 119 and track 3 at 231.
			trackLength = rawTrackData[0x3];
			tempAsciiTrackData1 = copyPadded(rawTrackData, 0x7, trackLength);
			sEncryptedTk1 = bytesToHex(tempAsciiTrackData1, trackLength);
			sEncryptedTk1 = sEncryptedTk1.toUpperCase();

			trackLength = rawTrackData[0x4];
			tempAsciiTrackData2 = copyPadded(rawTrackData, 0x7 + 0x70, trackLength);
			sEncryptedTk2 = bytesToHex(tempAsciiTrackData2, trackLength);
			sEncryptedTk2 = sEncryptedTk2.toUpperCase();

			trackLength = rawTrackData[0x5];
			tempAsciiTrackData3 = copyPadded(rawTrackData, 0x7 + 0x70 + 0x70, trackLength);
			sEncryptedTk3 = bytesToHex(tempAsciiTrackData3, trackLength);
			sEncryptedTk3 = sEncryptedTk3.toUpperCase();

			// The four status bytes are at 0x158 (344), the length byte at 0x15C (348) and the
			// data from 0x15D (349).
			sMagnePrintStatus = bytesToHex(copyPadded(rawTrackData, 0x158, 4), 4);
			trackLength = rawTrackData[0x15C];
			sMagnePrint = bytesToHex(copyPadded(rawTrackData, 0x15D, trackLength), trackLength);
			sMagnePrint = sMagnePrint.trim();
			sMagnePrint = sMagnePrint.toUpperCase();

			// The serial number is 16 ASCII bytes at 0x1DD (477), the CRC is 10 bytes at 0x1EF
			// (495) and the KSN is 8 bytes at 0x34C (844).
			sMsrDeviceSerialNumber = EncodingUtils.getAsciiString(rawTrackData, 0x1DD, 0x10).trim();
			sCRC = bytesToHex(copyPadded(rawTrackData, 0x1EF, 10), 10);
			sCRC = sCRC.toUpperCase();

			sKSN = bytesToHex(copyPadded(rawTrackData, 0x34C, 8), 8);
			sKSN = sKSN.toUpperCase();

		} catch (Exception e) {
		}

		// Tracks 1 and 2 are joined directly, their sentinels "%" and ";" telling them apart once
		// the string is split on "?". Track 3 gets a "+" prefix, which getTrack3Masked looks for
		// and strips.
		sMaskedData = sMaskedTk1 + sMaskedTk2 + "+" + sMaskedTk3;
		// Field order must match the CARDDATA_ indexes: the session ID (8, not read from the report)
		// stays empty between the serial number and the KSN. The trailing "|0000" keeps String.split
		// from dropping the empty field before it, so the string splits into 13 fields, above
		// CARDDATA_MIN_FIELDCOUNT.
		cardData = sMaskedData + "|" + sEncryptionType + "|" + sEncryptedTk1 + "|" + sEncryptedTk2 + "|" + sEncryptedTk3 + "|" + sMagnePrintStatus + "|" + sMagnePrint + "|" + sMsrDeviceSerialNumber + "||" + sKSN + "|" + sCRC
				+ "|" + "|0000";

	}

	/**
	 * Uses the first interface and its first endpoint. It returns true whenever no exception is
	 * thrown, including when a connection already exists or when opening or claiming fails, so a
	 * true result does not by itself mean that a reader thread started.
	 */
	boolean connectDevice(UsbDevice device) {
		try {
			device.getInterfaceCount();
			usbInterface = device.getInterface(0);
			usbInterface.getEndpointCount();
			UsbEndpoint ep = usbInterface.getEndpoint(0);
			ep.getType();
			usbEndpoint = ep;

			// An existing connection is kept, so a repeated attach or permission broadcast does
			// not start a second reader thread.
			if (device != null && usbConnection == null) {
				UsbDeviceConnection connection = usbManager.openDevice(device);
				// Passing true to claimInterface detaches any kernel driver bound to the
				// interface, so the app can read the endpoint itself.
				if (connection != null && connection.claimInterface(usbInterface, true)) {
					usbConnection = connection;
					readThread = new Thread(this);
					// set before the start, or the reader may find it still false and stop at once
					running = true;
					readThread.start();
				} else
					usbConnection = null;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Packs two hex digits into each byte of a zero-padded buffer of responseLength bytes; e.g.
	 * "0001" gives 00 01 followed by 58 zero bytes.
	 */
	private static byte[] hexToBytes(String str) {
		int len = str.length();
		byte[] data = new byte[responseLength];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
		}
		return data;
	}

	// Inserts the payload length as the second byte of the command
	private static byte[] hexToBytesWithLength(String str) {

		// The inserted value is the byte count minus the leading command byte, as two hex digits
		// placed after that byte. For example, "0300" is 2 bytes, so the length is 1 and the
		// buffer starts 03 01 00.
		String lengthOfRawData = Integer.toHexString(((str.length() / 2) - 1));
		str = str.substring(0, 2) + String.format("%2s", lengthOfRawData).replace(' ', '0') + str.substring(2);
		int len = str.length();
		byte[] data = new byte[responseLength];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Restores the same starting values that parseCardData uses and drops the split arrays.
	 */
	public void clearCardData() {
		cardData = "";
		rawTrackData = "";
		track1DecodeStatus = "00";
		track2DecodeStatus = "00";
		track3DecodeStatus = "00";
		cardFields = null;
		maskedTracks = null;
	}

	/**
	 * Unregisters the receiver first. Then it clears running before closing the connection, so
	 * that run checks the flag after its wait and leaves the loop instead of queueing another
	 * read.
	 */
	public void closeDevice() {
		if (usbReceiver != null)
			context.unregisterReceiver(usbReceiver);

		// When no device was found, or a detach already tore it down, only deviceConnected is
		// reset.
		if (usbDevice != null) {
			running = false;

			if (readThread != null) {
				// The field is cleared before the interrupt, so readThread never names a thread
				// that is being stopped.
				Thread tmpThread = readThread;
				readThread = null;
				tmpThread.interrupt();
			}

			if (usbConnection != null) {

				if (usbInterface != null) {
					usbConnection.releaseInterface(usbInterface);
					usbInterface = null;
				}

				usbConnection.close();
				usbDevice = null;
				usbConnection = null;
			}
		}
		deviceConnected = false;
	}

	public String getCardData() {
		return cardData;
	}

	/**
	 * Like the other field getters below, returns "" when the last string given to setCardData
	 * split into fewer than CARDDATA_MIN_FIELDCOUNT fields.
	 */
	public String getDeviceSerial() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_DEVICE_SERIAL_NUMBER];
		}
		return sReturnVal;
	}

	public String getEncryptionStatus() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_DEVICE_ENCRYPTION_STATUS];
		}
		return sReturnVal;
	}

	public String getKSN() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_DEVICE_KSN];
		}
		return sReturnVal;
	}

	public String getMagnePrint() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_ENCRYPTED_MAGNEPRINT];
		}
		return sReturnVal;
	}

	public String getMagnePrintStatus() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_MAGNEPRINT_STATUS];
		}
		return sReturnVal;
	}

	public String getMaskedTracks() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_MASKEDTRACKS];
		}
		return sReturnVal;
	}

	public String getSDKVersion() {
		return SDK_VERSION;
	}

	/**
	 * For strings built by parseCardData this field is always empty, since it writes nothing
	 * between the serial number and the KSN.
	 */
	public String getSessionID() {

		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_ENCRYPTED_SESSIONID];
		}
		return sReturnVal;
	}

	public String getTrack1() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_ENCRYPTED_TRACK1];
		}
		return sReturnVal;
	}

	/**
	 * maskedTracks holds the pieces of the masked field split on "?". The first piece starting
	 * with "%" is returned, without its "?" end sentinel.
	 */
	public String getTrack1Masked() {
		for (int i = 0; i < maskedTracks.length; i++) {
			String maskedTrack = maskedTracks[i];
			if (maskedTrack.startsWith("%")) {
				return maskedTrack;
			}
		}
		return "";
	}

	public String getTrack2() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_ENCRYPTED_TRACK2];
		}
		return sReturnVal;
	}

	public String getTrack2Masked() {
		for (int i = 0; i < maskedTracks.length; i++) {
			String maskedTrack = maskedTracks[i];
			if (maskedTrack.startsWith(";")) {
				return maskedTrack;
			}
		}
		return "";
	}

	public String getTrack3() {
		String sReturnVal = "";
		if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
			sReturnVal = cardFields[CARDDATA_ENCRYPTED_TRACK3];
		}
		return sReturnVal;
	}

	/**
	 * Returns the piece that carries the "+" prefix from parseCardData, with the prefix removed.
	 */
	public String getTrack3Masked() {
		for (int i = 0; i < maskedTracks.length; i++) {
			String maskedTrack = maskedTracks[i];
			if (maskedTrack.startsWith("+")) {
				return maskedTrack.substring(1);
			}
		}
		return "";
	}

	/**
	 * Six hex digits, two per track, taken from the first three report bytes.
	 */
	public String getTrackDecodeStatus() {
		String sReturnVal = "";
		sReturnVal = track1DecodeStatus + track2DecodeStatus + track3DecodeStatus;
		return sReturnVal;
	}

	public boolean isDeviceConnected() {
		return deviceConnected;
	}

	/**
	 * Has no effect once connected. Otherwise it registers the receiver even when no reader is
	 * attached, so that a later attach can still connect. The PendingIntent broadcasts the custom
	 * action, which the receiver treats as the permission answer.
	 */
	public void openDevice() {
		if (deviceConnected == false) {
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			usbDevice = findDevice();

			String ACTION_USB_PERMISSION = "com.android.missilelauncher.USB_PERMISSION";

			permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

			IntentFilter filter = new IntentFilter();
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(ACTION_USB_PERMISSION);
			context.registerReceiver(usbReceiver, filter);

			// With no reader present, no permission is asked; a later ACTION_USB_DEVICE_ATTACHED
			// broadcast calls connectDevice directly.
			if (usbDevice != null) {
				usbManager.requestPermission(usbDevice, permissionIntent);
			}
		}

	}

	@Override
	public void run() {
		// An 887-byte read covers every offset parseCardData uses, up to the end of the KSN at
		// byte 851.
		ByteBuffer buf = ByteBuffer.allocate(1024);
		UsbRequest msrRequest = new UsbRequest();
		msrRequest.initialize(usbConnection, usbEndpoint);

		// Each pass queues one read and blocks in requestWait. Any request other than msrRequest
		// ends the loop.
		while (running) {
			msrRequest.queue(buf, queueLength);
			if (usbConnection != null) {
				UsbRequest retRequest = usbConnection.requestWait();
				if (retRequest == msrRequest) {

					// The reader missing from the device list means it was detached, so the
					// request is cancelled and the thread ends.
					if (findDevice() == null) {
						msrRequest.cancel();
						msrRequest.close();
						break;
					}

					byte[] rawData = new byte[buf.remaining()];
					byte[] bTemp = new byte[2];

					// Absolute gets read the first byte of each masked-track area. trim turns a
					// NUL or space into "", so an empty area matches no sentinel.
					bTemp[0] = buf.get(508);
					bTemp[1] = 0x00;
					String sTK1Sentinel = EncodingUtils.getAsciiString(bTemp, 0, 1).trim();

					bTemp[0] = buf.get(620);
					String sTK2Sentinel = EncodingUtils.getAsciiString(bTemp, 0, 1).trim();

					bTemp[0] = buf.get(732);
					String sTK3Sentinel = EncodingUtils.getAsciiString(bTemp, 0, 1).trim();

					// Only handle the report when one of the tracks starts with a start sentinel
					if ((sTK1Sentinel.compareTo("%") == 0) || (sTK2Sentinel.compareTo(";") == 0) || (sTK3Sentinel.compareTo(";") == 0) || (sTK3Sentinel.compareTo("+") == 0)) {

						buf.get(rawData);
						// parseCardData works on the whole backing array by absolute offsets, so
						// the buffer's position does not affect it.
						parseCardData(buf.array());

						// The connection is checked again because a detach may have cleared it
						// while the report was parsed.
						if (usbConnection != null) {
							Message msg = new Message();
							msg.what = DEVICE_MESSAGE_CARDDATA_CHANGE;
							msg.obj = cardData;
							handler.sendMessage(msg);
							// Only here is buf cleared; a report with no sentinel goes back to the
							// loop without clearing it.
							buf.clear();
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
							}
						}
					} else
						continue;
				} else {
					break;
				}

			} else {
				continue;
			}
		}
	}

	/**
	 * Synchronized on this so that the two send methods never interleave transfers. A SET_REPORT
	 * (0x21, 0x09, feature report 0) sends the buffer and a GET_REPORT (0xA1, 0x01) reads the
	 * reply into the same buffer. A reply of 00 02 AA BB returns 4 bytes, a reply with second byte
	 * 0 returns only its first byte, and any failure returns the single byte -1. With no
	 * connection the result is null.
	 */
	public byte[] sendCommand(CharSequence command) {
		synchronized (this) {
			byte[] readCommand = null;
			try {
				String commandHex = command.toString();
				if (commandHex.length() % 2 != 0 || commandHex.length() == 0) {
					throw new Exception();
				}
				byte[] commandBytes = hexToBytesWithLength(commandHex);
				if (usbConnection != null) {
					if (usbConnection.controlTransfer(0x21, 0x09, 0x0300, 0x00, commandBytes, commandBytes.length, 0x00) < 0) {
						throw new Exception();
					}
					if (usbConnection.controlTransfer(0xA1, 0x01, 0x0300, 0x00, commandBytes, commandBytes.length, 0x00) < 0) {
						throw new Exception();
					}
					if (commandBytes[1] == 0) {
						readCommand = new byte[1];
						readCommand[0] = commandBytes[0];
					} else {
						readCommand = new byte[commandBytes[1] + 2];
						System.arraycopy(commandBytes, 0x00, readCommand, 0x00, readCommand.length);
					}
				}

			} catch (Exception e) {
				readCommand = new byte[1];
				readCommand[0] = -0x01;
			}
			return readCommand;
		}
	}

	/**
	 * Same exchange as sendCommand, but the caller's hex already contains the length byte, so it
	 * is converted unchanged.
	 */
	public byte[] sendCommandWithLength(CharSequence command) {
		synchronized (this) {
			byte[] readCommand = null;
			try {
				String commandHex = command.toString();
				if (commandHex.length() % 2 != 0 || commandHex.length() == 0) {
					throw new Exception();
				}
				byte[] commandBytes = hexToBytes(commandHex);
				if (usbConnection != null) {
					if (usbConnection.controlTransfer(0x21, 0x09, 0x0300, 0x00, commandBytes, commandBytes.length, 0x00) < 0) {
						throw new Exception();
					}
					if (usbConnection.controlTransfer(0xA1, 0x01, 0x0300, 0x00, commandBytes, commandBytes.length, 0x00) < 0) {
						throw new Exception();
					}
					if (commandBytes[1] == 0) {
						readCommand = new byte[1];
						readCommand[0] = commandBytes[0];
					} else {
						readCommand = new byte[commandBytes[1] + 2];
						System.arraycopy(commandBytes, 0x00, readCommand, 0x00, readCommand.length);
					}
				}

			} catch (Exception e) {
				readCommand = new byte[1];
				readCommand[0] = -0x01;
			}

			return readCommand;

		}
	}

	/**
	 * Null or empty input is ignored and keeps the earlier fields. maskedTracks changes only when
	 * there are enough fields and the masked field is non-empty, so otherwise it keeps its
	 * previous value. String.split drops trailing empty fields, and this affects the field count.
	 */
	public void setCardData(String value) {
		if (value != null) {
			if (value.length() > 0) {
				cardData = value;
				cardFields = cardData.split("\\|");
				if (cardFields.length >= CARDDATA_MIN_FIELDCOUNT) {
					rawTrackData = cardFields[CARDDATA_MASKEDTRACKS];
					if (rawTrackData.length() > 0) {
						String sDelimiter = "\\?";
						maskedTracks = rawTrackData.split(sDelimiter);
					}

				}
			}
		}

	}
}
