package com.alnolix.de.jutils;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jlog.LogUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Container for transporting data between modules/libraries. Note that
 * ByteBuffer will use <pre>byte</pre>[] of java.lang, not unsigned[] as
 * lanuages like C++ or C would do.
 */
public class ByteBuffer implements Cloneable
{
    /**
     * Create new buffer with no allocation
     */
    public ByteBuffer()
    {
        buffer_ = new byte[0];
    }

    /**
     * Create and write a 1-byte buffer
     *
     * @param b data
     */
    public ByteBuffer(int b)
    {
        buffer_ = new byte[1];
        // Only the low 8 bits are kept: 300 becomes 44, and 255 becomes -1.
        buffer_[0] = (byte) b;
    }

    /**
     * Create and copy from a string (without any translations and
     * w/o string terminator). The String is interpreted byte per byte
     * (i.e., string.charAt(i) * 8 Bits). 
     * @param str String to copy
     */
    public ByteBuffer(String str)
    {
        buffer_ = new byte[str.length()];
        for (int i = 0; i < str.length(); ++i)
        {
            // No charset is applied. Each char keeps only its low 8 bits, so characters above 0xFF
            // lose their high bits.
            buffer_[i] = (byte) str.charAt(i);
        }
    }

    /**
     * Create and copy from a byte array
     * @param bytes Array to copy
     */
    public ByteBuffer(byte[] bytes)
    {
        this.buffer_ = new byte[bytes.length];
        // Always copies, so later changes to bytes do not affect this buffer.
        System.arraycopy(bytes, 0, buffer_, 0, bytes.length);
    }

    /**
     * Copy a ByteBuffer
     * @param source Source buffer to copy
     */
    public ByteBuffer(ByteBuffer source)
    {
        this.buffer_ = new byte[source.getLength()];
        System.arraycopy(source.getArray(), 0, buffer_, 0, source.getLength());
    }

    /**
     * Create from raw data so user can specify offset and length. <b>Always</b>
     * copies.
     */
    public ByteBuffer(byte[] b, int off, int len)
        throws IndexOutOfBoundsException
    {
        if (off < 0) {
            throw new IndexOutOfBoundsException("construct: got negative " +
                                                "value `" + off + "' as offset");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("construct: got negative " +
                                                "value `" + len + "' as length");
        }
        // off and len are already known to be non-negative here, so this bounds the end of the
        // range.
        if (off + len > b.length) {
            throw new IndexOutOfBoundsException("off(" + off + ") + len(" + len + 
                                                ") > bytes.length(" + b.length + ")");
        }
        buffer_ = new byte[len];
        System.arraycopy(b, off, buffer_, 0, len);
    }

    /**
     * Create a clone of this buffer (for interface Object)
     * @return Deep-copy clone
     */
    public Object
        clone()
    {
        // Deep copy through the copy constructor. super.clone is not used.
        return new ByteBuffer(this);
    }

    /**
     * Allocate new buffer. Copies old data and pads buffer with 0s if
     * necessary.
     */
    protected void
        reallocBuffer(int len)
    {
        // Always allocates a new array. Growing pads with zeros and shrinking drops the tail.
        // Arrays obtained earlier from getArray do not see any later change, and every append
        // copies the whole buffer.
        byte[] copy = new byte[len];
        int copylen = (buffer_.length > len) ? len : buffer_.length;
        System.arraycopy(buffer_, 0, copy, 0, copylen);
        buffer_ = copy;
        return;
    }


