/*
 * Four statuses, each tied to a label string that fromString matches exactly.
 */
package com.sylavex.mpos.model;

public enum GlobalStatus {

	SUCCESS("Success"),
	REFUSED("Refused"),
	ERROR("Error"),
	INTERMEDIATE("Intermediate");
	
	private String label;
	
	private GlobalStatus(String label) {
		this.label = label;
	}
	
	/**
	 * Case-sensitive: "Success" gives SUCCESS, but "success" or null gives null.
	 */
	public static GlobalStatus fromString(String value) {
		if (value != null) {
			for (GlobalStatus globalStatus: GlobalStatus.values()) {
				if (globalStatus.label.equals(value)) {
					return globalStatus;
				}
			}
		}
		return null;
	}
}
