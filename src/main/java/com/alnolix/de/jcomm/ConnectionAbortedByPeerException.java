/*
 * Marks a connection that its peer reset; both constructors hand the connection name, and
 * optionally the cause, to CommException.
 */
package com.alnolix.de.jcomm;

/**
 * Thrown when the peer aborted the connection (reset).
 */
public class ConnectionAbortedByPeerException extends CommException
{
    public ConnectionAbortedByPeerException(String connectionName)
    {
        super(connectionName);
    }

    public ConnectionAbortedByPeerException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }

    // overriding
    protected String getClassHint()
    {
        return "Connection aborted by peer";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        // When getConnectionName gives "tcp1", this yields ": `tcp1' aborted (reset) by peer".
        return new StringBuffer().append(": `").append(getConnectionName()).append("' aborted (reset) by peer").toString();
    }
}
