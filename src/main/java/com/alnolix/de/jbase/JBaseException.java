package com.alnolix.de.jbase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Class from which all JavaBase exceptions are derived.
 * 
 * <p>
 * This extended class provides the following information for each exception:
 * <ul>
 * <li>
 * A class specific hint (see getClassHint()).</li>
 * <li>
 * Additional info set via setInfo() or appendInfo().</li>
 * <li>
 * Potential additional info provided by java.lang.Exception
 * (a <i>message</i>).</li>
 * </ul>
 * </p>
 * 
 */
public abstract class JBaseException extends Exception {
	private String info_ = new String(); // Additional Info
	private String hint_ = new String();
	/**
	 * Field initializers run after the super constructor has filled in the stack trace, so the
	 * frame is available here in every constructor.
	 */
	private MethodInfo methodInfo_ = new MethodInfo(this); // where this exception was created

	/**
	 * Constructs an empty exception.
	 */
	protected JBaseException() {
		super();
	} // hence, info_ and hint_ still empty.

	/**
	 * Constructs a new exception with the specified detail message.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the Throwable.getMessage() method.
	 */
	protected JBaseException(final String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with cause is /not/ automatically
	 * incorporated in this exception's detail message.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            Throwable.getMessage() method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            Throwable.getCause() method). A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.
	 */
	protected JBaseException(final String message, final Throwable cause) {
		super(message, cause);
	} // info_ and hint_ still empty

	/**
	 * Constructs a new exception with the specified cause and a detail message
	 * of (cause==null ? null : cause.toString()) (which typically contains the
	 * class and detail message of cause). This constructor is useful for
	 * exceptions that are little more than wrappers for other throwables (for
	 * example, java.security.PrivilegedActionException).
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            Throwable.getCause() method). A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.
	 */
	protected JBaseException(final Throwable cause) {
		super(cause);
	} // info_ and hint_ still empty.

	/**
	 * Appends without a separator. setInfo replaces the whole text instead.
	 */
	public void appendInfo(final String additionalInfo) {
		info_ = info_ + additionalInfo;
	}

	/**
	 * Gets the detail message string of this Throwable instance.
	 * 
	 * @return the result of getHint()
	 */
	public String getMessage() {
		// Throwable.toString() and getLocalizedMessage() go through this override, so they show
		// the hint rather than the raw message.
		return getHint();
	}

	public String toString() {
		// Example: class hint "Busy", message "x" and info "y" give "pkg.E: Busy (x): y [thrown in
		// `run()' at A.java, line 7]". The message is not added a second time because the prefix
		// already holds it.
		String s = super.toString() // = name + ": " + message
				+ appendSpecialToInfoStream();
		if (info_.length() > 0) {
			s += ": " + info_;
		}
		if (super.getMessage() != null
				&& super.getMessage().length() > 0
				&& super.toString().indexOf(super.getMessage()) == -1) { 
			// if message is substring of super.toString(), skip duplicate output.
			s += "; " + super.getMessage();
		}
		MethodInfo mI = getMethodInfo();
		s += " [thrown in `" + mI.getMethodName() + "()" + "' at " + mI.getFile() + ", line " + mI.getLine() + "]";

		return s;
	}

	/**
	 * Gets the String containing the <b>hint</b> associated with this
	 * JBaseException instance.
	 * <p>
	 * When a hint was set with setHint(), it is used instead of the
	 * class hint from getClassHint().
	 * <p>
	 * A non-empty detail message is appended in parentheses.
	 * 
	 * @return the string (description) containing the hint for the
	 *         JBaseException object.
	 */
	public String getHint() {
		String msg;
		// An empty hint, as after setHint(""), falls back to the class hint. hint_ must not be
		// null, or length() throws.
		if (hint_.length() == 0) {
            msg = getClassHint(); 
        } else {
			msg = hint_;
        }
        if (super.getMessage() != null
                && super.getMessage().length() > 0) {
            // append optional info passed to constructor
            msg += " (" + super.getMessage() + ")";
        }
        return msg;
	}

	/**
	 * Sets the hint used instead of the class hint.
	 * <p>
	 * See also getHint().
	 * 
	 * @param hint
	 *            the hint to use.
	 */
	public void setHint(final String hint) {
		hint_ = hint;
	}

	/**
	 * Gets the default hint used by getHint() when no hint was set.
	 * <p>
	 * This method should be overridden in the subclasses.
	 * 
	 * @return the class hint.
	 */
	protected String getClassHint() {
		return "";
	}

	/**
	 * Is the String appended to the output stream of toString() method.
	 * <p>
	 * This method should be overridden in the subclasses.
	 * 
	 * @return the string to append to the jbase exception messsage.
	 */
	protected String appendSpecialToInfoStream() {
		return "";
	}

	public String getInfo() {
		return info_;
	}

	public MethodInfo getMethodInfo() {
		// Returns a new object holding the same file, line and method on each call.
		return new MethodInfo(methodInfo_.getFile(), methodInfo_.getLine(), methodInfo_.getMethodName());
	}
	
	protected void setInfo(final String additionalInfo) {
		info_ = additionalInfo;
	}

	/**
	 * Gives the stack trace of this exception as string.
	 * @return a stack trace as a string.
	 */
	public String getStackTraceString() {
		StringWriter text = new StringWriter();
		this.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
	

	/**
	 * Replaces the method info and puts the given inner stack in front of
	 * this exception's stack trace.
	 */

	public void overwriteMethodInfo(MethodInfo methodInfo, final StackTraceElement[] innerStack, Logger logger) {
		// A null methodInfo keeps the frame recorded at creation.
		if (methodInfo != null)
			methodInfo_ = methodInfo;
		else {
			if (logger != null)
				logger.finer("methodInfo == null!");
		}
		if (innerStack != null && innerStack.length != 0) {
			// Inner frames go first. When appendStack returns null, the current stack trace is
			// left unchanged.
			final StackTraceElement[] newStack = StackTraceTool.appendStack(innerStack, this.getStackTrace(), logger);
			if (newStack != null)
				this.setStackTrace(newStack);
			else {
				if (logger != null)
					logger.finer("newStack == null!");
			}
		} else {
			if (logger != null)
				logger.finer("innerStack == null!");
		}
	}

}
