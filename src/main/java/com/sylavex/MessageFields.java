/*
 * Reads fields from a framed Message2 byte message, either at fixed offsets or by scanning for the
 * control bytes STX 2, ETX 3, FS 28 and US 31. Each getter copies bytes into a String one char per
 * byte, so the bytes are never decoded as text. Header getters read fixed positions: type at 1-2,
 * status at 3, code at 4-5, terminal id at 5-12 and payload from 13. The track 2, second field,
 * third field, record id and reference getters pick a start offset from the numeric message type
 * and return null for types they don't handle. lrc computes an XOR check over a raw array.
 */
package com.sylavex;

public final class MessageFields {
    /**
     * The FS byte, compared against the trailer position in getTrailer.
     */
    private static final byte b28 = (byte) (28 & 0xff);

    /**
     * Parses the characters at 4 and 5 as a decimal number; non-digits or a short array give -1,
     * since every exception is swallowed.
     */
    public static int getStatusCode(Message2 answer) {
        int status = -1;
        try {
            StringBuffer temp = new StringBuffer();
            for (int i = 4; i < 6; ++i)
                temp.append(Character.toString((char) answer.bytes[i]));
            status = Integer.parseInt(temp.toString());
        } catch (Exception e) {
        }
        return status;
    }
	
    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * XORs the bytes from index 1 up to the next-to-last one. Example: {2, 0x31, 0x32, 3, x} gives
     * 0x31^0x32 = 0x03, then ^0x03 = 0x00. The array needs at least two bytes.
     */
    public static byte lrc(byte[] message) {
        int sum = toUnsigned(message[1]);
        for (int i = 2; i < message.length - 1; ++i) {
            sum ^= toUnsigned(message[i]);
        }
        return (byte) sum;
    }

    /**
     * Payload starts at index 13. Once size() is at least 34, the last 23 bytes (FS, trailer and two
     * closing bytes) are cut off; otherwise only the last two are. For size() of 34 to 36 the result
     * is empty.
     */
    public static String getPayload(Message2 answer) {
        // Below size 16, the else loop runs at most zero times past index 13, so the result is
        // empty.
        StringBuffer temp = new StringBuffer();
        int startOfPayload = 13;

        if (answer.size() >= 34) {
            for (int i = startOfPayload; i < answer.size() - (1 + 20 + 1 + 1); ++i)
                temp.append(Character.toString((char) answer.bytes[i]));
        } else {
            for (int i = startOfPayload; i < answer.size() - 2; ++i)
                temp.append(Character.toString((char) answer.bytes[i]));
        }
        return temp.toString();
    }

    /**
     * The numeric getters below parse this with Integer.parseInt, so a non-digit type makes them
     * throw NumberFormatException.
     */
    public static String getMessageType(Message2 answer) {
        StringBuffer temp = new StringBuffer();
        for (int i = 1; i < 3; ++i)
            temp.append(Character.toString((char) answer.bytes[i]));
        return temp.toString();
    }

    /**
     * The single-pass loop reads only index 3.
     */
    public static String getStatus(Message2 answer) {
        StringBuffer temp = new StringBuffer();
        for (int i = 3; i < 4; ++i)
            temp.append(Character.toString((char) answer.bytes[3]));
        return temp.toString();
    }

    public static String getResponseCode(Message2 answer) {
        StringBuffer temp = new StringBuffer();
        for (int i = 4; i < 6; ++i)
            temp.append(Character.toString((char) answer.bytes[i]));
        return temp.toString();
    }

    /**
     * Scans from 0 to the first FS and returns the one character after it; with no FS, or with FS
     * last, the array index goes out of bounds.
     */
    public static String getFieldAfterSeparator(Message2 answer) {
        StringBuffer temp = new StringBuffer();
        int i = 0;
        while (answer.bytes[i] != 28)
            ++i;
        temp.append(Character.toString((char) answer.bytes[++i]));
        return temp.toString();
    }

