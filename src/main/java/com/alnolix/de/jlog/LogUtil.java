package com.alnolix.de.jlog;

import com.alnolix.de.jbase.JBaseException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A util class for logging issues.
 */
public class LogUtil
{
    /**
     * Read once when the class loads and reused for every dump line.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Returns the lineSeparator for the current platform. Useful during formatting of logging messages.
     *
     * @return Chars for platform specific line-separator.
     */
    public static String getLineSeparator()
    {
        return LINE_SEPARATOR;
    }

    /**
     * Log a progress message, i.e. use "Info" with a "(progress for ...)" prefix in the message.
     *
     * @param logger The commons usage is to pass classes Logger object.
     * @param methodName Name of the method for logging.
     * @param msg The textual info to write in the log.
     */
    public static void progress(Logger logger, String methodName, String msg)
    {
        // The logger must not be null here. Only throwing() substitutes a logger.
        logger.info(new StringBuffer().append("(progress for ").append(methodName).append("): ").append(msg).toString());
    }

    /**
     * Shortcut to log via Logger.logp(...) but prints a hex dump of the given bytes.
     *
     * Note: The conversion of data to an according string is based on the internal bytes, not any character mangling...!
     *
     * @param logger The commons usage is to pass classes Logger object.
     * @param level The level for logging.
     * @param sourceClass Class for logging.
     * @param sourceMethod Method for logging.
     * @param data The data.
     * @param offset The offset into the Data.
     * @param length The length over the Data. (May not exceed DATA.length.)
     */
    public static void logp(Logger logger, Level level, String sourceClass, String sourceMethod, byte[] data, int offset, int length)
    {
        // A null array is reported as text. An out-of-range offset/length does not throw and logs
        // "null", because the hex conversion returns null for an invalid range.
        logger.logp(level,
                    sourceClass,
                    sourceMethod,
                    (data == null ? "data is null!" : LogUtil.getDumpString(data, offset, length)));
    }

    /**
     * Shortcut to log via Logger.logp(...) but prints a hex dump of the whole byte array.
     *
     * Note: The conversion of data to an according string is based on the internal bytes, not any character mangling...!
     *
     * @see LogUtil#logp(Logger, Level, String, String, String, byte[], int, int)
     *
     * @param logger The commons usage is to pass classes Logger object.
     * @param level The level for logging.
     * @param sourceClass The class for logging.
     * @param sourceMethod The method  for logging.
     * @param msg A message the logger should issue in addition to the dump string.
     * @param data The data.
     */
    public static void logp(Logger logger,
                            Level level,
                            String sourceClass,
                            String sourceMethod,
                            String msg,
                            byte[] data)
    {
        // A null array still goes through the 8-argument form, which then logs only "data is
        // null!" and drops msg.
        if(data != null)
        {
            logp(logger, level, sourceClass, sourceMethod, msg, data, 0, data.length);
        }
        else // data == null
        {
            logp(logger, level, sourceClass, sourceMethod, msg, data, 0, 0);
        }
    }

    /**
     * Same as logp-methods before, but prints "data is null!" or
     * msg + ': ' + dumpString(data) over the given range.
     *
     * @param logger The commons usage is to pass classes Logger object.
     * @param level The level for logging.
     * @param sourceClass Class for logging.
     * @param sourceMethod Method for logging.
     * @param msg The textual info to write in the log.
     * @param data The data payload to create a dump from.
     * @param offset The offset into the Data.
     * @param length The length over the Data. (May not exceed DATA.length.)
     */
    public static void logp(Logger logger,
                            Level level,
                            String sourceClass,
                            String sourceMethod,
                            String msg,
                            byte[] data,
                            int offset,
                            int length)
    {
        // When data is null, msg is not logged at all. When the range is invalid, the result is
        // msg + ": null".
        logger.logp(level,
                    sourceClass,
                    sourceMethod,
                    (data == null ? "data is null!" : msg + ": " + LogUtil.getDumpString(data, offset, length)));
    }

