/*
 * Signals that a connection was used before being established. Its info text names the connection
 * and advises calling establish() first, and its class hint notes that this is often a program
 * bug.
 */
package com.alnolix.de.jcomm;

/**
 * CommNotEstablishedException will be thrown if a connection
 * is used before it was established.
 *
 */
public class CommNotEstablishedException extends CommException
{
    public CommNotEstablishedException(String connectionName)
    {
        super(connectionName);
    }

    public CommNotEstablishedException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }


    // overriding
    protected String getClassHint()
    {
        return "Communication was not established (often a program bug)";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        return new StringBuffer().append(": on connection `").append(getConnectionName()).append("': Connection not established").append(" (call connection.establish() first)").toString();
    }
}
