package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.JBaseException;
import com.alnolix.de.jlog.LogUtil;

import java.util.logging.Logger;

/**
 * Abstraction of all exceptions from jcomm. Either Java IO Exceptions and / or all
 * exceptions on connection-level (write-timeout, read-timeout).
 */
public class CommException extends JBaseException
{
    public CommException(String connectionName)
    {
        super();
        connectionName_ = connectionName;
        // The stack trace is captured at construction and logged only at FINEST level. Info
        // appended afterwards does not appear in that log.
        String s = LogUtil.getStackTrace(this);

        Logger.getLogger("com.alnolix.de.jcomm").finest(
                 "CommException(" + connectionName + ") constructed:"+ LogUtil.getLineSeparator() +
                "    yet incomplete --> " + s);

    }

    public CommException(Throwable src, String connectionName)
    {
        super(src);
        connectionName_ = connectionName;
        String s = LogUtil.getStackTrace(this);

        Logger.getLogger("com.alnolix.de.jcomm").finest(
                "CommException(" + connectionName + ") chained:"+ LogUtil.getLineSeparator() +
                "    yet incomplete --> " + s);
    }

    /**
     * Returns the name of the connection on which this exception
     * occurred.
     *
     * @return connection name as String
     */
    public String getConnectionName()
    {
        return connectionName_;
    }


    // overriding
    protected String getClassHint()
    {
        return "Communication error";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        // For a connection named X this yields ": on connection `X'".
        return new StringBuffer().append(": on connection `").append(getConnectionName()).append("'").toString();
    }

    private String connectionName_;
}
