package com.alnolix.de.jbase;

/**
 * Thrown when an operation is not allowed in the current state or configuration.
 */
public class InvalidOperationException extends JBaseException
{
	public InvalidOperationException()
	{
		super();
	}

	// overriding
	protected String getClassHint()
	{
		return "Invalid operation";
	}
}
