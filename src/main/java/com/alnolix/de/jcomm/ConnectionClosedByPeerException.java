package com.alnolix.de.jcomm;

/**
 * Thrown when the peer closed the connection (end of input, or a write after its close).
 */
public class ConnectionClosedByPeerException extends CommException
{
    public ConnectionClosedByPeerException(String connectionName)
    {
        super(connectionName);
    }

    public ConnectionClosedByPeerException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }

    // overriding
    protected String getClassHint()
    {
        return "Connection closed by peer";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        return new StringBuffer().append(": `").append(getConnectionName()).append("' closed by peer").toString();
    }
}
