/*
 * Collects log messages through one shared logger and sends each to up to three places: an
 * optional delegate logger, a text buffer and a capture buffer. All state is static, so INSTANCE
 * and any other BufferedLogger share the same flags, delegate and buffers. Each enable, disable or
 * setDelegate call runs updateLevel, which sets INSTANCE's level to ALL or OFF. The six
 * String-level overrides use that level to decide whether to forward a message and then append it.
 * Each appended message gets a millisecond timestamp, and the timestamp fields are reused while
 * the clock reading stays the same.
 */
package com.sylavex;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffered logger
 */
@SuppressWarnings("javadoc")
public final class BufferedLogger extends Logger {
	/**
	 * Null means messages are not forwarded, and only buffer and capture receive them.
	 */
	private static Logger delegate;

	/**
	 * Cached fields of the last timestamp; only appendTimestamped reads or writes them, under the
	 * class lock.
	 */
	private static int year;
	private static int month;
	private static int day;
	private static int hour;
	private static int minute;
	private static int second;
	private static int millis;

	/**
	 * Static fields are set in textual order, so INSTANCE is built before buffer, capture and
	 * calendar exist; the constructor only calls super, so it touches none of them.
	 */
	public static final BufferedLogger INSTANCE = new BufferedLogger();

	private static final StringBuilder buffer = new StringBuilder();
	private static final StringBuilder capture = new StringBuilder();

	private static boolean bufferEnabled = false;
	private static boolean captureEnabled = false;

	/**
	 * Serves as a prototype that is cloned, with the default time zone and locale from
	 * Calendar.getInstance.
	 */
	private static final Calendar calendar = Calendar.getInstance();

	private static final Calendar timestamp;
	static {
		// Cloned so that timestamp is its own object; appendTimestamped changes its time on every
		// new millisecond without altering calendar.
		Calendar initTimestamp = (Calendar) (calendar.clone());
		initTimestamp.setTimeInMillis(System.currentTimeMillis());
		timestamp = initTimestamp;
	}

	/**
	 * Starts at 0 so the first appendTimestamped call recomputes the cached fields, unless the
	 * clock reads exactly 0.
	 */
	private static long lastMillis = 0;

	public BufferedLogger() {
		// A null name and no resource bundle; this logger is built directly and is not looked up
		// by name.
		super(null, null);
	}

	public static void enableBuffer() {
		bufferEnabled = true;
		updateLevel();
	}

	/**
	 * Append string to buffer
	 * 
	 * @param str
	 *            String to append to buffer
	 */
	private static void append(String str) {
		// The two sinks are checked separately, so one message can land in both.
		if (bufferEnabled) {
			// Clear buffer once it exceeds 500000 characters
			if (buffer.length() > 500_000) {
				// The length is checked before appending, so a builder can grow past 500000 by one
				// entry, and clearing drops all earlier text rather than trimming it.
				buffer.setLength(0);
			}

			appendTimestamped(buffer, str);
		}

		if (captureEnabled) {
			// Clear capture once it exceeds 500000 characters
			if (capture.length() > 500_000) {
				capture.setLength(0);
			}

			appendTimestamped(capture, str);
		}
	}

	/**
	 * The static synchronized method locks on BufferedLogger.class, which guards lastMillis and
	 * the cached fields; the parameter hides the buffer field.
	 */
	private static synchronized void appendTimestamped(StringBuilder buffer, String str) {
		long now = System.currentTimeMillis();

		// Fields are recomputed only when the millisecond changes, so messages within the same
		// millisecond reuse the cached values.
		if (lastMillis != now) {
			timestamp.setTimeInMillis(now);

			lastMillis = now;

			year = timestamp.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
			month = timestamp.get(Calendar.MONTH) + 1;
			day = timestamp.get(Calendar.DAY_OF_MONTH);
			hour = timestamp.get(Calendar.HOUR_OF_DAY);
			minute = timestamp.get(Calendar.MINUTE);
			second = timestamp.get(Calendar.SECOND);
			millis = timestamp.get(Calendar.MILLISECOND);
		}

		final int yyyy = year;
		final int mm = month;
		final int d = day;

		final int hh = hour;
		final int mn = minute;
		final int ss = second;
		final int ms = millis;

		// Each entry starts with CRLF, so the text begins with a line break and the last entry has
		// none after it; the layout is [yyyy/MM/dd HH:mm:ss.SSS] followed at once by the message.
		buffer.append('\r');
		buffer.append('\n');
		buffer.append('[');
		buffer.append(yyyy);
		buffer.append('/');
		if (mm < 10) {
			buffer.append('0');
		}
		buffer.append(mm);
		buffer.append('/');
		if (d < 10) {
			buffer.append('0');
		}
		buffer.append(d);
		buffer.append(' ');
		if (hh < 10) {
			buffer.append('0');
		}
		buffer.append(hh);
		buffer.append(':');
		if (mn < 10) {
			buffer.append('0');
		}
		buffer.append(mn);
		buffer.append(':');
		if (ss < 10) {
			buffer.append('0');
		}
		buffer.append(ss);
		buffer.append('.');
		// Pads milliseconds to three digits: 7 becomes 007, 42 becomes 042 and 123 is unchanged.
		if (ms < 100) {
			buffer.append('0');
			if (ms < 10) {
				buffer.append('0');
			}
		}
		buffer.append(ms);
		buffer.append(']');
		buffer.append(str);
	}