    /**
     * Logs the throwable with sourceClass and sourceMethod.<BR>
     *
     * The throwable's string is logged at WARNING level, its stack trace at FINEST level for a
     * JBaseException and at FINE level otherwise; finally Logger.throwing is called.
     *
     * @param logger The commons usage is to pass classes Logger object.
     * @param sourceClass Class for logging.
     * @param sourceMethod Method for logging.
     * @param t The throwable or, better, JBaseException thrown.
     */
    public static void throwing(Logger logger, String sourceClass, String sourceMethod, Throwable t)
    {
        // Get a Logger...
        if(logger == null)
        {
            // With no logger given, this class's own named logger is used.
            logger = Logger.getLogger("com.alnolix.de.jlog.LogUtil");
        }

        if(logger == null) // not much we can log now...
        {
            t.printStackTrace();
            System.out.println("Error! Called LogUtil with logger==null!");
        }
        else
        {
            // Do the logging ...
            if(t instanceof JBaseException)
            {
                // Both branches log toString() at WARNING and call Logger.throwing. Only the level
                // of the stack trace differs: FINEST for JBaseException, FINE for everything else.
                logger.logp(Level.WARNING, sourceClass, sourceMethod, t.toString());
                logger.logp(Level.FINEST, sourceClass, sourceMethod, getStackTrace(t));
                logger.throwing(sourceClass, sourceMethod, t);
            }
            else
            {
                logger.logp(Level.WARNING, sourceClass, sourceMethod, t.toString());
                logger.logp(Level.FINE, sourceClass, sourceMethod, getStackTrace(t));
                logger.throwing(sourceClass, sourceMethod, t);
            }
        }
    }

    /**
     * Returns exactly what printStackTrace would print, as a String. t must not be null.
     */
    public static String getStackTrace(Throwable t)
    {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        t.printStackTrace(pw);

        return sw.toString();
    }

    /**
     * Creates a hex string to dump binary data.
     *
     * @param tmpB A byte array.
     * @param offset The offset into the Data.
     * @param length The length over the Data. (May not exceed DATA.length.)
     * @return The generated dump String.
     */
    private static String getDumpString(final byte[] tmpB, final int offset, final int length)
    {
        return getBinaryToHexStr(tmpB, offset, length);
    }

    /**
     * Conversion of binary data using a hex representation.
     *
     * @param x A byte array to convert to a hex string.
     * @return The generated <CODE>hexString</CODE> of <code>x</code>'s contents.
     */
    public static String getBinaryToHexStr(final byte[] x)
    {
        // x must not be null, since x.length is read before any range check.
        return getBinaryToHexStr(x, 0, x.length);
    }

    /**
     * Like <CODE>(byte[] x)</CODE> allows to get a dump of an array part using offset/length.<BR>
     *
     * @param buf A byte array to convert to a hex string.
     * @param offset The offset into the Data.
     * @param len The length over the Data. (May not exceed DATA.length.)
     * @return The generated <CODE>hexString</CODE> of <code>buf</code>'s contents, or "null".
     */
    public static String getBinaryToHexStr(final byte[] buf, final int offset, final int len)
    {
        // An invalid range gives the literal text "null" rather than an exception.
        char[] ciphertxt = getBinaryToHex(buf, offset, len);
        String retStr = "null";
        if(ciphertxt != null)
        {
            retStr = new String(ciphertxt);
        }
        return retStr;
    }

