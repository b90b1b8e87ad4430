package com.alnolix.fr.jc3api;

import java.lang.reflect.Method;

public class JC3ApiInterfaceSim extends JC3ApiInterface2 {
	/**
	 * line separator.
	 */
	protected final static String LS = System.getProperty("line.separator");

	/**
	 * Init (obj).
	 */
	protected static ScenarioItem[] SCENARIO_INIT;

	/**
	 * Version string.
	 */
	protected final static String VERSION_C3 = "C3DRIVER 2.5.8.0 11/09/2014";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_000 = "test display : 000";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_001 = "test display : 001";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_002 = "test display : 002";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_003 = "test display : 003";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_004 = "test display : 004";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_005 = "test display : 005";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_006 = "test display : 006";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_007 = "test display : 007";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_008 = "test display : 008";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_DISPLAY_009 = "test display : 009";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_ERR = "ATTENTION ERREUR";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETKEY_1 = "Tapez chiffre 1";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETKEY_2 = "Tapez chiffre 2";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETKEY_3 = "Tapez chiffre 3";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETKEY_ENTER = "Tapez touche    Entree";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETKEY_CANCEL = "Tapez touche    Abandon";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETKEY_CORR = "Tapez touche    Correction";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETKEY_VAL = "Tapez touche    Valider";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETSTRING_123456789 = "Veuillez Saisir:123456789";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_GETSTRING_EMPTY = "Veuillez Valider(Chaine Vide)";

	/**
	 * Autotest ticket.
	 */
	protected final static String AUTOTEST_PRINTTICKET_1 = "PrintTicket : ligne 1"
			+ JC3ApiInterfaceSim.LS + "PrintTicket : ligne 2"
			+ JC3ApiInterfaceSim.LS + "PrintTicket : ligne 3...";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_TEST_READER = "Tester le       lecteur ?";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_TEST_READER_OK = "Test Communicat Lecteur Termine";

	/**
	 * Autotest string.
	 */
	protected final static String AUTOTEST_OK = "C3 Test : OK";

	/**
	 * Autotest (obj).
	 */
	protected static ScenarioItem[] SCENARIO_AUTOTEST;

	/**
	 * ping string.
	 */
	protected final static String PING_OK = "Axis Ping : OK";

	/**
	 * Ping (obj).
	 */
	protected static ScenarioItem[] SCENARIO_PING;

	/**
	 * download string.
	 */
	protected final static String DOWNLOAD_START = "Terminal M40. Collecte des informations";

	/**
	 * download string.
	 */
	protected final static String DOWNLOAD_PROGRESS = "Chargement en cours...";

	/**
	 * download string.
	 */
	protected final static String DOWNLOAD_END = "Fin du chargement";

	/**
	 * download string.
	 */
	protected final static String DOWNLOAD_ACTIVATION = "Activation des modules";

	/**
	 * download string.
	 */
	protected final static String DOWNLOAD_APPLI_ADSAPP = "Module : S8293200224.AGN";

	/**
	 * download string.
	 */
	protected final static String DOWNLOAD_APPLI_ADSDLL = "Module : S8293210224.LGN";

	/**
	 * download string.
	 */
	protected final static String DOWNLOAD_APPLI_MPE = "Module : S8293300530.AGN";

	/**
	 * download string.
	 */
	protected final static String DOWNLOAD_APPLI_ADM = "Module : S8293220518.AGN";

	/**
	 * DownloadLocal (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DOWNLOAD_LOCAL;

	/**
	 * DownloadRemote (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DOWNLOAD_REMOTE;

	/**
	 * Transparent.
	 */
	protected static ScenarioItem[] SCENARIO_TRANSPARENT_OPEN;

	/**
	 * Transparent.
	 */
	protected static ScenarioItem[] SCENARIO_TRANSPARENT_EXEC;

	/**
	 * Transparent.
	 */
	protected static ScenarioItem[] SCENARIO_TRANSPARENT_CLOSE;

	/**
	 * Transparent.
	 */
	protected static ScenarioItem[] SCENARIO_TRANSPARENT_PRINT;

