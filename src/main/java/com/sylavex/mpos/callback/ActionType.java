package com.sylavex.mpos.callback;

/**
 * Kind of interaction a UIRequest asks the host UI to perform.
 */
public enum ActionType {

	/**
	 * POSMate showing the message on the screen
	 */
	MESSAGE(0),
	
	/**
	 * POSMate asking the user to enter keys
	 */
	KEYS_ENTRY(1),
	
	/**
	 * POSMate showing a menu
	 */
	MENU(2),
	
	/**
	 * POSMate asking the user a question
	 */
	QUESTION(3);
	
	private int code;
	
	private ActionType(int code) {
	}
}
