package com.alnolix.de.jbase;

/**
 * Thrown when a value (a parameter, an address, a buffer content ...) is not acceptable.
 * Carries the name of what was checked and the value that was refused.
 */
public class InvalidValueException extends JBaseException
{
	private String what_;
	private String value_;

	/**
	 * @param what name of the checked item, e.g. "tcp address identifier"
	 * @param value the refused value, as text
	 */
	public InvalidValueException(String what, String value)
	{
		super();
		what_ = what;
		value_ = value;
	}

	// overriding
	protected String getClassHint()
	{
		return "Invalid value";
	}

	// overriding
	protected String appendSpecialToInfoStream()
	{
		// For what "port" and value "x" this yields ": `port' = `x'".
		return ": `" + what_ + "' = `" + value_ + "'";
	}
}
