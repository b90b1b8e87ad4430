/*
 * Collects byte arrays in a list and joins them into one array only when getByteArray is called.
 * The joined array is cached until the next append or clear. The arrays passed to append are
 * stored as they are, not copied.
 */
package qz;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A helper class that's an analogy to Java's StringBuilder
 */
public final class ByteArrayBuilder {

    private ArrayList<byte[]> buffer;
    /**
     * Running sum of the lengths of every appended array, used to size the joined result.
     */
    private int length;
    /**
     * Cached joined result. A null value means it must be rebuilt.
     */
    private byte[] contents;

    public int getLength() {
        return length;
    }

    public ByteArrayBuilder() {
        buffer = new ArrayList<byte[]>(10);
    }

    public ByteArrayBuilder(int initialCapacity) {
        buffer = new ArrayList<byte[]>(initialCapacity);
    }
    public ByteArrayBuilder(byte[] initialContents) {
        this();
        append(initialContents);
    }

    public ByteArrayBuilder(byte[] initialContents, int initialCapacity) {
        this(initialCapacity);
        append(initialContents);
    }

   private void resetContents() {
        this.contents = null;
    }

    public void clear() {
        length = 0;
        resetContents();
        buffer.clear();
    }

    public final ByteArrayBuilder append(byte[] x) {
        resetContents();
        // A null argument throws a NullPointerException here, before anything is added.
        length += x.length;
        buffer.add(x);
        return this;
    }

    public final ByteArrayBuilder append(String x, Charset c)
            throws UnsupportedEncodingException {
        // The charset is passed by name, which is why this overload declares
        // UnsupportedEncodingException.
        return append(x.getBytes(c.name()));
    }

    public final ByteArrayBuilder append(StringBuilder x, Charset c)
            throws UnsupportedEncodingException {
        return append(x.toString(), c);
    }

    public byte[] getByteArray() {
        // Appending {1,2} and then {3} gives length 3 and contents {1,2,3}. Later calls return the
        // same array instance until the next append or clear, so a caller's changes to it carry
        // over.
        if (contents == null) {
            contents = new byte[this.getLength()];
            int pos = 0;
            for(byte[] bytes : buffer) {
                System.arraycopy(bytes, 0 , contents, pos, bytes.length);
                pos+=bytes.length;
            }
        }
        return contents;
    }
}