	/**
	 * tnt.
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_X;

	/**
	 * tnt.
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_Y;

	/**
	 * tnt.
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_Y_DOUBLE_AUTHENT;

	/**
	 * tnt.
	 */
	protected static ScenarioItem[] SCENARIO_ABORT_X;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_BANKCALL;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_FORCED;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_REFUSED;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_DOUBLE_AUTHENT;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_VAD;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_ISO2;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_CHEQUE;

	/**
	 * Debit (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DEBIT_CHEQUE_CMC7;

	/**
	 * constant.
	 */
	protected final static int PAY_PP_DEBITFORCED_AMOUNT = 10005;

	/**
	 * constant.
	 */
	protected final static int PAY_PP_DEBITREFUSED_AMOUNT = 10012;

	/**
	 * constant.
	 */
	protected final static int PAY_PP_DEBITBANKCALL_AMOUNT = 10002;

	/**
	 * constant.
	 */
	protected final static int PAY_PP_DEBITDOUBLEAUTHENT_AMOUNT = 80000;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_REFUND;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_REFUND_VAD;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_REFUND_ISO2;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_REFUND_Y;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_VOID;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_VOID_VAD;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_VOID_ISO2;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_VOID_Y;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_VOID_CHEQUE;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_VOID_CHEQUE_CMC7;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_PREAUTH_OPEN;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_PREAUTH_OPEN_VAD;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_PREAUTH_CLOSE;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_PREAUTH_CLOSE_VAD;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_PREAUTH_COMPL_VAD;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_PREAUTH_QUERY_VAD;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DUPLICATA;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_DUPLICATA_BYCARD;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_LISTINGS;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_TOTALS;

	/**
	 * Scenario (obj).
	 */
	protected static ScenarioItem[] SCENARIO_LISTINGS_TOTALS;

	/**
	 * Cancellation text.
	 */
	protected final static String SCENARIO_CANCELLED = "ABANDON";

	/**
	 * Display text.
	 */
	protected final static String SENDOFFLINE_001 = "ENREGIST.    001    EN COURS";

	/**
	 * Display text.
	 */
	protected final static String SENDOFFLINE_002 = "ENREGIST.    002    EN COURS";

	/**
	 * Display text.
	 */
	protected final static String SENDOFFLINE_003 = "ENREGIST.    003    EN COURS";

	/**
	 * Display text.
	 */
	protected final static String SENDOFFLINE_OK = "TRANSFERT REUSSI";

	/**
	 * Display text.
	 */
	protected final static String INIT_CHQ_START = " INITIALISATION      CHEQUE     ";

	/**
	 * Display text.
	 */
	protected final static String INIT_CHQ_END = " INITIALISATION     TERMINEE    ";

	/**
	 * Display text.
	 */
	protected final static String INIT_PLBS_PROGRESS = "  INIT CB PLBS      EN COURS";

	/**
	 * Display text.
	 */
	protected final static String INIT_PLBS_START = "  INIT CB PLBS   DEMANDE D'ETAT";

	/**
	 * Display text.
	 */
	protected final static String INIT_PLBS_END = "  INIT CB PLBS   TELEPAR  TERMINE";

	/**
	 * Display text.
	 */
	protected final static String INIT_EMV_PROGRESS = "  INIT CB EMV       EN COURS";

	/**
	 * Display text.
	 */
	protected final static String INIT_EMV_START = "  INIT CB EMV    DEMANDE D'ETAT";

	/**
	 * Display text.
	 */
	protected final static String INIT_EMV_END = "  INIT CB EMV   TELEPAR  TERMINE";

	/**
	 * Display text.
	 */
	protected final static String INIT_ADM_START = " INITIALISATION       ADM";

	/**
	 * Display text.
	 */
	protected final static String INIT_ADM_END = " INITIALISATION        OK";

	/**
	 * Display text.
	 */
	protected final static String INIT_SSC_PROGRESS = " INIT CB CLESS      EN COURS    ";

	/**
	 * Display text.
	 */
	protected final static String INIT_SSC_START = " INIT CB CLESS   DEMANDE D'ETAT ";

