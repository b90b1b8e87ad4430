/*
 * Turns each log record into one line with a level char, timestamp, sequence number, short source
 * class and method, then the message joined onto one line and cut at 100 chars. When the
 * ILOG_CONSOLE_COLOR system property is non-empty, the line is wrapped in ANSI color codes chosen
 * by level. The date, message format and argument array are reused across calls, which is why
 * format is synchronized.
 */
package com.alnolix.de.jlog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Output formatter which provides a compact one-line representation of a
 * log entry.
 *
 */
public class OneLineFormatter extends Formatter
{
    Date date = new Date();
    private MessageFormat formatter_ = new MessageFormat("{0,date,HH:mm:ss dd/MMM/yy}");

    /**
     * Read once per formatter instance, so setting the property later does not affect existing
     * formatters.
     */
    boolean fmtColor_ = System.getProperty("ILOG_CONSOLE_COLOR") != null && System.getProperty("ILOG_CONSOLE_COLOR").length()>0;

    private Object args_[] = new Object[1];


    /**
     * Formats the LogRecord to string.
     * @param record The concrete LogRecord to format.
     * @return The string of formatted log-message.
     * @see Formatter#format(LogRecord)
     */
    public synchronized String format(LogRecord record)
    {
        StringBuffer retStr = new StringBuffer();

        // ANSI console color depending on the level
        String logColor = "\033[00m";
        // Levels with intValue up to FINE (including FINER and FINEST) get blue, those below
        // WARNING such as CONFIG and INFO get green, and WARNING and above get red.
        if(record.getLevel().intValue() <= Level.FINE.intValue())
        {
            logColor = "\033[34m";
        }
        else if(record.getLevel().intValue() < Level.WARNING.intValue())
        {
            logColor = "\033[32m";
        }
        else
        {
            logColor = "\033[31m";
        }

        if(fmtColor_)
        {
            retStr.append(logColor);
        }

        retStr.append(getLevelToChar(record.getLevel()));
        retStr.append(' ');

        date.setTime(record.getMillis());
        args_[0] = date;
        StringBuffer buffer = new StringBuffer();
        // Fills the buffer from args_ using the pattern HH:mm:ss dd/MMM/yy, with the month
        // abbreviated for the default locale.
        formatter_.format(args_, buffer, null);
        retStr.append(buffer.toString());
        retStr.append(' ');
        retStr.append(record.getSequenceNumber());
        retStr.append(' ');
        retStr.append('(');
        String sourceClassName = record.getSourceClassName();
        if(sourceClassName == null)
        {
            sourceClassName = record.getLoggerName();
        }
        // lastIndexOf returns -1 when the name has no dot, so the whole name is kept; "a.b.Foo"
        // becomes "Foo".
        retStr.append(sourceClassName.substring(sourceClassName.lastIndexOf('.') + 1)); // without path

        if(record.getSourceMethodName() != null)
        {
            retStr.append(" ");
            retStr.append(record.getSourceMethodName());
        }
        retStr.append("): ");
        String msg = compressString(formatMessage(record));
        // The limit applies after joining lines, so a 150-char joined message becomes its first
        // 100 chars plus " [...]".
        if(msg.length() > 100)
        {
            msg = msg.substring(0, 100) + " [...]";
        }

        retStr.append(msg);
        if(fmtColor_)
        {
            retStr.append("\033[00m");
        }
        retStr.append('\n');

        return retStr.toString();
    }

    /**
     * Converts the level (log priority) into char representation in the log.
     * @param level The level to convert.
     * @return The representing char.
     */
    public static char getLevelToChar(Level level)
    {
        char ret = ' ';

        // Compares by identity, so a Level with the same value as a standard one but a different
        // instance falls through to '*'.
        if(level == Level.SEVERE)
        {
            ret = '!';
        }
        else if(level == Level.WARNING)
        {
            ret = '?';
        }
        else if(level == CustomLevel.PROGRESS)
        {
            ret = '%';
        }
        else if(level == Level.INFO)
        {
            ret = ' ';
        }
        else if(level == Level.CONFIG)
        {
            ret = '.';
        }
        else if (level == Level.FINE)
        {
            ret = '1';
        }
        else if (level == Level.FINER)
        {
            ret = '2';
        }
        else if (level == Level.FINEST)
        {
            ret = '3';
        }
        else
        {
            ret = '*';
        }

        return ret;
    }


    /**
     * Joins the trimmed lines of the text with " / "; null becomes "null".
     */
    private String compressString(String aText)
    {
        String ret;

        if (null == aText)
        {
            ret = "null";
        }
        else
        {
            BufferedReader br = new BufferedReader(new StringReader(aText));
            StringBuffer sb = new StringBuffer();
            boolean first = true;

            while(true)
            {
                String row;
                try
                {
                    row = br.readLine();
                }
                catch(IOException ioe)
                {
                    row = null;
                }

                if(null == row)
                {
                    break;
                }

                // readLine already strips line terminators, and trimming removes the indentation
                // of lines such as stack trace frames.
                String line = row.replace('\n', ' ').replace('\r', ' ').trim();

                if(first)
                {
                    first = false;
                }
                else
                {
                    sb.append(" / ");
                }

                sb.append(line);
                // Holds the text joined so far; an empty input has no lines, so the loop ends at
                // once and the empty text is returned as is.
                aText = sb.toString();
            }

            ret = aText;
        }

        return ret;
    }


} // end of class OneLineFormatter
