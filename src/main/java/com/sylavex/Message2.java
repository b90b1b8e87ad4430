package com.sylavex;

import java.util.Arrays;

/**
 * One message of the terminal link: a single control byte (ACK, NAK) or a frame
 * STX, type, fields, ETX, LRC (see MessageFields). A request is a frame whose LRC is right.
 */
public final class Message2 {

    public static final int STX = 0x02;
    public static final int ETX = 0x03;
    public static final int ACK = 0x06;
    public static final int NAK = 0x15;

    public static final Message2 ACK_MESSAGE = new Message2(false, new int[]{ACK});
    public static final Message2 NAK_MESSAGE = new Message2(false, new int[]{NAK});

    public final byte[] bytes;
    private final boolean request;

    /** Each value is taken as one byte. */
    public Message2(boolean request, int[] values) {
        this.request = request;
        bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
    }

    /**
     * A request frame: STX, the text, ETX and the LRC of MessageFields.lrc. Characters are taken
     * as ISO-8859-1 bytes.
     */
    public static Message2 frame(String text) {
        int[] values = new int[text.length() + 3];
        values[0] = STX;
        for (int i = 0; i < text.length(); i++) {
            values[i + 1] = text.charAt(i) & 0xFF;
        }
        values[values.length - 2] = ETX;
        Message2 message = new Message2(true, values);
        message.bytes[message.bytes.length - 1] = MessageFields.lrc(message.bytes);
        return message;
    }

    public int size() {
        return bytes.length;
    }

    public boolean isRequest() {
        return request;
    }

    /** Same bytes, whichever side built them. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Message2 && Arrays.equals(bytes, ((Message2) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