    /**
     * Parses only the character at index 4; unlike getStatusCode, a non-digit there throws
     * NumberFormatException.
     */
    public static int getSubCode(Message2 answer) {
        StringBuffer temp = new StringBuffer();
        for (int i = 4; i < 5; ++i)
            temp.append(Character.toString((char) answer.bytes[4]));
        return Integer.parseInt(temp.toString());
    }

    /**
     * The trailer is present only when the byte 22 from the end is FS. Example: with size() = 40, the
     * FS sits at 18 and indices 19..37 are returned. Returns null otherwise or on any exception.
     */
    public static String getTrailer(Message2 message) {
        try {
            StringBuffer temp = new StringBuffer();

            // For messages shorter than 22 bytes this index is negative, and the catch turns that
            // into null.
            if (message.bytes[message.size() - (1 + 20 + 1)] == b28) {
                for (int i = message.size() - (1 + 20); i < message.size() - 2; ++i)
                    temp.append(Character.toString((char) message.bytes[i]));
                return temp.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Eight characters at 5 through 12, so bytes must hold at least 13 entries.
     */
    public static String getTerminalId(Message2 answer) {
        StringBuffer temp = new StringBuffer();
        for (int i = 5; i < 13; ++i)
            temp.append(Character.toString((char) answer.bytes[i]));
        return temp.toString();
    }

    public static String getTrack2(Message2 message) {
        int track2Index;
        // Type 52 starts scanning at 5 and type 53 at 4; any other type gives null.
        switch (Integer.parseInt(getMessageType(message))) {
            case 52:
                track2Index = 5;
                break;
            case 53:
                track2Index = 4;
                break;
            default:
                return null;
        }

        StringBuffer temp = new StringBuffer();
        // A leading ';' (59) is skipped before copying.
        if (message.bytes[track2Index] == 59)
            ++track2Index;
        // Stops at '?', US, ETX or the size() bound, and writes '=' as 'D'. Example: ";1234=5678?"
        // gives "1234D5678".
        while ((track2Index < message.size())
                && (message.bytes[track2Index] != 63 && message.bytes[track2Index] != 31 && message.bytes[track2Index] != 3)) {
            if (message.bytes[track2Index] == 61) {
                temp.append('D');
                ++track2Index;
            } else
                temp.append(Character.toString((char) message.bytes[track2Index++]));
        }
        return temp.toString();
    }

    public static String getSecondField(Message2 message) {
        int secondFieldIndex;
        switch (Integer.parseInt(getMessageType(message))) {
            case 52:
                secondFieldIndex = 4;
                break;
            case 53:
                secondFieldIndex = 3;
                break;
            default:
                return null;
        }

        // Moves to the first US or ETX after the type's start offset; only a US leads to the
        // field, which runs to the next US, ETX or size(). Example: with US at 7 and the next US
        // at 11, bytes 8..10 are returned.
        while ((secondFieldIndex < message.size()) && !(message.bytes[secondFieldIndex] == 31 || message.bytes[secondFieldIndex] == 3))
            ++secondFieldIndex;

        // An ETX before any US means there is no second field.
        if (message.bytes[secondFieldIndex] != 31)
            return null;

        ++secondFieldIndex;

        StringBuffer temp = new StringBuffer();

        while ((secondFieldIndex < message.size()) && !(message.bytes[secondFieldIndex] == 31 || message.bytes[secondFieldIndex] == 3))
            temp.append(Character.toString((char) message.bytes[secondFieldIndex++]));

        return temp.toString();
    }

    public static String getThirdField(Message2 message) {
        int thirdFieldIndex;
        switch (Integer.parseInt(getMessageType(message))) {
            case 52:
                thirdFieldIndex = 4;
                break;
            case 53:
                thirdFieldIndex = 3;
                break;
            default:
                return null;
        }

        while ((thirdFieldIndex < message.size()) && !(message.bytes[thirdFieldIndex] == 31 || message.bytes[thirdFieldIndex] == 3))
            ++thirdFieldIndex;

        if (message.bytes[thirdFieldIndex] != 31)
            return null;

        // The do-while steps past the first US before scanning, so the scan stops at the second
        // separator; only a second US leads to the third field.
        do {
            ++thirdFieldIndex;
        } while ((thirdFieldIndex < message.size()) && !(message.bytes[thirdFieldIndex] == 31 || message.bytes[thirdFieldIndex] == 3));

        if (message.bytes[thirdFieldIndex] != 31)
            return null;

        ++thirdFieldIndex;

        StringBuffer temp = new StringBuffer();

        // Capped at 20 characters, and unlike the second field it also stops at FS.
        while ((temp.length() < 20) && (thirdFieldIndex < message.size())
                && !(message.bytes[thirdFieldIndex] == 28 || message.bytes[thirdFieldIndex] == 31 || message.bytes[thirdFieldIndex] == 3)) {
            temp.append(Character.toString((char) message.bytes[thirdFieldIndex++]));
        }

        return temp.toString();
    }

    /**
     * Shows the first len-1 bytes with 2, 3, 28 and 31 as tags and other bytes as characters, then
     * the last byte as two hex digits. Example: {2,'A',3,0x41} with len 4 gives "<STX>A<ETX><41>".
     * len must be at least 1.
     */
    public static String toDebugString(byte[] packet, int len) {
        StringBuilder trame = new StringBuilder(packet.length);

        for (int i = 0; i < len - 1; ++i) {
            switch (packet[i]) {

                case 2: {
                    trame.append("<STX>");
                    break;
                }

                case 3: {
                    trame.append("<ETX>");
                    break;
                }

                case 28: {
                    trame.append("<FS>");
                    break;
                }

                case 31: {
                    trame.append("<US>");
                    break;
                }

                default:
                    trame.append((char) packet[i]);
            }
        }
        trame.append("<").append(String.format("%02x", packet[len - 1])).append(">");

        return trame.toString();
    }

    public static String getRecordId(Message2 message) {
        final int stopAtField;
        // Type 52 skips two FS bytes and type 46 skips three; the loop leaves the index just past
        // the last one counted.
        switch (Integer.parseInt(getMessageType(message))) {
            case 52:
                stopAtField = 2;
                break;
            case 46:
                stopAtField = 3;
                break;
            default:
                return null;
        }

        int tag28Found = 0;

        /* Skip past the stopAtField-th 1c separator */
        int recordIdIndex = 0;

        for (; recordIdIndex < message.size() && tag28Found != stopAtField; ++recordIdIndex) {
            if (message.bytes[recordIdIndex] == 28)
                ++tag28Found;
        }

        // Example: type 52 with the second FS at 9 starts at 10, needs a US at 26 and returns
        // bytes 10..25 through the platform charset.
        return (tag28Found == stopAtField && (recordIdIndex + 16 < message.size()) && (message.bytes[recordIdIndex + 16] == 31)) ? new String(
                message.bytes, recordIdIndex, 16) : null;
    }

    /**
     * Locates the same 16-byte record id and trailing US as getRecordId, then returns the 20 bytes
     * after that US.
     */
    public static String getReference(Message2 message) {
        final int stopAtField;
        switch (Integer.parseInt(getMessageType(message))) {
            case 52:
                stopAtField = 2;
                break;
            case 46:
                stopAtField = 3;
                break;
            default:
                return null;
        }

        int tag28Found = 0;

        /* Skip past the stopAtField-th 1c separator */
        int referenceIndex = 0;

        for (; referenceIndex < message.size() && tag28Found != stopAtField; ++referenceIndex) {
            if (message.bytes[referenceIndex] == 28)
                ++tag28Found;
        }

        if (tag28Found == stopAtField && (referenceIndex + 16 < message.size()) && (message.bytes[referenceIndex + 16] == 31)) {

            // The 20-byte reference follows the US. Example: start 10, US at 26, reference 27..46,
            // which needs size() > 47.
            if ((referenceIndex + 16 + 1 + 20) >= message.size()) {
                return null;
            }

            return new String(message.bytes, referenceIndex + 16 + 1, 20);

        }

        return null;
    }
}