    /**
     * Create a new ByteBuffer from a string containing a Association-Ahex-Conform
     * String. Case is ignored.
     *
     * @param s String in Ahex, e.g. "DECAFC0FFEE0"
     * @return ByteBuffer representing the string, e.g. "{0xDE, 0xCA, 0xFC, 0x0F, 0xFE, 0xE0}"
     * @exception InvalidValueException String is invalid
     */
    public static ByteBuffer
        createFromAhex(String s)
            throws InvalidValueException
    {
        // Odd length is rejected before any allocation. An empty string yields an empty buffer.
        if (!(s.length() % 2 == 0)) {
            throw new InvalidValueException("strlen(AHEX)", "is odd");
        }

        ByteBuffer result = new ByteBuffer();
        result.reallocBuffer(s.length() / 2);

        for (int i = 0; i < s.length() / 2; ++i)
        {
            int curr = (int)s.charAt(i*2);

            if (curr >= '0' && curr <= '9') {
                curr -= (int)'0'; 
                curr *= 16; // high nibble
            } else if (curr >= 'a' && curr <= 'f') {
                curr -= (int)'a';
                curr += 10; // map 'a'..'f' to 0xa..0xf
                curr *= 16; // high nibble!
            } else if (curr >= 'A' && curr <= 'F') {
                curr -= (int)'A';
                curr += 10; // map 'A'..'F' to 0xa..0xf
                curr *= 16; // high nibble!
            } else {
                throw new InvalidValueException("AHEX contains non-hex characters", s);
            }

            int last = (int)s.charAt(i*2 + 1);
            if (last >= '0' && last <= '9') {
                last -= (int)'0'; 
            } else if (last >= 'a' && last <= 'f') {
                last -= (int)'a';
                last += 10; // map 'a'..'f' to 0xa..0xf
            } else if (last >= 'A' && last <= 'F') {
                last -= (int)'A';
                last += 10; // map 'A'..'F' to 0xa..0xf
            } else {
                throw new InvalidValueException("AHEX contains non-hex characters", s);
            }

            // Example: "DE" gives 13*16 + 14 = 222, stored as the signed byte -34.
            result.buffer_[i] = (byte)(curr + last);
        }

        return result;
    }


    public static ByteBuffer
        createFromFile(String filename)
            throws java.io.IOException
    {
        ByteBuffer buffer = new ByteBuffer();
        FileInputStream fis = new FileInputStream(filename);
        // read returns -1 at end of file. With a 1024-byte array it cannot legitimately return 0,
        // so 0 is treated as an error.
        for (;;) {
            try {
                byte[] curr = new byte[1024];
                int gotnow;
                gotnow = fis.read(curr);
                
                if (gotnow > 0) {
                    buffer.append(curr, 0, gotnow);
                }

                if (gotnow == 0) {
                    throw new java.io.IOException("** BUG ** Java InputStream.read() returned 0");
                }

                if (gotnow < 0) {
                    break;
                }
            } catch (Throwable e) {
                fis.close();
                throw e;
            }
        }

        fis.close();

        return buffer;
    }
   

    /**
     * Write data to file
     */
    public void
        writeToFile(String filename)
            throws java.io.IOException
    {
        // An existing file is overwritten with the whole buffer.
        FileOutputStream fos = new FileOutputStream(filename);

        try {
            fos.write(this.getArray());
        } finally {
            fos.close();
        }

        return;
    }

    /**
     * Get buffer (reference)
     */
    public byte[]
        getArray()
    {
        // Returns the internal array itself. Writes through it change this buffer, but the
        // reference no longer matches after any method that reallocates.
        return buffer_;
    }
   

    /**
     * Get copy of the buffer
     */
    public byte[]
        toArray()
    {
        // Independent copy, so changes to it do not reach this buffer.
        ByteBuffer copy = new ByteBuffer(this);
        return copy.getArray();
    }


    /**
     * Get length
     */
    public int
        getLength()
    {
        return buffer_.length;
    }


    /**
     * Get AHEX representation of string
     */
    public String
        getAhexString()
    {
        char[] raw = LogUtil.getBinaryToHex(buffer_, 0, buffer_.length);
        if (raw != null) {
            return new String(raw);
        } else {
            return "";
        }
    }
    

