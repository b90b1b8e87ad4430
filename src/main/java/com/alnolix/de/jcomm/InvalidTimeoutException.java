package com.alnolix.de.jcomm;

/**
 * Thrown when a timeout value may not be used for an operation, e.g. the marker of an unset
 * timeout given to a constructor.
 */
public class InvalidTimeoutException extends CommException
{
    private long timeout_;
    private long invalidValue_;

    /**
     * @param operation where the timeout was given, e.g. "Connector(DEFAULT_MILLISECS)"
     * @param timeout the given timeout in ms
     * @param invalidValue the value that is not allowed there
     */
    public InvalidTimeoutException(String operation, long timeout, long invalidValue)
    {
        super(operation);
        timeout_ = timeout;
        invalidValue_ = invalidValue;
    }

    // overriding
    protected String getClassHint()
    {
        return "Invalid timeout";
    }

    // overriding
    protected String appendSpecialToInfoStream()
    {
        return ": timeout " + timeout_ + " ms given to `" + getConnectionName()
               + "' (" + invalidValue_ + " is not allowed)";
    }
}
