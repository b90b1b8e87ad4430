package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device opened at a baud rate. The native part comes from the serial_port library,
 * which the caller loads before the first SerialPort is built.
 */
public class SerialPort {

	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/**
	 * flags are added to the open(2) flags of the device, which is always opened for reading and
	 * writing.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		FileDescriptor fd = open(device.getAbsolutePath(), baudrate, flags);
		if (fd == null) {
			throw new IOException("Cannot open " + device + " at " + baudrate + " baud");
		}
		mFileInputStream = new FileInputStream(fd);
		mFileOutputStream = new FileOutputStream(fd);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() throws IOException {
		mFileInputStream.close();
		mFileOutputStream.close();
	}

	/**
	 * Opens the device and, when it is a terminal, sets it raw at the baud rate; null when the
	 * device cannot be opened or the baud rate is not one the terminal knows.
	 */
	private static native FileDescriptor open(String path, int baudrate, int flags);
}
