package com.sylavex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The growing byte buffer under a TlvCodec. bytes may be longer than the content: only the first
 * size() bytes count.
 */
final class TlvBuffer {

    byte[] bytes = new byte[32];
    private int size;

    int size() {
        return size;
    }

    boolean isEmpty() {
        return size == 0;
    }

    void append(byte b) {
        ensure(1);
        bytes[size++] = b;
    }

    void append(byte[] data) {
        append(data, 0, data.length);
    }

    void append(byte[] data, int offset, int length) {
        ensure(length);
        System.arraycopy(data, offset, bytes, size, length);
        size += length;
    }

    /** One byte a character (ISO-8859-1), so the length written before it is its character count. */
    void append(String text) {
        append(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    String toHexString() {
        return ByteCodec.toHex(Arrays.copyOf(bytes, size));
    }

    private void ensure(int more) {
        if (size + more > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + more));
        }
    }
}
