package android_serialport_api.sample;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the serial port that the settings name (DEVICE, BAUDRATE; by default the printer port
 * /dev/ttymxc1 at 9600 baud) and hands every read from it to onDataReceived, on a reading thread.
 * mSerialPort stays null when the port cannot be opened.
 */
public abstract class SerialPortActivity extends Activity {

	static {
		System.loadLibrary("serial_port");
	}

	protected SerialPort mSerialPort;
	private Thread mReadThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String device = settings.getString("DEVICE", "/dev/ttymxc1");
		int baudrate = Integer.parseInt(settings.getString("BAUDRATE", "9600"));
		try {
			mSerialPort = new SerialPort(new File(device), baudrate, 0);
		} catch (IOException | SecurityException e) {
			Log.e("SerialPortActivity", "Cannot open " + device, e);
			return;
		}
		final InputStream input = mSerialPort.getInputStream();
		mReadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[64];
				try {
					int size;
					while (!Thread.currentThread().isInterrupted() && (size = input.read(buffer)) > 0) {
						onDataReceived(buffer, size);
					}
				} catch (IOException e) {
					Log.e("SerialPortActivity", "Read failed", e);
				}
			}
		});
		mReadThread.start();
	}

	protected abstract void onDataReceived(final byte[] buffer, final int size);

	@Override
	protected void onDestroy() {
		if (mReadThread != null) {
			mReadThread.interrupt();
		}
		if (mSerialPort != null) {
			try {
				mSerialPort.close();
			} catch (IOException e) {
				Log.e("SerialPortActivity", "Close failed", e);
			}
			mSerialPort = null;
		}
		super.onDestroy();
	}
}
