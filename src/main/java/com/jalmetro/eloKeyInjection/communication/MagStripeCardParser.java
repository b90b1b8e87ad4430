package com.jalmetro.eloKeyInjection.communication;

/**
 * Reads the tracks of a card swipe: track 1 "%B&lt;account&gt;^&lt;name&gt;^...?" and track 2
 * ";&lt;account&gt;=...?". The account number is taken from track 1, else from track 2.
 */
public class MagStripeCardParser {

	private String track1;
	private String track2;
	private String accountNumber;

	public MagStripeCardParser(String msrData) {
		if (msrData == null) {
			return;
		}
		int start1 = msrData.indexOf('%');
		if (start1 >= 0) {
			int end1 = msrData.indexOf('?', start1);
			track1 = msrData.substring(start1 + 1, end1 < 0 ? msrData.length() : end1);
		}
		int start2 = msrData.indexOf(';');
		if (start2 >= 0) {
			int end2 = msrData.indexOf('?', start2);
			track2 = msrData.substring(start2 + 1, end2 < 0 ? msrData.length() : end2);
		}
		if (track1 != null && track1.length() > 1 && track1.charAt(0) == 'B' && track1.indexOf('^') > 1) {
			accountNumber = track1.substring(1, track1.indexOf('^'));
		} else if (track2 != null && track2.indexOf('=') > 0) {
			accountNumber = track2.substring(0, track2.indexOf('='));
		}
	}

	/**
	 * True when an account number was found.
	 */
	public boolean isDataParse() {
		return accountNumber != null;
	}

	public boolean hasTrack1() {
		return track1 != null;
	}

	public String getAccountNumber() {
		return accountNumber;
	}
}
