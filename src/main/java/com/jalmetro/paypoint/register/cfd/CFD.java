package com.jalmetro.paypoint.register.cfd;

/**
 * The customer display: two lines of text. Its methods are native, from the cfdjni library,
 * which the caller loads.
 */
public class CFD {

	public CFD() {

	}

	public native void setBacklight(boolean isOn);

	public native void clearDisplay();

	public native void setLine1(String line);

	public native void setLine2(String line);

	/**
	 * Shifts the whole display one column: -1 to the left, 1 to the right; 0 brings it home.
	 */
	public native void shiftDisplay(int step);
}
