package com.jalmetro.eloKeyInjection.dataType;

/**
 * MsrData is a class used to store values which get from the magnetic card
 * reader.
 */
public class MsrData {

	public static String MsrAccountNumber;
	public static int MsrConnectionStatus;

	public static int MSR_CONNECTION_FAILURE = 0;
	public static int MSR_CONNECTION_SUCCESS = 1;

}
