/*
 * Builds and reads a byte buffer of tag-length-value elements in a BER-like layout. A tag is one
 * to four bytes, continued when the first byte's low five bits are all set and then while the
 * latest byte has bit 0x80 set. A length is one byte below 128, or 0x81 to 0x84 followed by that
 * many big-endian length bytes. The put methods append to the shared TlvBuffer, getPacket scans it
 * for one tag, TlvIterator walks it in order and toString renders it as hex. Writers return 1, or
 * -1 for rejected input; readers throw NoSuchElementException on malformed data.
 */
package com.sylavex;

import java.util.Iterator;

public final class TlvCodec implements Iterable<Packet> {
    /**
     * Package-private so TlvIterator can read its bytes and size directly. replaceTag swaps in a
     * new instance, and readers fetch the field afresh on each use.
     */
    TlvBuffer buffer;
    
    public TlvCodec() {
        buffer = new TlvBuffer();
    }

    public TlvCodec(final byte[] bytes) {
        buffer = new TlvBuffer();
        buffer.append(bytes);
    }

    public TlvCodec(final String hex)  throws Exception {
        buffer = new TlvBuffer();
        final byte[] bytes = ByteCodec.fromHex(hex);
        // ByteCodec.fromHex reports unparseable text as null, and the constructor turns that into
        // an exception instead of leaving an empty codec.
        if (bytes == null)
            throw new Exception("Bad TLV format");
        buffer.append(bytes);
    }
    
    @Override
    public final Iterator<Packet> iterator() {
        // Each call starts a new walk at offset 0, independent of any other iterator.
        return new TlvIterator<Packet>(this);
    }
    
    /**
     * Scans elements from the start and returns a copy of the first one whose tag equals id, or
     * null when none does, including on an empty buffer. The tag is compared as its bytes packed
     * big-endian into an int. Bytes 9F 02 give 0x9F02: 0x9F has all low five bits set, so a second
     * byte is read, and 0x02 lacks bit 0x80, so the tag ends there.
     */
    public final Packet getPacket(final int id) {
        final int size = buffer.size();
        int i = 0;
        while (i < size) {
            int j = buffer.bytes[i] & 0xFF; ++i;
            if ((j & 0x1F) == 0x1F) {
                j <<= 8; j += buffer.bytes[i] & 0xFF; ++i;
                // Each further tag byte with bit 0x80 set asks for one more, and a fourth such
                // byte is rejected, which caps tags at four bytes.
                if ((j & 0x80) == 0x80) {
                    j <<= 8; j += buffer.bytes[i] & 0xFF; ++i;
                    if ((j & 0x80) == 0x80) {
                        j <<= 8; j += buffer.bytes[i] & 0xFF; ++i;
                        if ((j & 0x80) == 0x80)
                            throw new java.util.NoSuchElementException("Bad format");
                    }
                }
            }
            // Guards the length byte, so a tag at the very end of the buffer counts as malformed.
            if (i >= size)
                throw new java.util.NoSuchElementException("Bad format");
            int k = buffer.bytes[i] & 0xFF; ++i;
            // In the long form, the low seven bits count the length bytes that follow, at most
            // four. Bytes 82 01 2C give l = 2 and k = 0x012C = 300.
            if (k > 127) {
                final int l = k & 0x7F;
                if (l > 4 || l > size - i)
                    throw new java.util.NoSuchElementException("Bad format");
                k = 0;
                for (int m = 0; m < l; ++m) {
                    k <<= 8; k += buffer.bytes[i] & 0xFF; ++i;
                }
            }
            // Four length bytes starting at 0x80 or above overflow into a negative int, so k < 0
            // is rejected. A value that runs past the buffer end is rejected too.
            if (k < 0 || k > size - i)
                throw new java.util.NoSuchElementException("Bad format");
            if (id == j) {
                final Packet e1 = new Packet();
                e1.type = id;
                e1.length = k;
                // The value is copied, so the returned Packet does not share storage with the
                // buffer.
                e1.data = new byte[e1.length];
                System.arraycopy(buffer.bytes, i, e1.data, 0, e1.length);
                return e1;
            } else {
                // Skips this value so the next pass starts on the following tag.
                i += k;
            }
        }
        return null;
    }