    /**
     * Same as getBinaryToHexStr but split into lines of 16 bytes with a hex view followed by a char view,
     * each line split into two blocks of 8 bytes.
     *
     * @param buf A byte array to feed the hex string with.
     * @param offset The offset into the Data.
     * @param len The length over the Data. (May not exceed DATA.length.)
     * @return The generated dump String.
     */
    public static String getBinaryToHexDump(final byte[] buf, final int offset, final int len)
    {
        String ret;

        // The row label has only 4 hex digits (two byte casts of i-1), so at most 0xFFFF bytes
        // fit. This check runs before the range check, so an oversize len is reported as too big
        // even when the range is also wrong.
        if(len > 0xFFFF) // definitely not for a LogBuffer!
        {
            ret = "dump skipped, buffer too big: " + len;
        }
        else if (! isLenOk(buf, offset, len)) // param check
        {
            ret = "dump skipped, wrong buffer parameters";
        }
        else
        {
            // the dump string output
            StringBuffer sb = new StringBuffer();
            StringBuffer cv = new StringBuffer();

            // do real work from byte to byte...
            for(int i = 1; i <= len; i++)
            {
                // Masking gives 0..255, so the printable test below compares unsigned values.
                int b = buf[offset + i - 1] & 0xFF;

                // insert lineseparator in multi-line mode
                if((i - 1) == 0)
                {
                    // The dump starts on a new line so that row 0 does not follow the log header.
                    sb.append(LogUtil.getLineSeparator());
                }

                if((i - 1) %16 == 0)
                {
                    sb.append("[");

                    // For example, the 17th byte (i-1 = 16) starts row "[0010]".
                    sb.append(getByteToHexStr((i - 1) >> 8).toLowerCase());
                    sb.append(getByteToHexStr((i - 1) >> 0).toLowerCase());

                    sb.append("]");
                    sb.append(" ");
                    cv.setLength(0);
                    cv.append("[");
                }
                // The split after 8 bytes is mirrored by a blank in the char view, so both halves
                // line up.
                if((i - 1) % 16 == 8)
                {
                    sb.append(": ");
                    cv.append(" ");
                }

                sb.append(getByteToHexStr(b));
                sb.append(" ");

                // only appending printable ascii
                if(b > 32 && b < 127 &&
                   b != '[' && b != ']')   // exclude some, which might disturb while reading
                {
                    cv.append(Character.toString((char)b));
                }
                else
                {
                    // Space also becomes '.', because the test is b > 32.
                    cv.append(".");
                }

                if(i == len) // pad the last line with blanks
                {
                    if(i % 16 != 0)
                    {
                        // Pads a short last row to full width. For example, len 3 leaves 13 empty
                        // slots of 3 chars each. When 8 slots remain, the row never reached its
                        // half split, so the ": " and char-view blank are added here to keep the
                        // closing bracket aligned with full rows.
                        int toFill = 16 -(i % 16);

                        for(int j = 0; j < toFill; j++)
                        {
                            if((toFill - j) == 8)
                            {
                                sb.append("  ");
                                cv.append(" ");
                            }
                            sb.append("  ");
                            sb.append(" ");
                            cv.append(" ");
                        }                    }
                }

                // char view on based of 16-blocks
                if(i %16 == 0 || i == len) // last one gets the charView also!
                {
                    // Closes the char view after every 16th byte and after the last one. A
                    // separator goes only between rows, so the dump has no trailing line break.
                    sb.append(" ");

                    cv.append("]");

                    sb.append(cv);

                    if(i != len)
                    {
                        sb.append(LogUtil.getLineSeparator());
                    }
                }
            }

            ret = sb.toString();
        }

        return ret;
    }

    /**
     * Conversion of binary data using a hex representation.
     *
     * @param buf A byte Buffer. ByteBuffer.position is preserved
     * @return The generated <CODE>hexString</CODE> of <code>buf</code>'s remaining contents.
     */
    public static String getBinaryToHexStr(final java.nio.ByteBuffer buf)
    {
        // create a tmp-array
        int pos = buf.position();
        // Copies position..limit. For example, position 2 and limit 6 give 4 bytes, which become 8
        // hex chars.
        byte[] data = new byte[buf.limit()-pos];

        // get() advances the position, so it is reset afterwards to leave the caller's buffer as
        // it was.
        buf.get(data);

        // restore Buffer's position
        buf.position(pos);

        String res = LogUtil.getBinaryToHexStr(data, 0, data.length);

        return res;
    }

    /**
     * Prints out the lower 2 bytes of an int value in human readable four digit-hex format.
     *
     * @param bs The Integer not bigger then 0xffff.
     * @return Without preceding 0x, e.g. FFFF.
     */
    public static String getIntToHexStr(final int bs)
    {
        // Only the low 16 bits are used, so 0x12345 gives "2345". Digits are upper case.
        String hexPart_1 = getByteToHexStr(bs >> 8 & 0xFF);
        String hexPart_2 = getByteToHexStr(bs >> 0 & 0xFF);

        StringBuffer sb = new StringBuffer();

        sb.append(hexPart_1);
        sb.append(hexPart_2);

        return sb.toString();
    }
    
