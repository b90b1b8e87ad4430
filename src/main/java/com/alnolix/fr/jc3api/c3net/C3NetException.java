package com.alnolix.fr.jc3api.c3net;

/**
 * A C3NET start or stop that failed.
 */
public class C3NetException extends Exception {

	private static final long serialVersionUID = 1L;

	public C3NetException(String message) {
		super(message);
	}
}
