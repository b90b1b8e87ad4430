package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the connections that talk to a physical channel (socket, serial port, stream). The
 * subclass does the transfer in doConcreteRead and doConcreteWrite; this class hands it the
 * timeouts of the operation through getReadTimeouts and getWriteTimeouts.
 */
public abstract class ConcreteConnectionBase extends Connection {

    private ConnectionTimeouts readTimeouts_;
    private ConnectionTimeouts writeTimeouts_;

    /** logs the data read and written, named by the subclass */
    protected Logger ioLogger_;

    /**
     * @param totalReadTimeout initial total read timeout in ms
     * @param byteReadTimeout initial intercharacter read timeout in ms
     * @param totalWriteTimeout initial total write timeout in ms
     * @param byteWriteTimeout initial intercharacter write timeout in ms
     * @param loggerName name of the I/O logger, null for "com.alnolix.de.jcomm.io"
     */
    protected ConcreteConnectionBase(long totalReadTimeout, long byteReadTimeout,
                                     long totalWriteTimeout, long byteWriteTimeout,
                                     String loggerName) throws CommException {
        setReadTimeouts(totalReadTimeout, byteReadTimeout);
        setWriteTimeouts(totalWriteTimeout, byteWriteTimeout);
        ioLogger_ = Logger.getLogger(loggerName != null ? loggerName : "com.alnolix.de.jcomm.io");
        readTimeouts_ = new ConnectionTimeouts(totalReadTimeout, byteReadTimeout);
        writeTimeouts_ = new ConnectionTimeouts(totalWriteTimeout, byteWriteTimeout);
    }

    /** The timeouts of the read in progress. */
    protected ConnectionTimeouts getReadTimeouts() {
        return readTimeouts_;
    }

    /** The timeouts of the write in progress. */
    protected ConnectionTimeouts getWriteTimeouts() {
        return writeTimeouts_;
    }

    protected int doRead(byte[] buffer, int length) throws CommException {
        readTimeouts_ = new ConnectionTimeouts(getTotalReadTimeout(), getByteReadTimeout());
        int count = doConcreteRead(buffer, length);
        if (ioLogger_.isLoggable(Level.FINER)) {
            ioLogger_.finer(getName() + ": read " + count + "/" + length + " bytes "
                            + LogUtil.getBinaryToHexStr(buffer, 0, count));
        }
        return count;
    }

    protected int doWrite(byte[] buffer) throws CommException {
        writeTimeouts_ = new ConnectionTimeouts(getTotalWriteTimeout(), getByteWriteTimeout());
        int count = doConcreteWrite(buffer);
        if (ioLogger_.isLoggable(Level.FINER)) {
            ioLogger_.finer(getName() + ": wrote " + count + "/" + buffer.length + " bytes "
                            + LogUtil.getBinaryToHexStr(buffer, 0, count));
        }
        return count;
    }

    /**
     * Reads and drops what is already waiting, with zero read timeouts.
     */
    protected void doClear() throws CommException {
        TimeoutRestorer restorer = new TimeoutRestorer(this);
        try {
            setReadTimeouts(0, 0);
            byte[] junk = new byte[256];
            int count;
            while ((count = doRead(junk, junk.length)) > 0) {
                ioLogger_.finest(getName() + ": cleared " + count + " bytes");
            }
        } finally {
            restorer.restore();
        }
    }

    protected abstract int doConcreteRead(byte[] buffer, int length) throws CommException;

    protected abstract int doConcreteWrite(byte[] buffer) throws CommException;
}
