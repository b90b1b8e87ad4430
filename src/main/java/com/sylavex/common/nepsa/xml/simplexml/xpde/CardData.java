/*
 * Maps card details and a list of application entries to a Simple XML element. The three track
 * attributes hold Base64 text in the XML, and their private accessors convert between that text
 * and raw bytes through the encoder and decoder below, which share the ALPHABET and
 * INVERSE_ALPHABET tables built in static blocks. Each adf child element becomes one ADF in
 * adfList.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class CardData {

    private @Attribute(required = false) String cardType;

    private @Attribute(required = false) String cardSequenceNumber;

    private @Attribute(required = false) String languagePreference;

    private @Attribute(required = false) String issuerCodeTableIndex;

    private @Attribute(required = false) String track1;

    private @Attribute(required = false) String track2;

    private @Attribute(required = false) String track3;

    private @Attribute(required = false) String cvv;

    /**
     * Inline list: each ADF appears as an adf child directly inside the card element, with no
     * wrapper element; the field starts empty rather than null.
     */
    @ElementList(required = false, inline = true, entry = "adf")
    private List<ADF> adfList = new ArrayList<ADF>();


    //Getters / Setters
    private String getCardType() {
        return cardType;
    }

    private void setCardType(String cardType) {
        this.cardType = cardType;
    }

    private String getCardSequenceNumber() {
        return cardSequenceNumber;
    }

    private void setCardSequenceNumber(String cardSequenceNumber) {
        this.cardSequenceNumber = cardSequenceNumber;
    }

    private String getIssuerCodeTableIndex() {
        return issuerCodeTableIndex;
    }

    private void setIssuerCodeTableIndex(String issuerCodeTableIndex) {
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }

    private String getCvv() {
        return cvv;
    }

    private void setCvv(String cvv) {
        this.cvv = cvv;
    }

    private String getLanguagePreference() {
        return languagePreference;
    }

    private void setLanguagePreference(String languagePreference) {
        this.languagePreference = languagePreference;
    }

    private byte[] getTrack1() {
        // A null track gives null instead of an empty array, keeping absent and empty tracks
        // apart.
        return ((null == this.track1) ? null : decodeBase64(this.track1));
    }

    private void setTrack1(final byte[] track1) {
        // The byte array must not be null, since encodeBase64 reads its length.
        this.track1 = encodeBase64(track1);
    }

    private byte[] getTrack2() {
        return ((null == this.track2) ? null : decodeBase64(this.track2));
    }

    private void setTrack2(final byte[] track2) {
        this.track2 = encodeBase64(track2);
    }

    private byte[] getTrack3() {
        return ((null == this.track3) ? null : decodeBase64(this.track3));
    }

    private void setTrack3(final byte[] track3) {
        this.track3 = encodeBase64(track3);
    }

    public final List<ADF> getAdfList() {
        return adfList;
    }

    public final void setAdfList(List<ADF> adfList) {
        this.adfList = adfList;
    }

    /**
     * Translates the specified byte array into Base64 string.
     *
     * @param buf the byte array (not null)
     * @return the translated Base64 string (not null)
     */
    private static String encodeBase64(byte[] buf) {
        int size = buf.length;
        // Four characters per started group of three bytes, e.g. 4 bytes give ((4+2)/3)*4 = 8
        // characters; missing bytes in the last group count as zero.
        char[] ar = new char[((size + 2) / 3) * 4];
        int a = 0;
        int i=0;
        while (i < size) {
            byte b0 = buf[i++];
            byte b1 = (i < size) ? buf[i++] : 0;
            byte b2 = (i < size) ? buf[i++] : 0;

            int mask = 0x3F;
            ar[a++] = ALPHABET[(b0 >> 2) & mask];
            // Masking with 0xFF before the right shift stops the sign bits of a negative byte from
            // leaking into the alphabet index.
            ar[a++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
            ar[a++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
            ar[a++] = ALPHABET[b2 & mask];
        }
        // The fall-through is deliberate: one leftover byte overwrites the last two characters
        // with '=', two leftover bytes overwrite only the last one.
        switch(size % 3){
            case 1: ar[--a] = '=';
            case 2: ar[--a] = '=';
        }
        return new String(ar);
    }

    /**
     * Translates the specified Base64 string into a byte array.
     * Spaces are removed, illegal characters at both ends are ignored and
     * line separators after every 76 characters are skipped.
     *
     * @param s the Base64 string (not null)
     * @return the byte array (not null)
     */
    private static byte[] decodeBase64(String s) {
        // remove white spaces
        String str = s.replace(" ", "");
        int length = str.length();
        if (length == 0) {
            return new byte[0];
        }
        // skip illegal characters at start and end
        int start = 0;
        int end = length - 1;
        // INVERSE_ALPHABET marks non-Base64 characters with -1, while '=' maps to 0, so trailing
        // padding is kept and counted on the next line.
        while (start < end && INVERSE_ALPHABET[str.charAt(start)] < 0) {
            start++;
        }
        while (end > 0 && INVERSE_ALPHABET[str.charAt(end)] < 0) {
            end--;
        }
        int padding = str.charAt(end) == '=' ? (str.charAt(end - 1) == '=' ? 2 : 1) : 0;
        int charCount = end - start + 1;
        // If character 76 is a CR, the text is taken to have a CR LF after every 76 characters, so
        // two characters per full 78-character line are left out of the count.
        int separatorCount = length > 76 ? (str.charAt(76) == '\r' ? charCount / 78 : 0) << 1 : 0;
        // Each character carries 6 bits; e.g. four characters ending in one '=' give (4*6>>3)-1 =
        // 2 bytes.
        int byteCount = ((charCount - separatorCount) * 6 >> 3) - padding;
        byte[] buffer = new byte[byteCount];
        int evenLength = byteCount / 3 * 3;
        int chunksInLine = 0;
        int index = 0;
        while (index < evenLength) {
            int bits = INVERSE_ALPHABET[str.charAt(start++)] << 18
                    | INVERSE_ALPHABET[str.charAt(start++)] << 12
                    | INVERSE_ALPHABET[str.charAt(start++)] << 6
                    | INVERSE_ALPHABET[str.charAt(start++)];
            buffer[index++] = (byte) (bits >> 16);
            buffer[index++] = (byte) (bits >> 8);
            buffer[index++] = (byte) bits;
            // skip the CR LF after each full line
            if (separatorCount > 0 && ++chunksInLine == 19) {
                start += 2;
                chunksInLine = 0;
            }
        }
        if (index < byteCount) {
            int bits = 0;
            // Reads the characters left before the padding, placing each 6-bit value from the top
            // of a 24-bit word; the next loop then takes the remaining one or two bytes from bits
            // 16 and 8 downwards.
            for (int j = 0; start <= end - padding; start++, j++) {
                bits |= INVERSE_ALPHABET[str.charAt(start)] << (18 - j * 6);
            }
            for (int shift = 16; index < byteCount; index++, shift -= 8) {
                buffer[index] = (byte) (bits >> shift);
            }
        }
        return buffer;
    }

    private static final char[] ALPHABET;

    static {
        String alphabetString = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ALPHABET = alphabetString.toCharArray();
    }

    private static final int[] INVERSE_ALPHABET = new int[256];

    static {
        Arrays.fill( INVERSE_ALPHABET, -1 );
        for(int i = 0, iS = ALPHABET.length; i < iS; i++)
            INVERSE_ALPHABET[ALPHABET[i]] = i;
        INVERSE_ALPHABET['='] = 0;
    }

    private static byte[] decodeBase64Chunked(String s) {
        return decodeBase64(s);
    }

}
