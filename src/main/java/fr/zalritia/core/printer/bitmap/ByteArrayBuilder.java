/*
 * Collects byte arrays in a list and keeps a running total length. It joins them into one array
 * only when getByteArray is called, then caches that result until the next append or clear.
 */
package fr.zalritia.core.printer.bitmap;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public final class ByteArrayBuilder {

    private ArrayList<byte[]> buffer;
    /**
     * This holds the cached join. It is null whenever the list has changed since the last
     * getByteArray.
     */
    private byte[] contents;
    private int length;

    public int getLength()
    {
        return length;
    }

    public ByteArrayBuilder()
    {
        buffer = new ArrayList<byte[]>(10);
    }

    public ByteArrayBuilder(int initialCapacity)
    {
        buffer = new ArrayList<byte[]>(initialCapacity);
    }

    public ByteArrayBuilder(byte[] initialContents)
    {
        this();
        this.append(initialContents);
    }

    public ByteArrayBuilder(byte[] initialContents, int initialCapacity)
    {
        this(initialCapacity);
        this.append(initialContents);
    }

    private void resetContents()
    {
        this.contents = null;
    }

    public void clear()
    {
        this.length = 0;
        this.resetContents();
        this.buffer.clear();
    }

    public final ByteArrayBuilder append(byte[] elements)
    {
        // The cache must be dropped first, or getByteArray would return an array without these
        // bytes.
        this.resetContents();
        this.length += elements.length;
        // The list keeps the caller's array itself, not a copy. Later changes to that array appear
        // in the next rebuilt result.
        buffer.add(elements);
        return this;
    }

    public final ByteArrayBuilder append(String text, Charset c) throws UnsupportedEncodingException {
        // This uses the charset-name overload, which is why UnsupportedEncodingException is
        // declared.
        return append(text.getBytes(c.name()));
    }

    public final ByteArrayBuilder append(StringBuilder sb, Charset c) throws UnsupportedEncodingException {
        return append(sb.toString(), c);
    }

    public byte[] getByteArray()
    {
        // Appending {1,2} and then {3} gives length 3. The copy loop places them at positions 0
        // and 2, which yields {1,2,3}.
        if (this.contents == null) {
            this.contents = new byte[this.getLength()];
            int pos = 0;

            for (byte[] b : this.buffer) {
                System.arraycopy(b, 0, this.contents, pos, b.length);
                pos += b.length;
            }
        }

        return this.contents;
    }
}
