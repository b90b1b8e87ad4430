package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/**
 * A <i>decorator</i> for a connection to add a read- and a write-buffer.
 *
 */
public class BufferedConnection extends ConnectionDecorator
{
    //
    // logger for this class
    //
    protected Logger bLogger_ = Logger.getLogger("com.alnolix.de.jcomm.buffered");



    /**
     *  Constructor (with connection to decorate).
     *
     * @param connection to decorate.
     *
     * @throws CommException if
     * there are problems.
     */
    public BufferedConnection(
            Connection connection,

            long extraTotalReadTimeout,
            long extraByteReadTimeout,

            long extraTotalWriteTimeout,
            long extraByteWriteTimeout)
        throws CommException
    {
        super(connection);

        extraTotalReadTimeout_  = extraTotalReadTimeout;
        extraByteReadTimeout_   = extraByteReadTimeout;
        extraTotalWriteTimeout_ = extraTotalWriteTimeout;
        extraByteWriteTimeout_  = extraByteWriteTimeout;

        readClosed_ = false;

        readBuffer_ = new ByteBuffer();
        writeBuffer_ = new ByteBuffer();

        decoratorName_ = new StringBuffer()
                        .append("BufferedConnection (")
                        .append(getConnectionName())
                        .append(")")
                        .toString();

        bLogger_.finest(getDecoratorName() + " constructed");
    }

    /**
     *  Constructor (with connection to decorate).
     *
     * @param connection to decorate.
     *
     * @throws CommException if
     * there are problems.
     */
    public BufferedConnection(Connection connection)
        throws CommException
    {
        // All extra read and write timeouts are 0.
        this(connection, 0, 0, 0, 0);
    }


    /**
     * Standard destroy
     */
    // overriding
    public void destroy()
        throws CommException
    {
        // Buffered writes are flushed first so they reach the decorated connection before it is
        // destroyed.
        flush();
        super.destroy();
    }


    /**
     * If true, the write buffer is flushed and writes go directly
     * to the decorated connection.
     */
    public synchronized void setSync(boolean sync)
        throws CommException
    {
        // Buffered bytes must be sent before writes bypass the buffer, or they would be overtaken.
        // If they cannot all be sent, WriteTimeoutException is thrown and sync_ keeps its old
        // value.
        if (sync)
            pedanticFlush();
        sync_ = sync;
    }

    /**
     * if true, read-operations will first flush the write-
     * operations (and transmit them).
     */
    public synchronized void setFlushOnRead(boolean flushOnRead)
    {
        flushOnRead_ = flushOnRead;
    }

    /**
     * if true, after the requested data was read, further data is
     * read into the buffer using the extra read timeouts.
     */
    public synchronized void setFastRead(boolean fastRead)
    {
        fastRead_ = fastRead;
    }

    /**
     * Size of the temporary buffer used for reading.
     *
     * @param bufferSize to use for reading.
     */
    public synchronized void setBufferSize(int bufferSize)
    {
        bufferSize_ = bufferSize;
    }

    public synchronized void setExtraReadTimeouts(
            long extraTotalReadTimeout, long extraByteReadTimeout)
    {
        extraTotalReadTimeout_ = extraTotalReadTimeout;
        extraByteReadTimeout_  = extraByteReadTimeout;
    }

    public synchronized void setExtraWriteTimeouts(
            long extraTotalWriteTimeout, long extraByteWriteTimeout)
    {
        extraTotalWriteTimeout_ = extraTotalWriteTimeout;
        extraByteWriteTimeout_  = extraByteWriteTimeout;
    }


    /**
     * only decide, if buffer is to be sent, or put to wait buffer
     */
    // overriding
    protected synchronized int doWrite(byte[] block)
        throws CommException
    {
        // In sync mode older buffered bytes go out first, keeping the order, then the block is
        // written directly.
        if (sync_)
        {
            pedanticFlush();
            bLogger_.finest("sync'd write, calling doWrite");
            return super.doWrite(block);
        }
        else
        {
            // The block is buffered first and then sent with the extra write timeouts. Bytes not
            // accepted stay for the next flush, yet the full block length is reported as written.
            writeBuffer_.append(block);

            long backupTotalWriteTO = getTotalWriteTimeout();
            long backupByteWriteTO  = getByteWriteTimeout();

            setWriteTimeouts(extraTotalWriteTimeout_, extraByteWriteTimeout_);
            flush();
            setWriteTimeouts(backupTotalWriteTO, backupByteWriteTO);


            if (0 != writeBuffer_.getLength())
            {
                bLogger_.fine("doWrite: still "
                        + writeBuffer_.getLength() + " bytes in buffer");
            }
            return block.length;
        }
    }

