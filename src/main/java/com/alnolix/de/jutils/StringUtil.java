package com.alnolix.de.jutils;

import com.alnolix.de.jlog.LogUtil;

/**
 * Some static string utilities with little or no input validation
 */
public class StringUtil
{
    /**
     * Forbid new objects
     */
    protected StringUtil()
	{
		// Protected, so subclasses can still be instantiated.
		return;
	}

    /**
     * Generate a hex-dump from binary data
     *
     * @param data Data
     * @return Hex string of the data
     */
    static public String
        hexdump(byte[] data, boolean compress)
    {
        // Null data throws here. A null return from LogUtil becomes the empty string.
        char[] raw = LogUtil.getBinaryToHex(data, 0, data.length);
        if (raw != null) {
            return new String(raw);
        } else {
            return "";
        }
    }

    /**
     * Manual assertion, throws a RuntimeException
     *
     * @param cond Condition
     */
    protected static void
        assert_(boolean cond)
    {
        // Unlike the assert statement, this check runs whatever the -ea setting is.
        if (!cond) {
            throw new RuntimeException("Assertion failed, probably bug");
        }
    }

    /**
     * Get hexdump of an integer
     *
     * @param value int
     * @param compress see byte hexAsString(*)
     * @return @see byte hexAsString(byte, boolean)
     */
    public static String
        hexAsString(int value, boolean compress)
    {
        byte[] bytes = new byte[4];
        // Big-endian order: 0x12345678 gives bytes 12 34 56 78. The byte cast keeps only the low 8
        // bits, so sign extension from the shift has no effect; -1 gives FF FF FF FF.
        bytes[0] = (byte)((int)value >> 24);
        bytes[1] = (byte)((int)value >> 16);
        bytes[2] = (byte)((int)value >>  8);
        bytes[3] = (byte)value;
        assert_(bytes.length == 4);

        return hexdump(bytes, compress);
    }

    /**
     * Get hexdump of a short
     *
     * @see #hexAsString(int, boolean)
     */
    public static String
        hexAsString(short value, boolean compress)
    {
        byte[] bytes = new byte[2];
        // High byte first: 0x1234 gives 12, then 34.
        bytes[0] = (byte)(value >>  8);
        bytes[1] = (byte)value;
        assert_(bytes.length == 2);

        return hexdump(bytes, compress);
    }

    /**
     * Get hexdump of a byte. Note that String.valueOf(byte) will give the
     * ASCII representation, thus, if you want to get a UNIX-Tool like hexdump
     * of an 8-Bit value, use hexAsString(byte).
     *
     * @param value Byte
     * @return String representation in hex dump
     */
    public static String
        hexAsString(byte value, boolean compress)
    {
        byte[] bytes = new byte[1];
        bytes[0] = value;
        assert_(bytes.length == 1);

        return hexdump(bytes, compress);
    }

    /**
     * Not implemented, always returns false.
     */
    private static boolean
        stringToLong(String str, long num)
    {
        return false;
    }

};
