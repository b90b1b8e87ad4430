package com.alnolix.de.jcomm;

/**
 * If a third party tries to connect to an server that already accepted a connection
 * without being disconnected, this Exception is thrown.
 *
 */
public class AlreadyConnectedException extends CommException
{
    /**
     * Thrown when a connection attempt reaches a server that still holds an earlier connection
     * which was never disconnected.
     */
    public AlreadyConnectedException(String connectionName)
    {
        super(connectionName);
    }

    public AlreadyConnectedException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }


    // overriding
    protected String getClassHint()
    {
        return "Peer is already connected.";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        // For a connection named X this yields ": `X' already connected".
        return new StringBuffer().append(": `").append(getConnectionName()).append("' already connected").toString();
    }
}
