/*
 * Builds one line of printer output in mBuffer and writes it to the serial port's output stream.
 * setText must run before each print, because print sends the buffer and then sets it to null.
 */
package com.jalmetro.printer;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class Printer {
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_CENTER = 2;

	private SerialPort mSerialPort;
	private OutputStream mOutputStream;
	private ArrayList<Byte> mBuffer;

	public Printer(SerialPort serialPort) {
		mSerialPort = serialPort;
		mOutputStream = mSerialPort.getOutputStream();
	}

	/**
	 * Each call replaces the buffer with two fixed prefix bytes, an alignment byte (0x00 left,
	 * 0x01 center, 0x02 right), the text, then line feed and carriage return; an unknown align
	 * leaves only the prefix.
	 */
	public void setText(String str, int align) {
		mBuffer = new ArrayList<Byte>();
		mBuffer.add((byte) 0x1b);
		mBuffer.add((byte) 0x61);
		switch (align) {
		case ALIGN_LEFT:
			mBuffer.addAll(toByteArray((byte) 0x00, str));
			break;
		case ALIGN_RIGHT:
			mBuffer.addAll(toByteArray((byte) 0x02, str));
			break;
		case ALIGN_CENTER:
			mBuffer.addAll(toByteArray((byte) 0x01, str));
			break;
		}
	}

	public void print() {
		byte[] bytes = new byte[mBuffer.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = mBuffer.get(i);
		}
		if (mSerialPort != null) {
			try {
				if (mOutputStream == null)
					return;
				mOutputStream.write(bytes);
				mOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mBuffer = null;
	}

	private ArrayList<Byte> toByteArray(Byte value, String str) {
		ArrayList<Byte> arrayList = new ArrayList<Byte>();
		arrayList.add(value);
		// getBytes encodes with the platform default charset.
		for (byte b : str.getBytes()) {
			arrayList.add(b);
		}
		arrayList.add((byte) 0x0A);
		arrayList.add((byte) 0x0D);
		return arrayList;
	}

}
