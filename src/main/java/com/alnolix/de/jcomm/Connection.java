package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

/**
 * Generic connection interface, the counterpart of {@link Connector}: a connector creates
 * connections with connect() and destroys them with disconnect(). A connection must be
 * established before data can be read or written.
 *
 * <p>Reads wait at most the total read timeout for the first byte and then at most the byte
 * (intercharacter) read timeout between two bytes; they return the bytes read so far, 0 when
 * nothing came. The pedantic variants throw {@link ReadTimeoutException} or
 * {@link WriteTimeoutException} instead of returning less than asked.</p>
 *
 * <p>Concrete connections derive from {@link ConcreteConnectionBase}, decorators (framing,
 * buffering, statistics ...) from {@link ConnectionDecorator}.</p>
 */
public abstract class Connection {

    private long totalReadTimeout_;
    private long byteReadTimeout_;
    private long totalWriteTimeout_;
    private long byteWriteTimeout_;
    private boolean established_;

    protected Connection() {
        established_ = false;
    }

    /**
     * Makes the connection usable; decorators run their protocol start here.
     */
    public void establish() throws CommException {
        established_ = true;
    }

    public boolean isEstablished() {
        return established_;
    }

    /**
     * Releases the resources of the connection. Called by the connector's disconnect.
     */
    public void destroy() throws CommException {
        established_ = false;
    }

    public abstract String getName() throws CommException;

    public abstract void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
                                        StringBuffer remoteaddr, StringBuffer extrainfo)
                                        throws CommException;

    /**
     * Reads up to length bytes into buffer, starting at index 0.
     *
     * @return the number of bytes read, 0 if nothing arrived in time
     */
    public int read(byte[] buffer, int length) throws CommException {
        checkEstablished();
        return doRead(buffer, length);
    }

    /**
     * Reads up to length bytes and appends them to buffer.
     */
    public int read(ByteBuffer buffer, int length) throws CommException {
        byte[] block = new byte[length];
        int count = read(block, length);
        buffer.append(block, 0, count);
        return count;
    }

    /**
     * Same as read(ByteBuffer, int), with totalTimeout as total read timeout for this call only.
     */
    public int read(ByteBuffer buffer, int length, long totalTimeout) throws CommException {
        TimeoutRestorer restorer = new TimeoutRestorer(this);
        try {
            setReadTimeouts(totalTimeout, getByteReadTimeout());
            return read(buffer, length);
        } finally {
            restorer.restore();
        }
    }

    /**
     * Reads exactly length bytes and appends them to buffer.
     *
     * @throws ReadTimeoutException if a read delivers nothing before length bytes are there (the
     *         bytes read so far stay appended)
     */
    public void pedanticRead(ByteBuffer buffer, int length) throws CommException {
        byte[] block = new byte[length];
        int got = 0;
        while (got < length) {
            int count = read(block, length - got);
            if (count == 0) {
                CommException e = new ReadTimeoutException(getName());
                e.appendInfo("got " + got + " of " + length + " bytes");
                throw e;
            }
            buffer.append(block, 0, count);
            got += count;
        }
    }

    /**
     * Writes the buffer.
     *
     * @return the number of bytes written
     */
    public int write(byte[] buffer) throws CommException {
        checkEstablished();
        return doWrite(buffer);
    }

    /**
     * Writes the whole buffer or throws a {@link WriteTimeoutException}.
     */
    public void pedanticWrite(byte[] buffer) throws CommException {
        int count = write(buffer);
        if (count != buffer.length) {
            CommException e = new WriteTimeoutException(getName());
            e.appendInfo("wrote " + count + " of " + buffer.length + " bytes");
            throw e;
        }
    }

    public void pedanticWrite(ByteBuffer buffer) throws CommException {
        pedanticWrite(buffer.toArray());
    }

    /**
     * Discards the data waiting to be read.
     */
    public void clear() throws CommException {
        checkEstablished();
        doClear();
    }

    /**
     * Passes a command to the connection (and, for a decorator, to the connections below it).
     * Every layer ignores the groups it does not know; here nothing is known.
     */
    public void handleMessage(String group, String command, ByteBuffer data, ByteBuffer reply)
        throws CommException {
    }

    public void setReadTimeouts(long totalTimeout, long byteTimeout) throws CommException {
        totalReadTimeout_ = totalTimeout;
        byteReadTimeout_ = byteTimeout;
    }

    public void setWriteTimeouts(long totalTimeout, long byteTimeout) throws CommException {
        totalWriteTimeout_ = totalTimeout;
        byteWriteTimeout_ = byteTimeout;
    }

    public long getTotalReadTimeout() throws CommException {
        return totalReadTimeout_;
    }

    public long getByteReadTimeout() throws CommException {
        return byteReadTimeout_;
    }

    public long getTotalWriteTimeout() throws CommException {
        return totalWriteTimeout_;
    }

    public long getByteWriteTimeout() throws CommException {
        return byteWriteTimeout_;
    }

    protected void checkEstablished() throws CommException {
        if (!established_) {
            throw new CommNotEstablishedException(getName());
        }
    }

    protected abstract int doRead(byte[] buffer, int length) throws CommException;

    protected abstract int doWrite(byte[] buffer) throws CommException;

    protected abstract void doClear() throws CommException;
}
