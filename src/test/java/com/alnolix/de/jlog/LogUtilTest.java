/*
 * Sends log records through java.util.logging handlers that use jlog's OneLineFormatter and
 * ThreadFormatter, with a ThreadNameFilter, and compares the captured text line by line with
 * patterns. Every handler writes into the same in-memory stream; the loggers stop passing records
 * to their parents, so the stream holds only these records. Further tests call the formatter,
 * filter and LogUtil helpers directly: level characters, truncation, hex dumps and extracting a
 * release from a name tag.
 */
package com.alnolix.de.jlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.ByteArrayOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.Test;

/** Job N4: jlog logs through its formatters and filters. */
public class LogUtilTest {

    /**
     * Both handlers of a test write here; out.reset() separates their outputs.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The filter passes a record only when its logger name starts with loggerPrefix, as the filter
     * test shows.
     */
    private Handler handler(java.util.logging.Formatter formatter, String loggerPrefix) {
        StreamHandler handler = new StreamHandler(out, formatter);
        handler.setLevel(Level.ALL);
        handler.setFilter(new ThreadNameFilter(loggerPrefix));
        return handler;
    }

    /**
     * Turning off parent handlers keeps records away from the console, so out holds exactly this
     * handler's output.
     */
    private static Logger logger(String name, Handler handler) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);
        return logger;
    }

    @Test
    public void logsThroughItsFormattersAndFilters() {
        // The prefix "jlogtest.device" lets the device logger through and blocks "jlogtest.other".
        Handler handler = handler(new OneLineFormatter(), "jlogtest.device");
        Logger device = logger("jlogtest.device.tcp", handler);
        Logger other = logger("jlogtest.other", handler);

        // The two message lines are joined with " / " on one output line.
        LogUtil.progress(device, "connect", "dialling\n   done");
        // The byte array is appended as hex: 0x02, 0xAB → "02AB".
        LogUtil.logp(device, Level.FINE, "com.x.Link", "send", "frame", new byte[] {0x02, (byte) 0xAB});
        // throwing produces three records: the exception, its stack trace and a THROW marker.
        LogUtil.throwing(device, "com.x.Link", "send", new InvalidValueException("port", "x"));
        other.info("filtered out");
        handler.flush();

        String[] lines = out.toString().split("\n");
        // Each line shows the time, the date, a number and, in parentheses, the last part of the
        // class name and the method.
        assertTrue(lines[0], lines[0].matches("  \\d\\d:\\d\\d:\\d\\d \\d\\d/\\S+/\\d\\d \\d+ \\(LogUtil progress\\): "
                                               + "\\(progress for connect\\): dialling / done"));
        // FINE records start with '1'.
        assertTrue(lines[1], lines[1].matches("1 .* \\(Link send\\): frame: 02AB"));
        assertTrue(lines[2], lines[2].matches("\\? .* \\(Link send\\): com.alnolix.de.jbase.InvalidValueException: "
                                               + "Invalid value: `port' = `x' \\[thrown in .*"));
        assertTrue(lines[3], lines[3].startsWith("3 ")); // the stack trace, squeezed on one line
        assertTrue(lines[4], lines[4].matches("2 .* \\(Link send\\): THROW"));
        // Exactly five lines: the record of the other logger was filtered out.
        assertEquals(5, lines.length);

        out.reset();
        // The prefix "jlogtest" passes the "jlogtest.threads" logger.
        Handler threads = handler(new ThreadFormatter(), "jlogtest");
        logger("jlogtest.threads", threads).warning("two\nlines");
        threads.flush();
        String sep = System.getProperty("line.separator");
        // ThreadFormatter writes a header line (level character, time with milliseconds, thread ID
        // in brackets, calling class and method) and then the message with its newline kept.
        assertTrue(out.toString(), out.toString().matches("\\? \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[\\d+\\] " + getClass().getName()
                                                          + " logsThroughItsFormattersAndFilters" + sep + "two\nlines" + sep));
    }

    @Test
    public void oneLineFormatterMarksLevelsAndCutsLongMessages() {
        OneLineFormatter formatter = new OneLineFormatter();
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            longText.append("word ");
        }
        // 30 repeats of "word " make a 150-character message.
        LogRecord record = new LogRecord(CustomLevel.PROGRESS, longText.toString());
        record.setLoggerName("com.x.Loader");
        String line = formatter.format(record);
        assertTrue(line, line.startsWith("% "));
        assertTrue(line, line.contains(" (Loader): word"));
        // The message is cut to 100 characters, which is 20 whole "word " units, followed by "
        // [...]".
        assertTrue(line, line.endsWith(" word  [...]\n"));
        assertEquals(100 + " [...]".length(), line.substring(line.indexOf("): ") + 3, line.length() - 1).length());

        // Level 851 lies between the standard levels and gets '*'; CONFIG gets '.'.
        assertEquals('*', OneLineFormatter.getLevelToChar(Level.parse("851")));
        assertEquals('.', OneLineFormatter.getLevelToChar(Level.CONFIG));
    }

    @Test
    public void threadNameFilterPassesTheThreadOrTheLoggerPrefix() {
        LogRecord record = new LogRecord(Level.INFO, "x");
        record.setLoggerName("com.a.b");
        record.setThreadID(7);
        assertTrue(new ThreadNameFilter("com.a").isLoggable(record));
        assertFalse(new ThreadNameFilter("com.b").isLoggable(record));
        // When the thread ID matches, the record passes even though the logger prefix does not.
        assertTrue(new ThreadNameFilter("com.b", 7).isLoggable(record));
        assertFalse(new ThreadNameFilter("com.b", 8).isLoggable(record));
        // A null record is refused rather than causing an error.
        assertFalse(new ThreadNameFilter("com.a").isLoggable(null));
    }

    @Test
    public void hexDumpAlignsItsRows() {
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('A' + i);
        }
        String sep = LogUtil.getLineSeparator();
        // The dump starts with a line separator, so the first row is empty.
        String[] rows = LogUtil.getBinaryToHexDump(data, 0, data.length).split(sep);
        assertEquals("", rows[0]);
        // Each row shows the hex offset, 16 bytes split 8 and 8 by a colon, and their characters
        // in brackets.
        assertEquals("[0000] 41 42 43 44 45 46 47 48 : 49 4A 4B 4C 4D 4E 4F 50  [ABCDEFGH IJKLMNOP]", rows[1]);
        assertEquals(rows[1].length(), rows[2].length());
        // The last row holds bytes 16–19 at offset 0x10 and is padded to the full row width.
        assertTrue(rows[2], rows[2].startsWith("[0010] 51 52 53 54  ") && rows[2].endsWith(" [QRST             ]"));

        // Offset 15 plus length 6 goes past the 20-byte array, so no dump is made.
        assertEquals("dump skipped, wrong buffer parameters", LogUtil.getBinaryToHexDump(data, 15, 6));
        assertEquals("null", LogUtil.getBinaryToHexStr(data, -1, 2));
        // The wrapped view covers bytes 2–4 ("CDE"); the hex helper leaves its position at 2.
        java.nio.ByteBuffer nio = java.nio.ByteBuffer.wrap(data, 2, 3);
        assertEquals("434445", LogUtil.getBinaryToHexStr(nio));
        assertEquals(2, nio.position());
    }

    @Test
    public void releaseIsTakenFromTheNameTag() {
        assertEquals("jxx_sys-Release-Candidate_1_4_20_T2", JXXVersions.getRelease());
        // The release is the text between "$Name: " and " $"; an empty tag gives "experimental".
        assertEquals("R1", LogUtil.extractRelease("$Name: R1 $"));
        assertEquals("experimental", LogUtil.extractRelease("$Name: $"));
        // A string without the tag's markers gets fallback (1); an opening marker without the
        // closing one gets fallback (2).
        assertEquals("experimental/non-CVS(1)", LogUtil.extractRelease("R1"));
        assertEquals("experimental/non-CVS(2)", LogUtil.extractRelease("$Name: R1"));
    }
}