	/**
	 * Display text.
	 */
	protected final static String INIT_SSC_END = " INIT CB CLESS  TELEPAR  TERMINE";

	/**
	 * Display text.
	 */
	protected final static String INIT_VAD_PROGRESS = "  INIT CB VAD       EN COURS";

	/**
	 * Display text.
	 */
	protected final static String INIT_VAD_START = "  INIT CB VAD    DEMANDE D'ETAT";

	/**
	 * Display text.
	 */
	protected final static String INIT_VAD_END = "  INIT CB VAD   TELEPAR  TERMINE";

	/**
	 * Display text.
	 */
	protected final static String TOTALS_CHQ_PROGRESS = "  TOTALISATION      EN COURS    ";

	/**
	 * Display text.
	 */
	protected final static String TOTALS_PLBS_PROGRESS = "  BANCAIRE PLBS TOTAUX EN COURS";

	/**
	 * Display text.
	 */
	protected final static String TOTALS_EMV_PROGRESS = "  BANCAIRE EMV  TOTAUX EN COURS";

	/**
	 * Display text.
	 */
	protected final static String TOTALS_SSC_PROGRESS = "    CB CLESS    TOTAUX EN COURS";

	/**
	 * Display text.
	 */
	protected final static String TOTALS_VAD_PROGRESS = "  BANCAIRE VAD  TOTAUX EN COURS";

	/**
	 * Display text.
	 */
	protected final static String LISTINGS_CHQ_PROGRESS = "    JOURNAL         EN COURS    ";

	/**
	 * Display text.
	 */
	protected final static String LISTINGS_PLBS_PROGRESS = "  BANCAIRE PLBS JOURNAL EN COURS";

	/**
	 * Display text.
	 */
	protected final static String LISTINGS_EMV_PROGRESS = "  BANCAIRE EMV  JOURNAL EN COURS";

	/**
	 * Display text.
	 */
	protected final static String LISTINGS_SSC_PROGRESS = "    CB CLESS    JOURNAL EN COURS";

	/**
	 * Display text.
	 */
	protected final static String LISTINGS_VAD_PROGRESS = "  BANCAIRE VAD  JOURNAL EN COURS";

	/**
	 * Display text.
	 */
	protected final static String LISTINGS_TOTALS_PRINTING = "   IMPRESSION       EN COURS    ";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_ACCEPTED = "PAIEMENT ACCEPTE";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_AUTHORISING = "AUTOR EN COURS";

	/**
	 * Response date format.
	 */
	protected final static String PAYMENT_C3RSPN_DATE = "ddMMyy";

	/**
	 * Response time format.
	 */
	protected final static String PAYMENT_C3RSPN_TIME = "HHmmss";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_ENTER_PIN = " SAISIR CODE";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_FORCE_CONFIRM = "FORCAGE ?";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_FORCE_CONFIRM_AMOUNT = "FORCAGE ?             100,05 EUR";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_GET_FOLDER = "ACQUISIT DOSSIER    EN COURS";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_GET_SECURITY = "VALIDEZ";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_INSERT_CARD = " INSEREZ CARTE";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_INSERT_CHEQUE = " INSEREZ CHEQUE";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_PHONIC_CALL_AUTHNUM = "NUM AUTO ?";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_PHONIC_CALL_CONFIRM = "APPEL PHONIE ?        100,02 EUR";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_PHONIC_CALL_PAN = "4970100202029548           08/14";

	/**
	 * Phonic call ticket.
	 */
	protected final static String PAYMENT_PHONIC_CALL_TICKET = "le 10/10/14 a 12:26:05"
			+ JC3ApiInterfaceSim.LS + "VEUILLER APPELER CENTRE"
			+ JC3ApiInterfaceSim.LS + "ET COMMUNIQUER:"
			+ JC3ApiInterfaceSim.LS + "NUM.COMMERCANT : 1999391"
			+ JC3ApiInterfaceSim.LS + "NUM.PORTEUR: 4970100202029548"
			+ JC3ApiInterfaceSim.LS + "DATE FIN VALIDITE: 08/14"
			+ JC3ApiInterfaceSim.LS + "MONTANT = 100,02 EUR";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_PLEASE_WAIT = "   PATIENTEZ";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_PRINTING = "IMPRESSION";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_REFUSED = "PAIEMENT REFUSE";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_REMOVE_CARD = " RETIREZ CARTE";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_SIGNATURE = " SIGNATURE";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_STORE_TNA = "ENREGIS INCIDENT";

