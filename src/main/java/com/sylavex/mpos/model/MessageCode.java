/*
 * Message identifiers for UIRequest prompts, each holding an int code. The private fromCode turns
 * a code back into its constant.
 */
package com.sylavex.mpos.model;

public enum MessageCode {
	
	/********************************************
	 * Login messages, in the range [200 .. 299] 
	 ********************************************/
	POSMATE_CONNECTION(200),
	EMV_SETTINGS_CHECK(201),
	SYLAVEX_SERVER_AUTHENTICATION(202),
	AID_FILE_LOADING(203),
	KEY_FILE_LOADING(204),
	CURRENCY_LOADING(205),
	TERMINAL_UPDATE_QUESTION(206),
	POSMATE_FIRMWARE_UPDATE(207),
	EMV_SETTINGS_PERSISTENCE(208),
	POSMATE_RESTART(209),
	MAC_ERROR(210),
	TERMINAL_UPDATE_REQUIRED(211),
	REPRINT_CALL(212),
	HARDWARE_REPORT_CALL(213),
	LEVEL_2_INITIALIZATION(214),
	
	/************************************************
	 * Payment messages, in the range [0 .. 99]
	 ************************************************/
	CARD_ENTRY_PROMPTED(1),
	PLEASE_WAIT(2),
	PIN_ENTRY_PROMPTED(3),
	AUTOR_IN_PROGRESS(4),
	PAYMENT_ACCEPTED_WITH_SIGNATURE(5),
	PAYMENT_ACCEPTED(6),
	CREDIT_DECLINED(7),
	REVERSAL_DECLINED(8),
	PAYMENT_DECLINED(9),
	REMOVE_CARD_PROMPTED(10),
	CARD_REMOVED(11),
	USER_ABORT(12),
	BLOCKED_CARD(13),
	CARD_NOT_YET_VALID(14),
	AUTOR_ERROR(15),
	AMOUNT_CONFIRMATION_PROMPTED(16),
	ACQUIRER_CUSTOM_MESSAGE(17),

	/**
	 * Payment codes skip from 17 to 50, and this second payment block runs from 50 to 59.
	 */
	INVALID_CARD(50),
	TRANSACTION_TYPE_DECLINED(51),
	CURRENCY_DECLINED(52),
	TEST_CARD(53),
	FORBIDDEN_CARD(54),
	REFUSED_CARD(55),
	EXPIRED_CARD(56),
	SMARTCARD_READER(57),
	DIFERRED_DEBIT(58),
	FORBIDDEN_CARD_WITH_CATCH_CARD(59),
	
	/************************************************
	 * Suggested transactions, in the range [100 .. 199]
	 ************************************************/
	MENU_FORCED_TRANSACTION(100),
	/**
	 * Suggested transactions use 100, then 150 to 153.
	 */
	CREDIT_QUESTION(150),
	REVERSAL_QUESTION(151),
	FORCED_TRANSACTION_QUESTION(152),
	DUPLICATE_TRANSACTION(153),
	
	/************************************************
	 * Confidential messages
	 ************************************************/
	STAN_KEY_ENTRY(200),
	
	/**
	 * UNKNOWN is declared last and carries 0, below the lowest other payment code,
	 * CARD_ENTRY_PROMPTED at 1.
	 */
	UNKNOWN(0);
	
	private int code;
	
	private MessageCode(int code) {
		this.code = code;
	}
	
	/**
	 * Private, so only code inside this enum can call it. It walks values() in declaration order
	 * and returns the first constant whose code matches, so 200 gives POSMATE_CONNECTION, declared
	 * before STAN_KEY_ENTRY which also holds 200. Null or an unmatched code gives null.
	 */
	private static MessageCode fromCode(Integer code) {
		if (code != null) {
			for (MessageCode messageCode: MessageCode.values()) {
				if (messageCode.code == code) {
					return messageCode;
				}
			}
		}
		return null;
	}
}