    /**
     * Appends one element from a Packet. The length written comes from data.length, not from the
     * Packet's length field, and null data returns -1 before anything is written.
     */
    public final int putPacket(final Packet element) {
        if (element.data == null) {
            return -1;
        }
        String s = Integer.toHexString(element.type).replace(" ", "");
        // The tag is written from its hex text, which must have an even digit count. 0x9F02 gives
        // "9f02" and bytes 9F 02, while any tag below 0x10, such as 0x05 giving "5", or 0x101
        // returns -1.
        if (s.length() % 2 == 0) {
            buffer.append(ByteCodec.fromHex(s));
        } else {
            return -1;
        }
        int i = element.data.length;
        // A length below 128 takes a single byte; otherwise it is written as 0x81, 0x82 or 0x83
        // followed by one, two or three big-endian bytes. For example, 300 is written as 82 01 2C,
        // and 16777216 or more returns -1.
        if (i < 128) {
            buffer.append((byte) i);
        } else if (i < 256) {
            buffer.append((byte) 0x81);
            buffer.append((byte) i);
        } else if (i < 65536) {
            buffer.append((byte) 0x82);
            buffer.append((byte) (i >> 8));
            buffer.append((byte) i);
        } else if (i < 16777216) {
            buffer.append((byte) 0x83);
            buffer.append((byte) (i >> 16));
            buffer.append((byte) (i >> 8));
            buffer.append((byte) i);
        } else {
            return -1;
        }
        buffer.append(element.data);
        return 1;
    }

    /**
     * Works like putPacket, but the value comes as hex text whose byte count is half its length,
     * and odd-length text returns -1. putValue(0x9F02, "0100") appends 9F 02 02 01 00.
     */
    public final int putValue(final int id, final String t) {
        final String s = Integer.toHexString(id).replace(" ", "");
        if (s.length() % 2 == 0) {
            buffer.append(ByteCodec.fromHex(s));
        } else {
            return -1;
        }
        if (t.length() % 2 == 1) {
            return -1;
        }
        int i = t.length() / 2;
        if (i < 128) {
            buffer.append((byte) i);
        } else if (i < 256) {
            buffer.append((byte) 0x81);
            buffer.append((byte) i);
        } else if (i < 65536) {
            buffer.append((byte) 0x82);
            buffer.append((byte) (i >> 8));
            buffer.append((byte) i);
        } else if (i < 16777216) {
            buffer.append((byte) 0x83);
            buffer.append((byte) (i >> 16));
            buffer.append((byte) (i >> 8));
            buffer.append((byte) i);
        } else {
            return -1;
        }
        buffer.append(ByteCodec.fromHex(t));
        return 1;
    }
    
    /**
     * Uses the same encoding as putValue, except that the tag is also hex text; both strings must
     * have an even length.
     */
    private int appendTagValue(final String s, final String t) {
        if (s.length() % 2 == 1 || t.length() % 2 == 1) {
            return -1;
        }
        buffer.append(ByteCodec.fromHex(s));
        int i = t.length() / 2;
        if (i < 128) {
            buffer.append((byte) i);
        } else if (i < 256) {
            buffer.append((byte) 0x81);
            buffer.append((byte) i);
        } else if (i < 65536) {
            buffer.append((byte) 0x82);
            buffer.append((byte) (i >> 8));
            buffer.append((byte) i);
        } else if (i < 16777216) {
            buffer.append((byte) 0x83);
            buffer.append((byte) (i >> 16));
            buffer.append((byte) (i >> 8));
            buffer.append((byte) i);
        } else {
            return -1;
        }
        buffer.append(ByteCodec.fromHex(t));
        return 1;
    }

    /**
     * Writes t through TlvBuffer's string append, with the length field set to t's character count
     * rather than a hex-decoded byte count. Only the tag must be even-length hex.
     */
    private int appendText(final String s, final String t) {
        if (s.length() % 2 == 1) {
            return -1;
        }
        buffer.append(ByteCodec.fromHex(s));
        final int i = t.length();
        if (i < 128) {
            buffer.append((byte) i);
        } else if (i < 256) {
            buffer.append((byte) 0x81);
            buffer.append((byte) i);
        } else if (i < 65536) {
            buffer.append((byte) 0x82);
            buffer.append((byte) (i >> 8));
            buffer.append((byte) i);
        } else if (i < 16777216) {
            buffer.append((byte) 0x83);
            buffer.append((byte) (i >> 16));
            buffer.append((byte) (i >> 8));
            buffer.append((byte) i);
        } else {
            return -1;
        }
        buffer.append(t);
        return 1;
    }
    
