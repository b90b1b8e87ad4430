package com.alnolix.de.jcomm;

/**
 * Remembers the read and write timeouts of a connection, so that they can be put back after
 * they were changed for one operation (in a finally block).
 */
public class TimeoutRestorer {

    private Connection connection_;
    private long totalReadTimeout_;
    private long byteReadTimeout_;
    private long totalWriteTimeout_;
    private long byteWriteTimeout_;

    public TimeoutRestorer(Connection connection) throws CommException {
        connection_ = connection;
        totalReadTimeout_ = connection.getTotalReadTimeout();
        byteReadTimeout_ = connection.getByteReadTimeout();
        totalWriteTimeout_ = connection.getTotalWriteTimeout();
        byteWriteTimeout_ = connection.getByteWriteTimeout();
    }

    public void restore() throws CommException {
        connection_.setReadTimeouts(totalReadTimeout_, byteReadTimeout_);
        connection_.setWriteTimeouts(totalWriteTimeout_, byteWriteTimeout_);
    }
}
