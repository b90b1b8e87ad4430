package com.jalmetro.eloKeyInjection.communication;

import com.jalmetro.eloKeyInjection.dataType.MsrData;

/**
 * Implementation definition for MagStripeListener or used in MSR Usage.
 */

public class MsrListener implements MagStripeListener {

	/**
	 * 
	 * <h1>OnDeviceDisconnected</h1>
	 * <p>
	 * In this function, we handle the MSR unplugged feedback.
	 * </p>
	 */
	@Override
	public void OnDeviceDisconnected() {
		// Writes the shared static status that MsrData keeps.
		MsrData.MsrConnectionStatus = MsrData.MSR_CONNECTION_FAILURE;
	}

	/**
	 * 
	 * <h1>OnDeviceConnected</h1>
	 * <p>
	 * In this function, we handle the MSR plugged feedback.
	 * </p>
	 */
	@Override
	public void OnDeviceConnected() {

		MsrData.MsrConnectionStatus = MsrData.MSR_CONNECTION_SUCCESS;

	}

	/**
	 * 
	 * <h1>OnCardSwiped</h1>
	 * <p>
	 * In this function, we handle the cardSwiped feedback. we parse the card
	 * data. And if the msrData has AccountNumber, mask all but the last four
	 * digits of the account number with X.
	 * </p>
	 * 
	 * @param msrData
	 */
	@Override
	public void OnCardSwiped(String msrData) {
		try {

			MagStripeCardParser magStripeCardParser = new MagStripeCardParser(
					msrData);

			if (magStripeCardParser.isDataParse()
					&& magStripeCardParser.hasTrack1()) {
				// Keeps the last four characters: "1234567812345678" becomes
				// "XXXX-XXXX-XXXX-5678".
				String AccNo = magStripeCardParser.getAccountNumber();
				MsrData.MsrAccountNumber = AccNo.replaceAll(
						AccNo.substring(0, AccNo.length() - 4),
						"XXXX-XXXX-XXXX-");
			}
		} catch (Exception e) {
			// Any exception, including one from a number shorter than four characters, is printed
			// and swallowed. MsrAccountNumber then keeps its previous value.
			e.printStackTrace();
		}

	}
}
