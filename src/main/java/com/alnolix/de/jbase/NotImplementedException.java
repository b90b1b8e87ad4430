package com.alnolix.de.jbase;

/**
 * Thrown when a requested feature or combination is not implemented.
 */
public class NotImplementedException extends JBaseException
{
	public NotImplementedException()
	{
		super();
	}

	// overriding
	protected String getClassHint()
	{
		return "Not implemented";
	}
}