    /**
     * Prints out an int value in hex format.
     *
     * @param b The int value of the byte represented as int. ((int)(byte)). #ffff would be reduced to #ff.
     * @return The byte as hex in a String
     */
    public static String getByteToHexStr(final int b)
    {
        // The byte cast keeps only the low 8 bits, so 0x1FF gives "FF".
        return getByteToHexStr((byte)b);
    }

    /**
     * Prints out an byte value in hex format.
     *
     * @param b The byte to convert.
     * @return The byte as hex in a String, 2 digits in size ("00" upto "FF").
     */
    public static String getByteToHexStr(final byte b)
    {
        // A byte is sign-extended, but & 0xF0 clears those bits before the shift. For example,
        // (byte)0xAB = -85 gives 0xA0 >> 4 = 10, which becomes 'A'.
        char[] chars = {getNibbleToHex((b & 0xF0) >> 4),
                        getNibbleToHex(b & 0xF)};

        return new String(chars);
    }


    /**
     * Conversion of binary data using a hex representation.
     *
     * @param buf A byte array to feed the hex string with.
     * @param offset The offset into the Data.
     * @param len The length over the Data. (May not exceed DATA.length.)
     * @return The hex chars of <code>buf</code>'s contents, or null if the range is invalid.
     */
    public static char[] getBinaryToHex(final byte[] buf, final int offset, final int len)
    {
        char[] ciphertxt  = null;

        if (isLenOk(buf, offset, len))
        {
            // Two upper-case chars per byte, with no separators. For example, {0x0A, 0xFF} gives
            // "0AFF". An invalid range returns null.
            ciphertxt = new char[len * 2];

            int off = 0;

            for(int i = 0; i < len; ++i)
            {
                // b is sign-extended here too. The masks below keep both nibbles in 0..15.
                int b = buf[offset + i];

                ciphertxt[off++] = getNibbleToHex((b & 0xF0) >> 4);
                ciphertxt[off++] = getNibbleToHex(b & 0xF);
            }
        }
        return (ciphertxt);
    }

    /**
     * Returns an char ('0' up to 'F') for a nibble in hex.
     *
     * @param nibble The hexNibble of the byte, e.g. AB#C -> the 'C' .
     * @return The char representation for the value.
     */
    static public final char getNibbleToHex(final int nibble)
    {
        // Expects 0..15. Values outside that range map to chars outside '0'..'F'.
        if(nibble <= 9)
        {
            return (char)('0' + nibble);
        }
        else
        {
            return (char)('A' + (nibble - 10));
        }
    }

    /**
     * A method to extract release info from the first "$Name ...".
     *
     * @return Release extracted from version string, parsed from "$Name: ... $".
     */
    public static String extractRelease(String extractor)
    {
        // Same rules as JXXVersions.extractRelease. An index error instead yields "experimental:"
        // followed by the length and the quoted text.
        String ret = null;

        try
        {

            String cvsClarificator = "$Name: ";

            int clarificatorLen = cvsClarificator.length();

            if (extractor.length() >= clarificatorLen && cvsClarificator.equals(extractor.substring(0, clarificatorLen)))
            {
                String endCVS = " $";

                String endBit = extractor.substring(extractor.length() - endCVS.length());

                if (endBit.length() >= endCVS.length() && endBit.equals(endCVS))
                {
                    if (extractor.length() < clarificatorLen + endCVS.length() + 1)
                    {
                        ret = "experimental";
                    }
                    else
                    {
                        ret = extractor.substring(clarificatorLen, extractor.length() - endCVS.length());
                    }
                }
                else
                {
                    ret = "experimental/non-CVS(2)";
                }
            }
            else
            {
                ret = "experimental/non-CVS(1)";
            }
        }
        catch (StringIndexOutOfBoundsException e)
        {
            ret = "experimental:" + extractor.length() + "'" + extractor + "'" ;
        }

        return ret;
    }


    /**
     * Checks for length of data.
     *
     * @param x The data to check for length
     * @param offset start index to check
     * @param off length
     * @return true if the range lies within the data, otherwise false
     */
    private final static boolean isLenOk(byte[] x, int offset, int off)
    {
        boolean ret = false;
        // Fails on a null array, a negative offset, or offset+len past the end. A zero length
        // passes.
        if(x != null && offset >= 0 && offset +off <= x.length)
        {
            ret = true;
        }

        return ret;
    }


} // end of class LogUtil