    /**
     * Get C/Python escaped string representation
     */
    public String
        getCEscapedString()
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < buffer_.length; ++i)
        {
            byte current = buffer_[i];
            char currentCh = (char)current;

            /* Java can store byte[] only as signed 8 bit, while C++ can do
             * unsigned 8 bit. We care for <0 values
             */
            int currentAsInt = (int)current;
            // Java bytes are signed, so -1 becomes 255 here to make the printable-range test work.
            if (current < 0) {
                currentAsInt = currentAsInt + 256;
            }

            /* Simple if to make it readable :-) */
            boolean safe = ((currentAsInt > 0x001F) && (currentAsInt < 0x007F));

            // Backslash (0x5C) lies inside the printable range, so it must be tested first; it is
            // doubled. Bytes 0x20 to 0x7E are emitted as they are. Everything else, including 0x7F
            // and all negative bytes, becomes \x followed by LogUtil's hex form.
            if (current == 0x5C) {
                buffer.append("\\\\");
            } else
            if (safe) {
                buffer.append(currentCh);
            } else {
                buffer.append("\\x");
                buffer.append(LogUtil.getByteToHexStr(current));
            }
        }

        return buffer.toString();
    }

    /**
     * Get hex dump representation of the buffer.
     */
    public String
        toString()
    {
        return "ByteBuffer, hex dump follows:" + LogUtil.getBinaryToHexDump(buffer_,
                0, buffer_.length);
    }

    /**
     * Get part of a buffer
     *
     * @param start Start position inside buffer
     * @param len Size of slice
     */
    public ByteBuffer
        slice(int start, int len)
    {
        // start equal to the length with len 0 gives an empty buffer. A negative start or len is
        // rejected by the copying constructor.
        if (start > buffer_.length) {
            throw new IndexOutOfBoundsException("slice:  from(" + start + ") > buffer_.length(" + buffer_.length + ")");
        }

        if (buffer_.length - start < len) {
            throw new IndexOutOfBoundsException("slice:  buffer_.length(" + buffer_.length + " - from(" + start + ") < len(" + len + ")");
        }

        return new ByteBuffer(getArray(), start, len);
    }


    /**
     * Append a new byte
     *
     * @param b Data to append
     */
    public ByteBuffer
        append(byte b)
    {
        // Each single-byte append copies the whole buffer.
        reallocBuffer(getLength() + 1);        

        buffer_[buffer_.length-1] = b;
        return this;
    }


    /**
     * Append a new byte
     *
     * @param ch Character
     */
    public ByteBuffer
        append(char ch)
    {
        // Only the low 8 bits of the char are stored.
        reallocBuffer(getLength() + 1);        

        buffer_[buffer_.length-1] = (byte)ch;
        return this;
    }


    /**
     * Append a new byte (although this is of type int)
     *
     * @param i Data to append
     */
    public ByteBuffer
        append(int i)
    {
        reallocBuffer(getLength() + 1);        
        buffer_[buffer_.length-1] = (byte)i;
        return this;
    }


    /**
     * Append a string, w/o any conversion:
     *  string.charAt(i)              *      8 Bits
     *  buffer_[i]             *      8 Bits
     *
     * @param str Data to append
     */
    public ByteBuffer
        append(String str)
    {
        ByteBuffer tmp = new ByteBuffer(str);
        return append(tmp);
    }


    /**
     * Append a raw byte array to buffer_. Use with caution! Will always append
     * _entire_ array, there is no way to do anything else with this one... You
     * have been warned. <b>Does not pass reference thru.</b>
     *
     * @param data Data to append
     */
    public ByteBuffer
        append(byte[] data)
    {
        // Example: length 3 plus 4 bytes gives length 7, with the new data at 3..6. data is
        // copied, not kept.
        int pos = getLength();
        reallocBuffer(data.length + pos);
        System.arraycopy(data, 0, buffer_, pos, data.length);
        return this;
    }


    /**
     * Append a _part_ of a given byte array
     *
     * @param data Data to append
     * @param off Offset
     * @param len Length
     */
    public ByteBuffer
        append(byte[] data, int off, int len)
    {
        if (off < 0) {
            throw new IndexOutOfBoundsException("append: got negative " +
                                                "value `" + off + "' as offset");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("append: got negative " +
                                                "value `" + len + "' as length");
        }
        if (off + len > data.length) {
            throw new IndexOutOfBoundsException("off(" + off + ") + len(" + len + 
                                                ") > bytes.length(" + data.length + ")");
        }

        int pos = getLength();
        reallocBuffer(pos + len);
        System.arraycopy(data, off, buffer_, pos, len);
        return this;
    }


    /**
     * Append to buffer_
     *
     * @param data Data to append
     */
    public ByteBuffer
        append(ByteBuffer data)
    {
        return append(data.getArray());
    }

    /**
     * Insert a buffer into buffer at position 'off'.
     *
     * @param buffer Buffer which will be inserted into buffer_
     * @param off Position where data will be cut into buffer_
     * @throws IndexOutOfBoundsException
     */
    public ByteBuffer
        insert(byte[] buffer, int off)
    {
        if (off < 0) {
            throw new IndexOutOfBoundsException("insert: got negative offset (" + off + ")");
        }

        // off equal to the length appends at the end.
        if (off > getLength()) {
            throw new IndexOutOfBoundsException("insert: offset(" + off +
                    ") exeedes length(" + getLength() + ")");
        }

        if (buffer.length == 0) {
            /* Nothing to insert */
            return this;
        }

        // Grow first, then shift the tail right. System.arraycopy handles the overlapping copy
        // within one array. Example: length 5, inserting 2 bytes at 1 gives new length 7; the 4
        // bytes from 1 move to 3, then the new bytes fill 1..2.
        reallocBuffer(getLength() + buffer.length);

        /* shift buffer */
        System.arraycopy(getArray(), off, getArray(), off + buffer.length,
                getLength() - (off + buffer.length));

        System.arraycopy(buffer, 0, getArray(), off, buffer.length);
        return this;
    }

    /**
     * Insert a buffer into buffer at position 'off'.
     *
     * @param buffer Buffer which will be inserted into buffer_
     * @param off Position where data will be cut into buffer_
     * @throws IndexOutOfBoundsException
     */
    public ByteBuffer
        insert(ByteBuffer buffer, int off)
    {
        return insert(buffer.getArray(), off);
    }

    /**
     * Completely remove all bytes
     */
    public ByteBuffer
        clear()
    {
        buffer_ = new byte[0];
        return this;
    }

    /**
     * Remove a slize of the ByteBuffer
     *
     * @param start Offset inside ByteBuffer (start)
     * @param len Length of removed buffer
     */
    public ByteBuffer
        remove(int start, int len)
    {
        if (start < 0) {
            throw new IndexOutOfBoundsException("remove: got negative " +
                                                "value `" + start + "' as offset");
        }

        if (len < 0) {
            throw new IndexOutOfBoundsException("remove: got negative " +
                                                "value `" + len + "' as length");
        }

        // Example: length 10, remove(2, 3) keeps bytes 0..1 and 5..9, leaving length 7.
        if (buffer_.length < start + len) {
            throw new IndexOutOfBoundsException("remove:  offset(" + start + 
					") + len(" + len + ") bytes" + 
					" > buffer_.length(" + buffer_.length + ")");
        }

        // The result is built in a new array that replaces the old one.
        ByteBuffer head = new ByteBuffer(getArray(), 0, start);
        head.append(getArray(), start + len, getLength() - (start + len));
        buffer_ = head.getArray();

        return this;
    }

    /**
     * Compare a ByteBuffer with a byte[]
     *
     * @return true if same length, same content
     */
    public boolean
        equals(byte[] b)
    {
        // These are overloads: a call through an Object reference still uses identity. A null
        // argument returns false.
        return java.util.Arrays.equals(getArray(), b);
    }

    /**
     * Compare a ByteBuffer with a other ByteBuffer
     *
     * @return true if same length, same content
     */
    public boolean
        equals(ByteBuffer br)
    {
        return equals(br.getArray());
    }

    /** internal representation */
    private byte[] buffer_;


};
