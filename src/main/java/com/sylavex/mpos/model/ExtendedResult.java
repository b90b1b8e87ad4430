/*
 * Result codes, each paired with an int that fromCode maps back to its constant.
 */
package com.sylavex.mpos.model;

public enum ExtendedResult {
	
	SYS_UNKNOWN(0),
	SYS_NOTHING(1),
	SYS_ACCEPTED(2),
	SYS_REFUSED(3),
	SYS_ERROR(4),
	SYS_FATAL(5),
	SYS_MANDATORY_PARAMETER_MISSING(6),
	SYS_BAD_REQUEST(7),
	SYS_CHANGES_DONE(8),
	SYS_UPDATE_NEEDED(9),
	AcceptedOffline(10),
	AcceptedOnline(11),
	CurrencyNotManaged(12),
	ContextError(13),
	TransactionNotAllowed(14),
	PanLengthIncorrect(15),
	LuhnKeyIncorrect(16),
	EndOfValidityError(17),
	BinForbidden(18),
	BinRefused(19),
	CardForbidden(20),
	CardRefused(21),
	AuthorizationIncident(22),
	AuthorizationRefused(23),
	AuthorizationForbidden(24),
	AMOUNT_TOO_HIGH(25),
	AMOUNT_TOO_LOW(26),
	TrsToReverseNotFound(27),
	TrsAlreadyVoided(28),
	EffectiveDateNotReached(29),
	UserAbort(30),
    
	THREE_D_AUTHENTICATION_NEEDED(40),

	INCORRECT_PASSWORD(60),
	LOCKED_ACCOUNT(61),
	SESSION_TIMEOUT(62),
	AUTHENTICATION_ERROR(63),
	UNKNOWN_ACCOUNT(64),
	NO_ACCESS(65),
	UNKNOWN_TERMINAL(70),
	UNKNOWN_TERMINAL_MODEL(71),

	STORE_UNKNOWN(80),
	STORE_EMPTY(81),
	MAC_ERROR(91),
	
	/**
	 * POSMate is disconnected or out of reach
	 */
	POSMATE_CONNECTION_ERROR(1000),
	
	/**
	 * Sylavex server is unreachable 
	 * 
	 */
	NEPSA_CONNECTION_ERROR(1001),
	
	/**
	 * The processing didn't end before sylavex server timeout. 
	 */
	NEPSA_TIMEOUT_ON_COMPLETION(1002);
	
	/**
	 * Codes are not contiguous: they run from 0 to 30, then jump to 40, 60 to 65, 70, 71, 80, 81,
	 * 91 and 1000 to 1002.
	 */
	private int code;
	
	private ExtendedResult(int code) {
		this.code = code;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose code equals the
	 * unboxed argument. For example, 40 gives THREE_D_AUTHENTICATION_NEEDED, while null or an
	 * unused code such as 35 gives null.
	 */
	public static ExtendedResult fromCode(Integer code) {
		if (code != null) {
			for (ExtendedResult result : values()) {
				if (result.code == code) {
					return result;
				}
			}
		}
		return null;
	}
}
