package com.alnolix.de.jcomm;

/**
 * Base of the connectors that add a feature to the connections of another connector, the
 * connector-side twin of {@link ConnectionDecorator}: connect gets a connection from the
 * decorated connector and hands it to createDecoratedConnection.
 */
public abstract class ConnectorDecorator extends Connector {

    /** the decorated connector */
    protected Connector connector_;

    /** name of this connector, set by the subclass */
    protected String name_;

    public ConnectorDecorator(Connector connector) throws CommException {
        super(connector.getConnectTimeout());
        connector_ = connector;
        name_ = "ConnectorDecorator(" + connector.getName() + ")";
    }

    public String getName() throws CommException {
        return name_;
    }

    /**
     * Wraps a new connection of the decorated connector.
     */
    protected abstract Connection createDecoratedConnection(Connection connection)
        throws CommException;

    protected Connection doConnect() throws CommException {
        Connection connection = connector_.connect(getConnectTimeout());
        try {
            return createDecoratedConnection(connection);
        } catch (CommException e) {
            connector_.disconnect(connection);
            throw e;
        }
    }

    /**
     * The decorated connection destroys the one below it, so here the decorated connector only
     * lets go of that one.
     */
    protected void doDisconnect(Connection connection) throws CommException {
        if (connection instanceof ConnectionDecorator) {
            Connection inner = ((ConnectionDecorator) connection).connection_;
            connector_.doDisconnect(inner);
            synchronized (connector_) {
                connector_.connections_.remove(inner);
            }
        }
    }

    public void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
                               StringBuffer remoteaddr, StringBuffer extrainfo)
                               throws CommException {
        connector_.getNetworkInfo(type, localaddr, remoteaddr, extrainfo);
    }

    /**
     * Destroys the decorated connector too. The subclass calls disconnectAll first.
     */
    public void destroy() throws CommException {
        try {
            connector_.destroy();
        } finally {
            super.destroy();
        }
    }
}
