package com.alnolix.de.jcomm;

/**
 * Thrown when no connection could be made (or accepted) within the connect timeout.
 */
public class ConnectTimeoutException extends CommException
{
    public ConnectTimeoutException(String connectionName)
    {
        super(connectionName);
    }

    public ConnectTimeoutException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }

    // overriding
    protected String getClassHint()
    {
        return "Connect timeout";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        return new StringBuffer().append(": `").append(getConnectionName()).append("' not connected in time").toString();
    }
}
