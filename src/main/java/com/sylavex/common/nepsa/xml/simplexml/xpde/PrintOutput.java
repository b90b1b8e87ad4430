package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.Arrays;

import org.simpleframework.xml.Attribute;

/**
 * XML element holding a ticket as a Base64 attribute, with its own encoder and decoder over the
 * standard alphabet.
 */
public class PrintOutput
{
    // Mapping between the characters and their position within the base 64 alphabet.
    private static final int[] IA = new int[256];
    /**
     * A character's index here is its 6-bit value, e.g. 'A' is 0 and '/' is 63; IA is the inverse
     * map.
     */
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    // Base 64 encoded ticket text.
    @Attribute(required = false)
    private String ticket;

    static {
        // Every byte value starts at -1 so the trimming loops can tell characters outside the
        // alphabet.
        Arrays.fill(IA, -1);

        int iS = ALPHABET.length;
        for (int i = 0; i < iS; i++) {
            IA[ALPHABET[i]] = i;
        }

        // '=' maps to 0, so trimming stops at padding instead of dropping it, and the pad count is
        // then read from the end.
        IA['='] = 0;
    }

    /**
     * Replaces ticket with the Base64 form of rawData; each started group of 3 bytes gives 4
     * characters.
     */
    private void encodeTicket(byte[] rawData) {
        int rawLen = rawData.length;
        int intI;
        int si;
        // Bytes covered by full 3-byte groups; e.g. 10 bytes give 9 here and 16 output characters.
        int dataLen = rawLen - (rawLen % 3);

        // Length of encoded byte array.
        int encodedDataLen = ((rawLen + 2) / 3) * 4;

        // Encode as much as possible using 3-byte groups.
        char[] out = new char[encodedDataLen];
        for (intI = 0, si = 0; intI < dataLen; intI += 3) {
            // The & 0xff stops negative bytes from sign-extending into the upper bits of the
            // 24-bit group.
            int i = (rawData[intI] & 0xff) << 16 | (rawData[intI + 1] & 0xff) << 8 | (rawData[intI + 2] & 0xff);
            // Each character takes the next 6 bits, from high to low.
            out[si++] = ALPHABET[(i >> 18) & 0x3f];
            out[si++] = ALPHABET[(i >> 12) & 0x3f];
            out[si++] = ALPHABET[(i >> 6) & 0x3f];
            out[si++] = ALPHABET[i & 0x3f];
        }

        // Encode remaining 1-byte or 2-byte groups.
        if (rawLen % 3 != 0) {
            int b1;

            // The 1 or 2 leftover bytes are packed left-aligned into 24 bits, with missing bytes
            // as zero.
            b1 = rawData[intI++] & 0xff;
            int i = b1 << 8;

            if (intI < rawLen) {
                b1 = rawData[intI++] & 0xff;
                i |= b1;
            }

            // Shifting after the optional second byte keeps the first byte in bits 16-23 in both
            // cases.
            i <<= 8;

            if (intI < rawLen) {
                b1 = rawData[intI] & 0xff;
                i |= b1;
            }

            out[si++] = ALPHABET[(i >> 18) & 0x3f];
            out[si++] = ALPHABET[(i >> 12) & 0x3f];

            // One leftover byte gives two characters and "==", two bytes give three characters and
            // "=".
            if (rawLen % 3 == 1) {
                out[si++] = '=';
            } else {
                out[si++] = ALPHABET[(i >> 6) & 0x3f];
            }

            out[si++] = '=';
        }

        // An empty input gives an empty string.
        ticket = new String(out);
    }

