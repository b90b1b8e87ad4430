package com.alnolix.fr.jc3api.pclapi;

/**
 * A PCL start, connection or stop that failed.
 */
public class PclApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public PclApiException(String message) {
		super(message);
	}
}