	/**
	 * Payment display text.
	 */
	protected final static String PAYMENT_VOID_CONFIRM = "ANNULATION ?            1,00 EUR";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_TPV = "<TPV>";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_PAN = "<PAN>";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_AUT = "<AUTHNUMBER>";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_EXP = "<EXPIRYDATE>";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_SER = "<SERVICECODE>";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_AMOUNT = "<AMOUNT>";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_AMOUNTEST = "<AMOUNTEST>";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_DATE = "dd/MM/yy";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_TIME = "HH:mm:ss";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_OPERATION = "<OPERATION>";

	/**
	 * Reserved str.
	 */
	protected final static String PAYMENT_TICKET_FOLDER = "<FOLDERNUMBER>";

	/**
	 * Interface.
	 */
	protected static Method CB_GETSTRING;

	/**
	 * Interface.
	 */
	protected static Method CB_GETKEY;

	/**
	 * Interface.
	 */
	protected static Method CB_DISPLAY;

	/**
	 * Interface.
	 */
	protected static Method CB_PRINTTICKET;

	/**
	 * Interface.
	 */
	protected static Method CB_GETSECURITY;

	/**
	 * Interface.
	 */
	protected static Method CB_GETSALESCONFIRMATION;

	/**
	 * line size.
	 */
	protected final static int TICKET_WIDTH = 24;

	/*
	 * Ticket templates, assigned at class initialisation.
	 */
	protected final static String VERSION_TICKET;

	/**
	 * Each of these templates is a blank static final. It must be assigned exactly once during
	 * class initialisation, after LS and the other texts it is built from. A missing or second
	 * assignment does not compile. A template built before LS is set would contain "null" in place
	 * of its line breaks.
	 */
	protected final static String VERSION_TICKET_EXT;

	/**
	 * The customer payment tickets come in one variant per outcome and channel: plain, forced,
	 * TNA, double authentication, VAD, ISO2 with and without signature. A caller picks the variant
	 * that matches the scenario it replays, so a new scenario kind needs its own template here and
	 * its own assignment.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER;

	protected final static String PAYMENT_TICKET_CUSTOMER_FORCED;

	protected final static String PAYMENT_TICKET_CUSTOMER_TNA;

	/**
	 * Double authentication has both a merchant and a customer ticket. This is unlike most other
	 * debit variants here, which declare only a customer ticket.
	 */
	protected final static String PAYMENT_TICKET_MERCHANT_DOUBLE_AUTHENT;

	protected final static String PAYMENT_TICKET_CUSTOMER_DOUBLE_AUTHENT;

	protected final static String PAYMENT_TICKET_CUSTOMER_VAD;

	protected final static String PAYMENT_TICKET_MERCHANT_ISO2;

	protected final static String PAYMENT_TICKET_CUSTOMER_ISO2;

	protected final static String PAYMENT_TICKET_CUSTOMER_ISO2_NOSIG;

	/**
	 * Pre-authorisation tickets are split by step (open, close, completion, query) and by channel.
	 * Close has separate TNA variants, both for the card and the VAD channel.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN;

	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN_VAD;

	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE;

	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_TNA;

	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD;

	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD_TNA;

	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_COMPL_VAD;

	protected final static String PAYMENT_TICKET_MERCHANT_PREAUTH_QUERY_VAD;

	/**
	 * The totals, listings and combined tickets pair with SCENARIO_TOTALS, SCENARIO_LISTINGS and
	 * SCENARIO_LISTINGS_TOTALS, judging by their names. The display texts for these runs are kept
	 * as separate constants, one per application (CHQ, PLBS, EMV, SSC, VAD).
	 */
	protected final static String TOTALS_TICKET;

	protected final static String LISTINGS_TICKET;

	protected final static String LISTINGS_TOTALS_TICKET;

}
