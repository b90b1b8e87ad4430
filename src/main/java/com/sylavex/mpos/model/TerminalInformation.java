/*
 * Plain holder for a terminal's serial number and version strings, the type
 * UICallback.getTerminalInformationEnded receives.
 */
package com.sylavex.mpos.model;

public class TerminalInformation {

	private String serialNumber;

	private String version;

	public TerminalInformation(String serialNumber, String version) {
		super();
		this.serialNumber = serialNumber;
		this.version = version;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getVersion() {
		return version;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