    /**
     * Stores the decimal digits of l as digit pairs by treating them as hex text, left-padded with
     * 0 to an even count. For example, 1234 becomes bytes 12 34 and 123 becomes 01 23, and any
     * exception is printed and returned as -1.
     */
    private int appendLong(final String s, final long l) {
        try {
            final String t = Long.toString(l).replace(" ", "");

            if (t.length() % 2 == 0)
                return appendTagValue(s, t);
            else
                return appendTagValue(s, "0" + t);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private boolean isEmpty() {
        return buffer.isEmpty();
    }

    /**
     * Writes a one-byte value, 01 for true and 00 for false, which bytesToBoolean reads back; null
     * returns -1.
     */
    private int appendBoolean(final String t, final Boolean v) {
        try {
            if (v == null) {
                return -1;
            }
            
            if (v == true) {
                return appendTagValue(t, "01");
            } else {
                return appendTagValue(t, "00");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads up to eight bytes as a big-endian number, so {0x01, 0x2C} gives 300. An empty array
     * and any array longer than eight both give 0, the same as an encoded zero.
     */
    public static long decodeBigEndian(final byte[] buffer) {
        switch (buffer.length) {
        case 0:
            return 0L;
        case 1:
            return (0xFF & buffer[0]);
        case 2:
            return ((0xFF & buffer[0]) << 8) + (0xFF & buffer[1]);
        case 3:
            return ((0xFF & buffer[0]) << 8 << 8) + ((0xFF & buffer[1]) << 8) + (0xFF & buffer[2]);
        case 4:
            return ((0xFF & buffer[0]) << 24) + ((0xFF & buffer[1]) << 8 << 8) + ((0xFF & buffer[2]) << 8) + (0xFF & buffer[3]);
        case 5:
            return ((long)(0xFF & buffer[0]) << 32) + ((0xFF & buffer[1]) << 24) + ((0xFF & buffer[2]) << 8 << 8) + ((0xFF & buffer[3]) << 8) + (0xFF & buffer[4]);
        case 6:
            return ((long)(0xFF & buffer[0]) << 40) + ((long)(0xFF & buffer[1]) << 32) + ((0xFF & buffer[2]) << 24) + ((0xFF & buffer[3]) << 8 << 8) + ((0xFF & buffer[4]) << 8) + (0xFF & buffer[5]);
        case 7:
            return ((long)(0xFF & buffer[0]) << 48) + ((long)(0xFF & buffer[1]) << 40) + ((long)(0xFF & buffer[2]) << 32) + ((0xFF & buffer[3]) << 24) + ((0xFF & buffer[4]) << 8 << 8) + ((0xFF & buffer[5]) << 8) + (0xFF & buffer[6]);
        case 8:
            return ((long)(0xFF & buffer[0]) << 56) + ((long)(0xFF & buffer[1]) << 48) + ((long)(0xFF & buffer[2]) << 40) + ((long)(0xFF & buffer[3]) << 32) + ((0xFF & buffer[4]) << 24) + ((0xFF & buffer[5]) << 8 << 8) + ((0xFF & buffer[6]) << 8) + (0xFF & buffer[7]);
        default:
            return 0L;
        }
    }

    /**
     * Embeds the nested codec as its hex text, so the value carries two characters per inner byte
     * and the length field counts those characters. putTlv instead decodes the text back to raw
     * bytes.
     */
    private int appendTlv(final int t, final TlvCodec v) {
        return putText(t, v.toString());
    }

    /**
     * Reads the value as ASCII decimal digits. Any failure returns -1, which cannot be told apart
     * from a stored "-1".
     */
    public static int parseIntValue(final byte[] b) {
        try {
            return Integer.parseInt(ByteCodec.toAscii(b));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static long parseLongValue(final byte[] b) {
        try {
            return Long.parseLong(ByteCodec.toAscii(b));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reverses putBoolean strictly: the value must be exactly one byte, 00 or 01, and anything
     * else throws.
     */
    public static boolean bytesToBoolean(final byte[] bytes) throws Exception {
        if (bytes == null) {
            throw new Exception("value == null");
        }

        if (bytes.length != 1) {
            throw new Exception("value.length != 1");
        }

        if (bytes[0] == 0x00) {
            return false;
        } else if (bytes[0] == 0x01) {
            return true;
        } else {
            throw new Exception("value neither 0 nor 1");
        }
    }

    /**
     * Reads a big-endian number from one to four bytes; any other length, including empty, returns
     * -1.
     */
    public static int decodeUnsignedInt(final byte[] buffer) {
        switch (buffer.length) {
        case 1:
            return (0xFF & buffer[0]);
        case 2:
            return ((0xFF & buffer[0]) << 8) + (0xFF & buffer[1]);
        case 3:
            return ((0xFF & buffer[0]) << 8 << 8) + ((0xFF & buffer[1]) << 8) + (0xFF & buffer[2]);
        case 4:
            return ((0xFF & buffer[0]) << 24) + ((0xFF & buffer[1]) << 8 << 8) + ((0xFF & buffer[2]) << 8) + (0xFF & buffer[3]);
        default:
            return -1;
        }
    }

    /**
     * Uses the digit-pair form of appendLong with an int tag, so putLong(0x9F02, 7) pads "7" to
     * "07" and writes 9F 02 01 07.
     */
    public final int putLong(final int id, final long l) {
        try {
            final String s = Long.toString(l).replace(" ", "");

            if (s.length() % 2 == 0)
                return putValue(id, s);
            else
                return putValue(id, "0" + s);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Decodes the nested codec's hex text back to bytes, so the inner elements become this
     * element's raw value.
     */
    public final int putTlv(final int id, final TlvCodec v) {
        return putValue(id, v.toString());
    }

    /**
     * A null v returns -1 before anything is written, and the length field counts v's characters.
     */
    public final int putText(final int id, final String v) {
        if (v == null) {
            return -1;
        }

        final String s = Integer.toHexString(id).replace(" ", "");
        if (s.length() % 2 == 0) {
            buffer.append(ByteCodec.fromHex(s));
        } else {
            return -1;
        }

        final int i = v.length();

        if (i < 128) {
            buffer.append((byte)i);
        } else if (i < 256) {
            buffer.append((byte)0x81);
            buffer.append((byte)i);
        } else if (i < 65536) {
            buffer.append((byte)0x82);
            buffer.append((byte)(i >> 8));
            buffer.append((byte)i);
        } else if (i < 16777216) {
            buffer.append((byte)0x83);
            buffer.append((byte)(i >> 16));
            buffer.append((byte)(i >> 8));
            buffer.append((byte)i);
        } else {
            return -1;
        }

        buffer.append(v);
        return 1;
    }


    /**
     * Uses the same one-byte 01/00 form as appendBoolean, with an int tag.
     */
    public final int putBoolean(final int type, final Boolean v) {
        try {
            if (v == null) {
                return -1;
            }

            if (v == true) {
                return putValue(type, "01");
            } else {
                return putValue(type, "00");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Scans like getPacket but remembers where each element starts. On the first match it rebuilds
     * the buffer without that element and appends the new one at the end, with its value decoded
     * from hex; a later element with the same tag stays. When nothing matches, a new element built
     * from value is appended.
     */
    private int replaceTag(final int tag, final String value) {
        final int size = buffer.size();
        int i = 0;

        while (i < size) {
            final int start = i;
            int type = buffer.bytes[i] & 0xFF;
            ++i;

            if ((type & 0x1F) == 0x1F) {
                type <<= 8; type += buffer.bytes[i] & 0xFF; ++i;
                if ((type & 0x80) == 0x80) {
                    type <<= 8; type += buffer.bytes[i] & 0xFF; ++i;
                    if ((type & 0x80) == 0x80) {
                        type <<= 8; type += buffer.bytes[i] & 0xFF; ++i;
                        if ((type & 0x80) == 0x80)
                            throw new java.util.NoSuchElementException("Bad format");
                    }
                }
            }

            if (i >= size)
                throw new java.util.NoSuchElementException("Bad format");

            int vlen = buffer.bytes[i] & 0xFF; ++i;

            if (vlen > 127) {
                final int sizeOfSize = vlen & 0x7F;
                if (sizeOfSize > 4 || sizeOfSize > size - i)
                    throw new java.util.NoSuchElementException("Bad format");
                vlen = 0;

                for (int j = 0; j < sizeOfSize; ++j) {
                    vlen <<= 8;
                    vlen += buffer.bytes[i] & 0xFF;
                    ++i;
                }
            }

            if (vlen < 0 || vlen > size - i)
                throw new java.util.NoSuchElementException("Bad format");

            if (tag == type) {
                // drop the existing element, then append the new value at the end
                final TlvBuffer newBuffer = new TlvBuffer();
                final TlvBuffer oldBuffer = buffer;

                // Keeps the bytes before the matched tag and after its value. With start 4, i 7
                // and vlen 3, the new buffer holds bytes 0 to 3 and 10 onward.
                newBuffer.append(oldBuffer.bytes, 0, start);
                newBuffer.append(oldBuffer.bytes, i + vlen, oldBuffer.size() - (vlen + i));

                // The swap comes before putPacket so that the replacement lands in the new buffer.
                buffer = newBuffer;
                return putPacket(new Packet(tag, value.length() / 2, ByteCodec.fromHex(value)));
            } else {
                i += vlen;
            }
        }

        return putPacket(new Packet(tag, value.length(), value.getBytes()));
    }

    @Override
    public final String toString() {
        // Returns the whole buffer as hex, the form that putTlv and the hex constructor consume.
        return buffer.toHexString();
    }
}
