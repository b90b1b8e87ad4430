package com.alnolix.de.jcomm;

/**
 * Thrown when not all data could be written within the write timeouts.
 */
public class WriteTimeoutException extends CommException
{
    public WriteTimeoutException(String connectionName)
    {
        super(connectionName);
    }

    // overriding
    protected String getClassHint()
    {
        return "Write timeout";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        return new StringBuffer().append(": `").append(getConnectionName()).append("' did not take all data in time").toString();
    }
}
