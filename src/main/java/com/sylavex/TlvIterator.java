/*
 * Walks a TlvCodec's buffer one element at a time and returns each as a new Packet, decoding tag,
 * length and value by the same rules as getPacket. It keeps only a byte offset and reads the
 * codec's buffer field on every call, so appends made during iteration extend the walk. Malformed
 * data raises NoSuchElementException, and remove is unsupported.
 */
package com.sylavex;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class TlvIterator<T> implements Iterator<T> {
    private TlvCodec erator;
    private int i;
    
    TlvIterator(final TlvCodec e) {
        erator = e;
        i = 0;
    }

    @Override
    public final boolean hasNext() {
        return i < erator.buffer.size();
    }

    @Override
    public final T next() {
        if (i >= erator.buffer.size()) {
            throw new java.util.NoSuchElementException();
        }

        final Packet e1 = new Packet();
        e1.type = erator.buffer.bytes[i] & 0xFF; ++i;
        if ((e1.type & 0x1F) == 0x1F) {
            e1.type <<= 8; e1.type += erator.buffer.bytes[i] & 0xFF; ++i;
            if ((e1.type & 0x80) == 0x80) {
                e1.type <<= 8; e1.type += erator.buffer.bytes[i] & 0xFF; ++i;
                if ((e1.type & 0x80) == 0x80) {
                    e1.type <<= 8; e1.type += erator.buffer.bytes[i] & 0xFF; ++i;
                    if ((e1.type & 0x80) == 0x80)
                        throw new NoSuchElementException("Bad format");
                }
            }
        }
        final int size = erator.buffer.size();
        if (i >= size)
            throw new NoSuchElementException("Bad format");
        e1.length = erator.buffer.bytes[i++] & 0xFF;
        if (e1.length > 127) {
            final int l = e1.length & 0x7F;
            if (l > 4 || l > size - i)
                throw new NoSuchElementException("Bad format");
            e1.length = 0;
            // The loop variable shadows the offset field, so the offset is read as this.i. Each
            // length byte is shifted by its place from the end: with l = 2 and bytes 01 2C, 0x01
            // << 8 | 0x2C = 300.
            for (int i = 0; i < l; ++i) {
                e1.length |= (erator.buffer.bytes[this.i++] & 0xFF) << (l - (i + 1)) * 8;
            }
        }

        // Four length bytes starting at 0x80 or above set the sign bit, so a negative length is
        // rejected, as is one that overruns the buffer.
        if (e1.length < 0 || e1.length > size - i)
            throw new NoSuchElementException("Bad format");

        e1.data = new byte[e1.length];
        System.arraycopy(erator.buffer.bytes, i, e1.data, 0, e1.length);
        i += e1.length;

        return (T) e1;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
