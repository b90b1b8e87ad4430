/*
 * Marks a connection that the peer refused; the connection name, with or without a cause, goes
 * from either constructor to CommException.
 */
package com.alnolix.de.jcomm;

/**
 * Thrown when the peer refused the connection.
 */
public class ConnectionRefusedException extends CommException
{
    public ConnectionRefusedException(String connectionName)
    {
        super(connectionName);
    }

    public ConnectionRefusedException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }

    // overriding
    protected String getClassHint()
    {
        return "Connection refused";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        // When getConnectionName gives "tcp1", this yields ": `tcp1' refused by peer".
        return new StringBuffer().append(": `").append(getConnectionName()).append("' refused by peer").toString();
    }
}