	/**
	 * Set delegate; a {@link BufferedLogger} is replaced by the logger named "logger"
	 * 
	 * @param delegate
	 *            Logger to forward messages to
	 */
	public static void setDelegate(Logger delegate) {
		// A BufferedLogger delegate, INSTANCE included, would pass every message back into these
		// overrides without end, so the logger named "logger" is used in its place.
		if (delegate instanceof BufferedLogger) {
			BufferedLogger.delegate = Logger.getLogger("logger");
		} else {
			BufferedLogger.delegate = delegate;
		}

		// Run after the delegate changes, so that a non-null delegate alone turns the level to
		// ALL.
		updateLevel();
	}

	/**
	 * Take capture, returns captured information and clears capture buffer
	 * 
	 * @return Captured information
	 */
	public static String takeCapture() {
		String str = capture.toString();

		capture.setLength(0);

		return str;
	}

	/**
	 * Enable capture
	 */
	public static void enableCapture() {
		captureEnabled = true;
		updateLevel();
	}

	/**
	 * Disable capture
	 */
	public static void disableCapture() {
		// Text already captured stays and can still be read with takeCapture.
		captureEnabled = false;
		updateLevel();
	}

	/**
	 * @return True if capturing, false if not
	 */
	public static boolean isCapturing() {
		return captureEnabled;
	}

	/**
	 * Get current timestamp
	 * 
	 * @return Current timestamp
	 */
	private static Calendar now() {
		Calendar timestamp = (Calendar) calendar.clone();
		timestamp.setTimeInMillis(System.currentTimeMillis());
		return timestamp;
	}

	/**
	 * Take buffer, returns buffered information and clears buffer
	 * 
	 * @return Buffered information
	 */
	private static String takeBuffer() {
		String str = buffer.toString();

		buffer.setLength(0);

		return str;
	}

	/**
	 * Disable buffer
	 */
	private static void disableBuffer() {
		bufferEnabled = false;
		updateLevel();
	}

	/**
	 * Update logging level based on flags
	 */
	private static void updateLevel() {
		// Any active sink gives ALL; with none, OFF makes isLoggable false for every level, so the
		// overrides do nothing.
		if (bufferEnabled || captureEnabled || delegate != null) {
			INSTANCE.setLevel(Level.ALL);
		} else {
			INSTANCE.setLevel(Level.OFF);
		}
	}

	@Override
	public final void fine(String str) {
		// Once updateLevel has run, the level is only ALL or OFF, so all six overrides pass or all
		// fail together. The delegate still applies its own level, but append runs either way, so
		// buffer and capture keep messages the delegate drops.
		if (isLoggable(Level.FINE)) {
			if (delegate != null) {
				delegate.fine(str);
			}

			append(str);
		}
	}

	@Override
	public final void finer(String str) {
		if (isLoggable(Level.FINER)) {
			if (delegate != null) {
				delegate.finer(str);
			}

			append(str);
		}
	}

	@Override
	public final void finest(String str) {
		if (isLoggable(Level.FINEST)) {
			if (delegate != null) {
				delegate.finest(str);
			}

			append(str);
		}
	}

	@Override
	public final void info(String str) {
		// Only these String overloads append; calls such as log(Level, String) go through the
		// inherited Logger path and reach neither buffer.
		if (isLoggable(Level.INFO)) {
			if (delegate != null) {
				delegate.info(str);
			}

			append(str);
		}
	}

	@Override
	public final void severe(String str) {
		if (isLoggable(Level.SEVERE)) {
			if (delegate != null) {
				delegate.severe(str);
			}

			append(str);
		}
	}

	@Override
	public final void warning(String str) {
		if (isLoggable(Level.WARNING)) {
			if (delegate != null) {
				delegate.warning(str);
			}

			append(str);
		}
	}
}