    /**
     * deliver data from the read buffer, refilling it if needed.
     *
     *
     * @param length number of bytes of length to return.
     * @param block block of at least length bytes to fill.
     *
     */
    // overriding
    protected synchronized int doRead(byte[] block, int length)
        throws CommException
    {
        // Pending output is sent before reading, with both write timeouts set to 0, and the
        // caller's write timeouts are restored afterwards.
        if (flushOnRead_)
        {
            long backupTotalWriteTO = getTotalWriteTimeout();
            long backupByteWriteTO  = getByteWriteTimeout ();

            setWriteTimeouts(0, 0);
            flush();
            setWriteTimeouts(backupTotalWriteTO, backupByteWriteTO);
        }

        // The buffer alone satisfies the request, so the connection is not touched. The bytes
        // after the delivered ones become the new read buffer.
        if (readBuffer_.getLength() >= length)
        {
            // ok, we can return the data immediately
            bLogger_.finest("returning "
                    + length + " bytes from buffer ("
                    + (readBuffer_.getLength() - length) + " bytes left)");

            System.arraycopy(readBuffer_.getArray(), 0, block, 0, length);
            readBuffer_ =
                new ByteBuffer(readBuffer_.getArray(), length,
                    readBuffer_.getLength() - length);

            return length;
        }

        // more bytes requested than the buffer size: enlarge the buffer

        if (bufferSize_ < length)
        {
            // bufferSize_ grows permanently to the largest request seen.
            bLogger_.finest("more that bufferSize_ bytes requested, "
                    + "enlarging temp buffer from " + bufferSize_
                    + " bytes to " + length + " bytes" + "  (next "
                    + "operations cannot be" + "  performant)");

            bufferSize_ = length;
        }

        bLogger_.finest("trying to fill buffer");

        byte tempBuffer[] = new byte[bufferSize_];
        int  readByteNumber = 0;

        // only fill buffer to "bufferSize_"!
        if (fastRead_)
        {
            // if length is less, take it.
            int requestSize = tempBuffer.length;

            // After the enlargement above, the buffer is never smaller than length, so requestSize
            // is always length.
            if (tempBuffer.length < length)
            {
                requestSize = tempBuffer.length;
            }
            else
            {
                requestSize = length;
            }

            readByteNumber = doPhysicalRead(
                    tempBuffer, 0, requestSize);

            // Only a fully met request triggers a further read. For example, with length 10 and a
            // 1024-byte buffer, up to 1014 more bytes are read using the extra read timeouts.
            if (readByteNumber == requestSize)
            {
                // read further data with the extra read-timeouts:
                long backupTotalReadTO = getTotalReadTimeout();
                long backupByteReadTO  = getByteReadTimeout();

                setReadTimeouts(extraTotalReadTimeout_, extraByteReadTimeout_);

                readByteNumber +=
                    doPhysicalRead(
                            tempBuffer,
                            readByteNumber,
                            tempBuffer.length - readByteNumber);

                setReadTimeouts(backupTotalReadTO, backupByteReadTO);

                bLogger_.finest("read additionally "
                        + (readByteNumber - requestSize)
                        + " bytes with extra timeout");

                if (readByteNumber == requestSize)
                {
                    bLogger_.finest("no additional data read. The "
                            + "operation reduced performance!");
                }
            }
        }
        else
        {
            // Without fast read, the whole temp buffer is requested at once with the normal
            // timeouts.
            readByteNumber =
                doPhysicalRead(tempBuffer, 0, tempBuffer.length);

            if (readByteNumber == length)
            {
                bLogger_.finest("no additional data read. The "
                        + "operation possibly reduced performance.");

            }
        }

        bLogger_.finest("filling buffer with "
                + readByteNumber + " bytes");


        // All bytes read are buffered, and any excess beyond length waits for later reads.
        readBuffer_.append(tempBuffer, 0, readByteNumber);


        // only deliver max. number of bytes:

        if (readBuffer_.getLength() > length)
            readByteNumber = length;
        else
            readByteNumber = readBuffer_.getLength();

        bLogger_.finest("returning "
                + readByteNumber + " bytes data ("
                + (readBuffer_.getLength() - readByteNumber) + " bytes left in buffer)");

        // At most length bytes are delivered, and fewer (possibly 0) if the buffer holds less.
        System.arraycopy(readBuffer_.getArray(), 0, block, 0, readByteNumber);

        readBuffer_ =
            new ByteBuffer(readBuffer_.getArray(), readByteNumber,
                readBuffer_.getLength() - readByteNumber);


        return readByteNumber;
    }


