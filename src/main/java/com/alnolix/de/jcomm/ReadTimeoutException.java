package com.alnolix.de.jcomm;

/**
 * Thrown when the expected data did not arrive within the read timeouts.
 */
public class ReadTimeoutException extends CommException
{
    public ReadTimeoutException(String connectionName)
    {
        super(connectionName);
    }

    // overriding
    protected String getClassHint()
    {
        return "Read timeout";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        return new StringBuffer().append(": `").append(getConnectionName()).append("' did not deliver the expected data in time").toString();
    }
}
