/*
 * Reads and triggers the cash drawer through two native calls.
 */
package com.jalmetro.paypoint.register.cd;

public class CashDrawer {
	private final int MAX_DI = 1;
	private final int DO_CASHDRAWER = 0;
	private int m_count = 0;

	public native void setJNICashDrawerOpen();
	public native String getJNIDi();

	public CashDrawer() {

	}

	public boolean isDrawerOpen() {
		boolean isOpen = false;
		String diStr = getJNIDi();
		// Only the first character of the digital-input string is read; any nonzero digit, e.g.
		// "1", means open.
		int diValue = Integer.valueOf(diStr.substring(m_count, MAX_DI));

		if (diValue != 0)
			isOpen = true;

		return isOpen;
	}

	public void openCashDrawer() {
		setJNICashDrawerOpen();
	}

}
