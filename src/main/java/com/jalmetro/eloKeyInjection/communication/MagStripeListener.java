package com.jalmetro.eloKeyInjection.communication;

/**
 * Interface definition for callback when the MSR is used for communication with
 * device.
 */

public interface MagStripeListener {

	// In these methods, we can handle all the feedbacks that we get from
	// the MSR before, during & after usage.
	public void OnDeviceConnected();

	/**
	 * Receives the swipe as one string; implementers do their own parsing.
	 */
	public void OnDeviceDisconnected();

	public void OnCardSwiped(String msrData);
}