    /**
     * reads from the decorated connection into block, starting at index.
     */
    protected synchronized int doPhysicalRead(byte[] block, int index, int length)
        throws CommException
    {
        // exception logic:
        //
        // a ConnectionClosedByPeerException is only passed on when the
        // read buffer is empty; otherwise it is delayed until the
        // buffered data has been consumed.

        int returnValue = 0;

        byte tempBuffer[];

        // A close seen earlier while data was still buffered is thrown only once that data is used
        // up.
        if (readClosed_ && 0 == readBuffer_.getLength())
        {
            CommException e =
                new ConnectionClosedByPeerException(readClosedConnName_);

            e.appendInfo("(Exception delayed by BufferedConnection)");

            throw e;
        }


        try
        {
            // super.doRead fills from index 0, so a read at an offset or of a shorter length goes
            // through a temporary array.
            if (index != 0 || length != block.length)
            {
                tempBuffer = new byte[length];
                returnValue = super.doRead(tempBuffer, length);

                System.arraycopy(tempBuffer, 0, block, index, returnValue);
            }
            else
            {
                returnValue = super.doRead(block, length);
            }
        }
        catch(ConnectionClosedByPeerException e)
        {
            // A close is passed on at once only if nothing is buffered. Otherwise it is recorded,
            // and this call returns the count read so far, here 0.
            if (0 == readBuffer_.getLength())
            {
                throw e;
            }
            else
            {
                // remember the close, to throw it once the
                // buffer is empty.

                readClosedConnName_ = e.getConnectionName();

                bLogger_.fine("ConnectionClosedByPeerException but "
                        + "buffered data!"
                        + e);

                readClosed_ = true;
            }
        }

        return returnValue;
    }


    // overriding
    protected synchronized void doClear()
        throws CommException
    {
        // Buffered writes are sent rather than dropped before both buffers are cleared. If they
        // cannot all be sent, this throws and nothing is cleared.
        pedanticFlush();

        readBuffer_.clear();
        writeBuffer_.clear();
    }

    /**
     * flush write-buffer.
     */
    public synchronized void flush()
        throws CommException
    {
        if (0 == writeBuffer_.getLength())
        {
            bLogger_.finest("flush() called, nothing to do");
        }
        else
        {
            bLogger_.finest("flush() called, flushing now "
                    + writeBuffer_.getLength() + " bytes");

            int writtenBytes;

            // Bytes the decorated connection did not accept stay in the buffer for the next flush.
            writtenBytes = super.doWrite(writeBuffer_.getArray());

            writeBuffer_ =
                new ByteBuffer(writeBuffer_.getArray(), writtenBytes,
                    writeBuffer_.getLength() - writtenBytes);

            bLogger_.finest("written "
                    + writtenBytes + " bytes, "
                    + writeBuffer_.getLength() + " bytes in buffer");
        }
    }


    /**
     * flush write-buffer rigid.
     *
     * If buffer is not empty after calling flush(),
     * a WriteTimeoutException is thrown. Used for doWrite if
     * sync_ flag is set.
     */
    public void pedanticFlush()
        throws CommException
    {
        if (0 == writeBuffer_.getLength())
        {
            bLogger_.finest("pedanticFlush() called, nothing to do");
        }
        else
        {
            // usual flush:

            flush();

            // A partial flush counts as a timeout here.
            if (0 != writeBuffer_.getLength())
            {
                bLogger_.warning("pedanticFlush(): buffer still not empty");
                throw new WriteTimeoutException(getName());
            }
        }
    }

    /**
     * no commands are supported by BufferedConnection on target "buffer".
     */
    // overriding
    protected synchronized void doHandleMessage(
            String target,  String command,
            ByteBuffer inBuffer, ByteBuffer outBuffer)
        throws CommException
    {
        // Every command on target "buffer" is rejected. Other targets return without effect.
        if (0 == target.compareToIgnoreCase("buffer"))
        {
            CommException e = new CommException(getName());

            e.appendInfo(
                    new StringBuffer()
                    .append("handleMessage(\"")
                    .append(target)
                    .append("\", \"")
                    .append(command)
                    .append("\", ...)")
                    .append(": command is invalid (not supported)")
                    .toString());

            throw e;
        }
    }

    /**
     * By default writes are buffered, reads flush pending output first, fast read is on, and the
     * temp buffer holds 1024 bytes.
     */
    protected boolean   sync_ = false;
    protected boolean   flushOnRead_ = true;
    protected boolean   fastRead_ = true;
    protected int       bufferSize_ = 1024;

    protected long extraTotalReadTimeout_;
    protected long extraByteReadTimeout_;
    protected long extraTotalWriteTimeout_;
    protected long extraByteWriteTimeout_;

    protected boolean      readClosed_;
    protected String       readClosedConnName_;
    protected ByteBuffer   readBuffer_;
    protected ByteBuffer   writeBuffer_;
}
