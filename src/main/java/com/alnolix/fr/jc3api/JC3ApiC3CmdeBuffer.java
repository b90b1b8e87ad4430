package com.alnolix.fr.jc3api;

/**
 * Class containing the different buffer extracted from a C3 command frame.
 */
public class JC3ApiC3CmdeBuffer {

	/** Buffer containing data associated with the APDU information */
	protected byte[] apdu_;

	/** Buffer containing data associated with the ticket information */
	protected byte[] ticket_;

	/** Byte buffer corresponding to the command information */
	protected byte[] buffer_;

	/**
	 * Default constructor.
	 */
	public JC3ApiC3CmdeBuffer() {
	}

	/**
	 * Constructor that accepts the byte buffer corresponding
	 * to the command information of the C3 command.
	 * @param buffer array of bytes that corresponds to the command information of the C3
	 */
	public JC3ApiC3CmdeBuffer(byte[] buffer) {
		// This is a plain holder: unlike JC3ApiC3Cmde.setBuffer, no length is checked.
		setBuffer(buffer);
	}
	

	/**
	 * Returns the byte buffer corresponding to the command information
	 * of the C3 command.
	 * @return array of bytes that corresponds to the command information of the C3
	 */
	public byte[] getBuffer() {
		// Null until a buffer is set, e.g. after the default constructor.
		return buffer_;
	}

	/**
	 * Sets the byte buffer corresponding to the command information
	 * of the C3 command.
	 * @param buffer array of bytes that corresponds to the command information of the C3
	 */
	public void setBuffer(byte[] buffer) {
		// The array is stored as given, not copied, so later changes by the caller show through.
		buffer_ = buffer;
	}

	/**
	 * Returns the byte buffer corresponding to the APDU information
	 * of the C3 command.
	 * @return array of bytes that corresponds to the APDU information of the C3
	 */
	public byte[] getApdu() {
		// Null until setApdu is called; the array returned is the stored one.
		return apdu_;
	}

	/**
	 * Sets the byte buffer corresponding to the APDU information
	 * of the C3 command.
	 * @param apdu array of bytes that corresponds to the APDU information of the C3
	 */
	public void setApdu(byte[] apdu) {
		apdu_ = apdu;
	}

	/**
	 * Returns the byte buffer corresponding to the ticket information
	 * of the C3 command.
	 * @return array of bytes that corresponds to the ticket information of the C3
	 */
	public byte[] getTicket() {
		// Null until setTicket is called; the array returned is the stored one.
		return ticket_;
	}

	/**
	 * Sets the byte buffer corresponding to the ticket information
	 * of the C3 command.
	 * @param ticket array of bytes that corresponds to the ticket information of the C3
	 */
	public void setTicket(byte[] ticket) {
		ticket_ = ticket;
	}

}
