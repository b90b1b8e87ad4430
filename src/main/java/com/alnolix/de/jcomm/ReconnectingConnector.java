package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

/**
 * Connector whose connections reconnect when the peer closes them ("recon" in
 * {@link ConnectorCreator}). The read or write that met the close still throws
 * {@link ConnectionClosedByPeerException}, but the connection has then been replaced by a new one
 * from the decorated connector, so the caller may simply retry (as
 * {@link TcpMsaProtocolConnection} does for writes).
 */
public class ReconnectingConnector extends ConnectorDecorator {

    public ReconnectingConnector(Connector connector) throws CommException {
        super(connector);
        name_ = "ReconnectingConnector(" + connector.getName() + ")";
    }

    public synchronized void destroy() throws CommException {
        disconnectAll();
        super.destroy();
    }

    protected Connection createDecoratedConnection(Connection connection)
        throws CommException {
        return new ReconnectingConnection(connection);
    }

    /**
     * Replaces its connection by a new one when the peer has closed it.
     */
    class ReconnectingConnection extends ConnectionDecorator {

        ReconnectingConnection(Connection connection) throws CommException {
            super(connection);
            decoratorName_ = "ReconnectingConnection(" + getConnectionName() + ")";
        }

        protected int doRead(byte[] buffer, int length) throws CommException {
            try {
                return super.doRead(buffer, length);
            } catch (ConnectionClosedByPeerException e) {
                reconnect();
                throw e;
            }
        }

        protected int doWrite(byte[] buffer) throws CommException {
            try {
                return super.doWrite(buffer);
            } catch (ConnectionClosedByPeerException e) {
                reconnect();
                throw e;
            }
        }

        protected void doClear() throws CommException {
        }

        protected void doHandleMessage(String group, String command, ByteBuffer data,
                                       ByteBuffer reply) throws CommException {
        }

        /**
         * Disconnects the closed connection and connects a new one with the same timeouts. A
         * failing reconnect is only logged; this connection then stays closed.
         */
        private void reconnect() throws CommException {
            Connection old = connection_;
            try {
                connector_.disconnect(old);
                Connection fresh = connector_.connect(getConnectTimeout());
                fresh.setReadTimeouts(old.getTotalReadTimeout(), old.getByteReadTimeout());
                fresh.setWriteTimeouts(old.getTotalWriteTimeout(), old.getByteWriteTimeout());
                connection_ = fresh;
                if (isEstablished()) {
                    fresh.establish();
                }
                ctrlLogger_.fine(getName() + ": reconnected after close by peer");
            } catch (CommException e) {
                connectorLogger_.warning(getName() + ": reconnect failed: " + e);
            }
        }
    }
}