    /**
     * Decodes a BASE64 encoded string. Spaces are removed and characters outside the alphabet are skipped at both ends; line
     * separators are skipped when the 77th character is a carriage return.
     *
     * @param inString The source string. If it is empty once spaces are removed, an empty array is returned.
     *
     * @return The decoded array of bytes. May be of length 0.
     */
    private static byte[] decodeBase64(String inString) {
        // Remove white spaces
        final String inStringBis = inString.replace(" ", "");

        // Check special case
        final int srcLength = inStringBis.length();
        if (srcLength == 0) { // Empty array.
            return new byte[0];
        }

        // Start and end index after trimming.
        int sIx = 0;
        // sIx and eIx are inclusive bounds of the content once characters outside the alphabet are
        // dropped at both ends.
        int eIx = srcLength - 1;

        // Trim illegal chars from start
        while (sIx < eIx && IA[inStringBis.charAt(sIx)] < 0) {
            sIx++;
        }

        // Trim illegal chars from end
        while (eIx > 0 && IA[inStringBis.charAt(eIx)] < 0) {
            eIx--;
        }

        // get the padding count (=) (0, 1 or 2)
        char tc = inStringBis.charAt(eIx); // Count '=' at end.
        // Trailing '=' count: "QQ==" gives 2, "QUI=" gives 1.
        final int pad = tc == '=' ? tc == '=' && inStringBis.charAt(eIx - 1) == '=' ? 2 : 1 : 0;
        // Content count including possible separators
        final int cc = eIx - sIx + 1;

        // Line separators are counted only when character 76 is '\r': each full 78-character line
        // holds one two-character separator, hence the doubling; e.g. cc 156 gives 4.
        final int sepCount = srcLength > 76 ? (inStringBis.charAt(76) == '\r' ? (cc / 78) : 0) << 1 : 0;

        // The number of decoded bytes
        final int sLen = ((cc - sepCount) * 6 >> 3) - pad;

        // Each character carries 6 bits; "QUJDRA==" gives 8 * 6 >> 3 = 6, minus pad 2, so 4 bytes.
        byte[] dArr = new byte[sLen];

        // Bytes from full 4-character groups; sLen 4 gives 3.
        final int saLen = sLen / 3 * 3; // Length of real triplets

        int d = 0;
        int m = 0;

        // Decode all but the last 0 - 2 bytes.
        while (d < saLen) {
            // Four 6-bit values rebuild one 24-bit group, which yields three bytes.
            int i = IA[inStringBis.charAt(sIx++)] << 18 | IA[inStringBis.charAt(sIx++)] << 12 | IA[inStringBis.charAt(sIx++)] << 6 | IA[inStringBis.charAt(sIx++)];

            dArr[d++] = (byte) (i >> 16);
            dArr[d++] = (byte) (i >> 8);
            dArr[d++] = (byte) i;

            // Skip optional line separator
            if (sepCount > 0 && ++m == 19) {
                // After 19 groups, that is 76 characters, the two separator characters are stepped
                // over.
                m = 0;
                sIx += 2;
            }
        }

        // Decode and remaining characters.
        if (d < sLen) {
            int i = 0;

            // The last 2 or 3 characters before the padding fill the group from the top 6 bits
            // down; bytes are then taken from bit 16 downward until sLen is reached.
            for (int j = 0; sIx <= eIx - pad; j++) {
                i |= IA[inStringBis.charAt(sIx++)] << (18 - j * 6);
            }

            for (int r2 = 16; d < sLen; r2 -= 8) {
                dArr[d++] = (byte) (i >> r2);
            }
        }

        return dArr;
    }

    // Decodes the ticket; returns null when no ticket is set.
    public final byte[] decodeTicket() {
        if (ticket == null) {
            return null;
        }

        // Same steps as decodeBase64, applied to the ticket text.
        String inString = ticket;

        // Remove white spaces
        final String inStringBis = inString.replace(" ", "");

        // Check special case
        final int srcLength = inStringBis.length();
        if (srcLength == 0) { // Empty array.
            return new byte[0];
        }

        // Start and end index after trimming.
        int sIx = 0;
        int eIx = srcLength - 1;

        // Trim illegal chars from start
        while (sIx < eIx && IA[inStringBis.charAt(sIx)] < 0) {
            sIx++;
        }

        // Trim illegal chars from end
        while (eIx > 0 && IA[inStringBis.charAt(eIx)] < 0) {
            eIx--;
        }

        // get the padding count (=) (0, 1 or 2)
        char tc = inStringBis.charAt(eIx); // Count '=' at end.
        final int pad = tc == '=' ? tc == '=' && inStringBis.charAt(eIx - 1) == '=' ? 2 : 1 : 0;
        // Content count including possible separators
        final int cc = eIx - sIx + 1;

        final int sepCount = srcLength > 76 ? (inStringBis.charAt(76) == '\r' ? (cc / 78) : 0) << 1 : 0;

        // The number of decoded bytes
        final int sLen = ((cc - sepCount) * 6 >> 3) - pad;

        byte[] dArr = new byte[sLen];

        final int saLen = sLen / 3 * 3; // Length of real triplets

        int d = 0;
        int m = 0;

        // Decode all but the last 0 - 2 bytes.
        while (d < saLen) {
            int i = IA[inStringBis.charAt(sIx++)] << 18 | IA[inStringBis.charAt(sIx++)] << 12 | IA[inStringBis.charAt(sIx++)] << 6 | IA[inStringBis.charAt(sIx++)];

            dArr[d++] = (byte) (i >> 16);
            dArr[d++] = (byte) (i >> 8);
            dArr[d++] = (byte) i;

            // Skip optional line separator
            if (sepCount > 0 && ++m == 19) {
                m = 0;
                sIx += 2;
            }
        }

        // Decode and remaining characters.
        if (d < sLen) {
            int i = 0;

            for (int j = 0; sIx <= eIx - pad; j++) {
                i |= IA[inStringBis.charAt(sIx++)] << (18 - j * 6);
            }

            for (int r2 = 16; d < sLen; r2 -= 8) {
                dArr[d++] = (byte) (i >> r2);
            }
        }

        return dArr;
    }

