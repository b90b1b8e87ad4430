package com.alnolix.de.jlog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log records including the thread id, the source and the full message on a separate line.
 */
public class ThreadFormatter extends Formatter
{
    /**
     * Read once when the class loads.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** Date Format for long stamps. */
    private static SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss.SSS");


    /**
     * Format the given log record.
     *
     * @param record The log record to be formatted.
     * @return The formatted log record as a String.
     */
    public synchronized String format(LogRecord record)
    {
        // Two lines per record: a header "<level char> HH:mm:ss.SSS [thread id] <full class>
        // <method>", then the message unshortened. This is unlike OneLineFormatter, which trims
        // and cuts.
        StringBuffer buf = new StringBuffer();

        buf.append(OneLineFormatter.getLevelToChar(record.getLevel()));
        buf.append(" ");
        buf.append(SDF.format(new Date(record.getMillis())));

        buf.append(" ");

        buf.append("[");
        buf.append(record.getThreadID());
        buf.append("] ");

        String sourceClassName = record.getSourceClassName();

        // The full class name is printed, unlike OneLineFormatter, which drops the package.
        buf.append(sourceClassName == null ?
                   record.getLoggerName() :
                   sourceClassName);
        if(record.getSourceMethodName() != null)
        {
            buf.append(" ");
            buf.append(record.getSourceMethodName());
        }

        buf.append(LINE_SEPARATOR);
        buf.append(formatMessage(record));
        buf.append(LINE_SEPARATOR);

        return buf.toString();
    }

}
