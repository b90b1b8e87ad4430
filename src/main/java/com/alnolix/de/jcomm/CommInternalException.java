/*
 * Signals an internal error of the communication subsystem on a named connection, supplying its
 * own class hint and info text, while both constructors pass straight to CommException.
 */
package com.alnolix.de.jcomm;

/**
 * Exception that is thrown if some connection-internal error occurred.
 *
 */
public class CommInternalException extends CommException
{
    public CommInternalException(String connectionName)
    {
        super(connectionName);
    }

    public CommInternalException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }


    // overriding
    protected String getClassHint()
    {
        return "Internal error in the communication subsystem";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        return new StringBuffer().append(": internal error in connection `").append(getConnectionName()).append("'").toString();
    }
}
