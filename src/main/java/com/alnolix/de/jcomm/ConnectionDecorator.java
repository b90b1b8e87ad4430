package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

/**
 * Base of the connections that add a feature (framing, buffering, statistics ...) to another
 * connection, the connection-side twin of {@link ConnectorDecorator}. Reads and writes go to the
 * decorated connection unless the subclass changes them; timeouts are those of the decorated
 * connection; establish, clear, handleMessage and destroy pass down to it.
 */
public abstract class ConnectionDecorator extends Connection {

    /** the decorated connection */
    Connection connection_;

    /** name of this decorator, set by the subclass; returned by getName */
    protected String decoratorName_;

    public ConnectionDecorator(Connection connection) throws CommException {
        connection_ = connection;
        decoratorName_ = "ConnectionDecorator(" + connection.getName() + ")";
    }

    /**
     * Destroys this decorator and the decorated connection.
     */
    public void destroy() throws CommException {
        super.destroy();
        connection_.destroy();
    }

    public void establish() throws CommException {
        connection_.establish();
        super.establish();
    }

    public String getName() throws CommException {
        return decoratorName_;
    }

    public String getDecoratorName() {
        return decoratorName_;
    }

    protected String getConnectionName() throws CommException {
        return connection_.getName();
    }

    protected Connection getConnection() {
        return connection_;
    }

    public void clear() throws CommException {
        super.clear();
        connection_.clear();
    }

    public void handleMessage(String group, String command, ByteBuffer data, ByteBuffer reply)
        throws CommException {
        doHandleMessage(group, command, data, reply);
        connection_.handleMessage(group, command, data, reply);
    }

    public void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
                               StringBuffer remoteaddr, StringBuffer extrainfo)
                               throws CommException {
        connection_.getNetworkInfo(type, localaddr, remoteaddr, extrainfo);
    }

    public void setReadTimeouts(long totalTimeout, long byteTimeout) throws CommException {
        connection_.setReadTimeouts(totalTimeout, byteTimeout);
    }

    public void setWriteTimeouts(long totalTimeout, long byteTimeout) throws CommException {
        connection_.setWriteTimeouts(totalTimeout, byteTimeout);
    }

    public long getTotalReadTimeout() throws CommException {
        return connection_.getTotalReadTimeout();
    }

    public long getByteReadTimeout() throws CommException {
        return connection_.getByteReadTimeout();
    }

    public long getTotalWriteTimeout() throws CommException {
        return connection_.getTotalWriteTimeout();
    }

    public long getByteWriteTimeout() throws CommException {
        return connection_.getByteWriteTimeout();
    }

    protected int doRead(byte[] buffer, int length) throws CommException {
        return getConnection().read(buffer, length);
    }

    protected int doWrite(byte[] buffer) throws CommException {
        return getConnection().write(buffer);
    }

    /** Drops what this decorator holds; the decorated connection is cleared by clear(). */
    protected abstract void doClear() throws CommException;

    /** Handles the commands of this decorator; handleMessage then passes them down. */
    protected abstract void doHandleMessage(String group, String command, ByteBuffer data,
                                            ByteBuffer reply) throws CommException;
}
