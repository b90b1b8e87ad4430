package com.sylavex;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Byte array codings: hexadecimal text (TLV buffers, flag sets), Base64 (the XML carried in the
 * SOAP attributes) and ASCII.
 */
public final class ByteCodec {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteCodec() {
    }

    /** Upper-case hex, two digits a byte: {0x9F, 0x02} gives "9F02". */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /** Either case is read. Null for null, an odd number of digits or a character that is not hex. */
    public static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static String toAscii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** Base64 on one line. */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException on text that is not Base64. */
    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
