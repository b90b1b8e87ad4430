/*
 * Holds constants for parameter table names, reader name prefixes, XML request names, message type
 * names and short French display prompts, plus a retry count and a timeout. Only the six public
 * fields at the end are visible to other classes.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageTypeEnumeration;

/**
 * Protocol, table and display message constants.
 *
 */

public final class SylavexConstants
{
	/**
	 * These are the same text as the literals that SylavexTransactionContext.applyResponse
	 * compares table names against, and it does not read these fields, so renaming a table means
	 * changing both places.
	 */
	private static String EMV_ICC_AID_TABLE = "EMV_ICC_AID_PosMate";
	private static String EMV_ICC_KEY_TABLE = "EMV_ICC_Key_PosMate";
	private static String CURRENCY_TABLE = "Currency";
	private static String CARD = "Card";
	
	/**
	 * Each single-line prompt here and below fits within 16 characters, as TYPE TRANS REFUS does
	 * at exactly 16.
	 */
	private static String TRANSACTION_TYPE_REFUSED_MSG = "TYPE TRANS REFUS";
	private static String CURRENCY_REFUSED_MSG = "MONNAIE REFUSEE";
	private static String TEST_CARD_MSG = "CARTE DE TEST";
	private static String FORBIDDEN_CARD_MSG = "CARTE INTERDITE";
	private static String INVALID_CARD_MSG = "CARTE INVALIDE";
	
	private static String CAPTURE_CARD_MSG = "CAPTURER CARTE";
	private static String DEFERRED_DEBIT_MSG = "DEBIT DIFFERE ?";
	
	
	private static String CARD_REFUSED_MSG = "CARTE REFUSEE";
	private static String CARD_EXPIRED_MSG = "CARTE PERIMEE";
	private static String START_DATE_INVALID_MSG = "DATE DEBUT INVAL";
	/**
	 * Same text as CARD_REFUSED_MSG, and the next field repeats CARD_EXPIRED_MSG, so editing one
	 * does not change its twin.
	 */
	private static String CARD_REFUSED_ALT_MSG = "CARTE REFUSEE";
	private static String CARD_EXPIRED_ALT_MSG = "CARTE PERIMEE";
	private static String CHIP_READ_MSG = "LECTURE PUCE";
	private static String AUTH_FAILED_MSG = "ECHEC AUTOR";
	private static String SIGNATURE_MSG = "SIGNATURE";
	private static String CARD_BLOCKED_MSG = "CARTE BLOQUEE";
	private static String AUTO_CALL_MSG = "APPEL AUTO ?";
	private static String FORCE_MSG = "FORCAGE ?";
	private static String PHONE_CALL_MSG = "APPEL PHONIE ?";
	private static String AUTO_NUMBER_MSG = "NUM AUTO ?";
	/**
	 * The newline splits this prompt over two lines, the second of which is 16 characters long.
	 */
	private static String PHONE_AUTH_MSG = "Phonie\n(autorisation) ?";
	
	private static String MESSAGE_AUTH_FAILED_MSG = "L'authentification d'un message entre le serveur et le lecteur de carte a échoué.";
	private static String DUPLICATE_TRANSACTION_MSG = "Transaction en double, voulez vous continuez ?";
	
	private static String SCHEMA_NAMESPACE = "http://www.vendor.example/web/schemas";
	/**
	 * Unlike XML_REQUEST_ROOT, this value carries its own double quotes inside the string.
	 */
	private static String XML_REQUEST_QUOTED = "\"xmlRequest\"";
	private static String XML_REQUEST_ROOT = "XmlRequest";

	private static String POSMATE_NAME = "PosMate";
	private static String SPM20_PREFIX = "SPm20";
	/**
	 * SPm2 is a prefix of SPm20, so a startsWith test on this value would also match SPm20 names;
	 * findPosMateDevice tests hyphenated literals instead.
	 */
	private static String SPM2_PREFIX = "SPm2";
	
	private static String SCHEMA_VERSION = "1.1";
	private static String LOGIN_TYPE = "Login";
	private static String REPRINT_LAST_TYPE = "ReprintLastTrs";
	private static String REPORT_TYPE = "Report";
	private static String OPEN_TRANSACTION_TYPE = "OpenTransaction";
	private static String TERMINAL_RISK_TYPE = "TerminalRiskManagement";
	private static String AUTHORIZATION_TYPE = "Authorization";
	private static String COMPLETION_TYPE = "Completion";
	

	private static String HARDWARE_REPORT_TYPE = "HardwareReport";
	private static String OPEN_TRANSACTION_TRM_TYPE = "OpenTransactionAndTRM";
	private static String VALUE_ONE = "1";
	private static String PRODUCTION_ENV = "Production";
	private static String KERNEL_NAME = "KERNEL";
	
 	/**
 	 * Public and not final, so any class can change it at run time, and readers see the current
 	 * value.
 	 */
 	public static int RETRY_COUNT = 1;
 	/**
 	 * 3 × 60 × 1000 = 180000 milliseconds, three minutes; it is also public and writable.
 	 */
 	public static int TIMEOUT_MILLIS = 3 * 60 * 1000;
	/**
	 * Computed once at class initialization from the enum constants' toString results.
	 */
	public static final String DEBIT_TYPE = MessageTypeEnumeration.DEBIT.toString();
	public static final String DEBIT_DIFFERED_TYPE = MessageTypeEnumeration.DEBIT_DIFFERED.toString();
	public static final String REFUND_TYPE = MessageTypeEnumeration.REFUND.toString();
	public static final String REVERSAL_TYPE = MessageTypeEnumeration.REVERSAL.toString();
}
