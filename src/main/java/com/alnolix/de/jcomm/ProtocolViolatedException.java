package com.alnolix.de.jcomm;

/**
 * This exception is being thrown to indicate that a communication partner does not follow
 * a protocol (and the overall meaning of this is undefined and you may as well kill the operation
 * now).
 */
public class ProtocolViolatedException extends CommException {

    /** ASCII - text of the violated protocol condition found */
    private String violation_;


    /**
     * Constructor - creates a CommException with explanatory message and timestamp
     *
     * @param connectionname name of the connection on which the error occured
     * @param violationCondition String describing the violation condition
     *
     * @see #getViolationText() For more info on violationCondition
     */
    public ProtocolViolatedException(String connectionname, String violationCondition) {
        super (connectionname);
        // Stored as given. A null here is appended as "null" by the string concatenation in
        // appendSpecialToInfoStream.
        violation_ = violationCondition;
    }


    /**
     * Constructor - creates a CommException with explanatory message and timestamp
     *
     * @param connectionname name of the connection on which the error occured
     *
     * @see #getViolationText() For more info on violationCondition
     */
    public ProtocolViolatedException(String connectionname) {
        super (connectionname);
        // An empty text makes the info end right after "violated: ".
        violation_ = "";
    }


    /**
     * Constructor - creates a CommException with explanatory message and timestamp, taking
     * over the error text from another exception.
     *
     * @param ex Exception to get error text from
     * @param connectionname Name of the connection that raised the error
     */
    public ProtocolViolatedException(Throwable ex, String connectionname) {
        // violation_ is not set here, so it stays null. getViolationText then returns null and the
        // info ends in "violated: null".
        super (ex, connectionname);
    }


    /**
     * This Violation text like "devices (In)equal" or something like that which explains
     * what went wrong. The text follows "violated: " on the info stream.
     *
     * @return String description of the violation.
     */
    public String getViolationText() {
        return (violation_);
    }


    /**
     * Get exception category.
     */
    protected String getClassHint() {
        return "The protocol was violated";
    }


    /**
     * Append special things to the infoStream. Intended to be overloaded by derived classes
     * to implement specialized explanatory messages.<p>
     *
     * In the ProtocolViolatedException, this call returns the connection name and details
     * on the protocol violation.
     */
    protected String appendSpecialToInfoStream() {
        // For connection "javastream" and violation "devices unequal" this gives ": Protocol in
        // connection `javastream' violated: devices unequal".
        return (": Protocol in connection `" + getConnectionName() + "' violated: "+ getViolationText());
    }
}
