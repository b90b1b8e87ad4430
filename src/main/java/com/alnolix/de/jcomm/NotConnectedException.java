package com.alnolix.de.jcomm;

/**
 * This exception is being thrown to indicate that the CommSession is no connection to any
 * peer system currently (e.g. not via GSM, not via X21/V24, etc.).
 */
public class NotConnectedException extends CommException {


    /**
     * Constructor - creates an exception with explanatory message and timestamp
     *
     * @param connectionname name of the connection on which the error occured
     */
    public NotConnectedException(String connectionname) {
        super (connectionname);
    }


    /**
     * Constructor - creates an exception with explanatory message and timestamp,
     * taking over the error text from another exception.
     *
     * @param ex Exception to get error text from
     * @param connectionname Name of the connection that raised the error
     */
    public NotConnectedException(Throwable ex, String connectionname) {
        super(ex, connectionname);
    }


    /**
     * Get exception category.
     */
    protected String getClassHint() {
        // Category text, fixed for every instance.
        return "Peer is not connected (anymore)";
    }


    /**
     * Append special things to the infoStream. Intended to be overloaded by derived classes
     * to implement specialized explanatory messages.<p>
     *
     * In the NotConnectedException, this call returns ": `&lt;connection name&gt;' not connected (anymore)".
     */
    protected String appendSpecialToInfoStream() {
        // For a connection named "javastream" this returns ": `javastream' not connected
        // (anymore)".
        return ": `" + getConnectionName() + "' not connected (anymore)";
    }


}