    /**
     * Encodes a raw byte array into a BASE64 <code>String</code> representation without line separators.
     *
     * @param sArr The bytes to convert. If length 0 an empty string will be returned.
     *
     * @return A BASE64 encoded string. Never <code>null</code>.
     */
    private static String encodeBase64(byte[] sArr) {
        int i;
        int rawLen = sArr.length;
        int intI;
        int si;
        // Same layout as encodeTicket, but the result is returned instead of stored.
        int dataLen = rawLen - (rawLen % 3);

        // Length of encoded byte array.
        int encodedDataLen = ((rawLen + 2) / 3) * 4;

        // Encode as much as possible using 3-byte groups.
        char[] out = new char[encodedDataLen];
        for (intI = 0, si = 0; intI < dataLen; intI += 3) {
            i = (sArr[intI] & 0xff) << 16 | (sArr[intI + 1] & 0xff) << 8 | (sArr[intI + 2] & 0xff);
            out[si++] = ALPHABET[(i >> 18) & 0x3f];
            out[si++] = ALPHABET[(i >> 12) & 0x3f];
            out[si++] = ALPHABET[(i >> 6) & 0x3f];
            out[si++] = ALPHABET[i & 0x3f];
        }

        // Encode remaining 1-byte or 2-byte groups.
        if (rawLen % 3 != 0) {
            int b1;

            b1 = sArr[intI++] & 0xff;
            i = b1 << 8;

            if (intI < rawLen) {
                b1 = sArr[intI++] & 0xff;
                i |= b1;
            }

            i <<= 8;

            if (intI < rawLen) {
                b1 = sArr[intI] & 0xff;
                i |= b1;
            }

            out[si++] = ALPHABET[(i >> 18) & 0x3f];
            out[si++] = ALPHABET[(i >> 12) & 0x3f];

            if (rawLen % 3 == 1) {
                out[si++] = '=';
            } else {
                out[si++] = ALPHABET[(i >> 6) & 0x3f];
            }

            out[si++] = '=';
        }

        return new String(out);
    }

    /**
     * Decodes a BASE64 encoded string. Spaces are removed and characters outside the alphabet are skipped at both ends; line
     * separators are skipped when the 77th character is a carriage return.
     *
     * @param inString The source string. If it is empty once spaces are removed, an empty array is returned.
     *
     * @return The decoded array of bytes. May be of length 0.
     */
    private static byte[] decodeBase64Copy(String inString) {
        // Remove white spaces
        final String inStringBis = inString.replace(" ", "");

        // Check special case
        final int srcLength = inStringBis.length();
        if (srcLength == 0) { // Empty array.
            return new byte[0];
        }

        // Start and end index after trimming.
        int sIx = 0;
        // Same steps as decodeBase64.
        int eIx = srcLength - 1;

        // Trim illegal chars from start
        while (sIx < eIx && IA[inStringBis.charAt(sIx)] < 0) {
            sIx++;
        }

        // Trim illegal chars from end
        while (eIx > 0 && IA[inStringBis.charAt(eIx)] < 0) {
            eIx--;
        }

        // get the padding count (=) (0, 1 or 2)
        char tc = inStringBis.charAt(eIx); // Count '=' at end.
        final int pad = tc == '=' ? tc == '=' && inStringBis.charAt(eIx - 1) == '=' ? 2 : 1 : 0;
        // Content count including possible separators
        final int cc = eIx - sIx + 1;

        final int sepCount = srcLength > 76 ? (inStringBis.charAt(76) == '\r' ? (cc / 78) : 0) << 1 : 0;

        // The number of decoded bytes
        final int sLen = ((cc - sepCount) * 6 >> 3) - pad;

        byte[] dArr = new byte[sLen];

        final int saLen = sLen / 3 * 3; // Length of real triplets

        int d = 0;
        int m = 0;

        // Decode all but the last 0 - 2 bytes.
        while (d < saLen) {
            int i = IA[inStringBis.charAt(sIx++)] << 18 | IA[inStringBis.charAt(sIx++)] << 12 | IA[inStringBis.charAt(sIx++)] << 6 | IA[inStringBis.charAt(sIx++)];

            dArr[d++] = (byte) (i >> 16);
            dArr[d++] = (byte) (i >> 8);
            dArr[d++] = (byte) i;

            // Skip optional line separator
            if (sepCount > 0 && ++m == 19) {
                m = 0;
                sIx += 2;
            }
        }

        // Decode and remaining characters.
        if (d < sLen) {
            int i = 0;

            for (int j = 0; sIx <= eIx - pad; j++) {
                i |= IA[inStringBis.charAt(sIx++)] << (18 - j * 6);
            }

            for (int r2 = 16; d < sLen; r2 -= 8) {
                dArr[d++] = (byte) (i >> r2);
            }
        }

        return dArr;
    }
}
