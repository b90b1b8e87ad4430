/*
 * Simulates a C3 payment terminal in software. doProcessC3Cmde reads the command's operation,
 * tender type, reader type, invoice type and amount, picks a scripted scenario and fills a
 * response with status codes, card data and tickets. A scenario is an array of ScenarioItem, each
 * holding a reflected JC3ApiCallbacks method, its arguments and the returns it accepts;
 * runScenario invokes the items in order on the application's callbacks and stops at the first
 * rejected return. The first static block looks up the six callback Methods and builds every
 * scenario from them; the second assigns the preauth, totals and listings templates that
 * formatPaymentTicket fills.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/*
 * Simulated JC3 API interface: scripted callback scenarios, callback method handles
 * and the ticket and journal texts printed by the simulation.
 */
/**
 * Software C3 Interface
 */
public class JC3ApiInterfaceSim extends JC3ApiInterface2 {
	/**
	 * line separator.
	 */
	protected final static String LS = System.getProperty("line.separator");

	/**
	 * Init (obj).
	 */
  protected static ScenarioItem[] SCENARIO_INIT = null;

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
  protected static ScenarioItem[] SCENARIO_AUTOTEST = null;                 ///< Scenario containing all callbacks used during autotest

	/**
	 * ping string.
	 */
	protected final static String PING_OK = "Axis Ping : OK";

	/**
	 * Ping (obj).
	 */
  protected static ScenarioItem[] SCENARIO_PING = null;                     ///< Scenario containing all callbacks used during ping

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
  protected static ScenarioItem[] SCENARIO_DOWNLOAD_LOCAL = null;           ///< Scenario containing all callbacks used during downlaod local

	/**
	 * DownloadRemote (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DOWNLOAD_REMOTE = null;          ///< Scenario containing all callbacks used during downlaod remote

	/**
	 * Transparent.
	 */
  protected static ScenarioItem[] SCENARIO_TRANSPARENT_OPEN = null;         ///< Scenario containing all callbacks used during transparent_open

	/**
	 * Transparent.
	 */
  protected static ScenarioItem[] SCENARIO_TRANSPARENT_EXEC = null;         ///< Scenario containing all callbacks used during transparent_exec

	/**
	 * Transparent.
	 */
  protected static ScenarioItem[] SCENARIO_TRANSPARENT_CLOSE = null;        ///< Scenario containing all callbacks used during transparent_close

	/**
	 * Transparent.
	 */
  protected static ScenarioItem[] SCENARIO_TRANSPARENT_PRINT = null;        ///< Scenario containing all callbacks used during transparent_print

	/**
	 * tnt.
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_X = null;                  ///< Scenario containing all callbacks used during debit_card_x_puch

	/**
	 * tnt.
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_Y = null;                  ///< Scenario containing all callbacks used during card_x_to_card_non_x

	/**
	 * tnt.
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_Y_DOUBLE_AUTHENT = null;   ///< Scenario containing all callbacks used during card non x double authentication

	/**
	 * tnt.
	 */
  protected static ScenarioItem[] SCENARIO_ABORT_X = null;   ///< Scenario containing all callbacks used during debit for bank card abort

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT = null;                    ///< Scenario containing all callbacks used during debit

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_BANKCALL = null;           ///< Scenario containing all callbacks used during debit_bankcall

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_FORCED = null;             ///< Scenario containing all callbacks used during debit_forced

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_REFUSED = null;            ///< Scenario containing all callbacks used during debit_refused

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_DOUBLE_AUTHENT = null;     ///< Scenario containing all callbacks used during debt for bank card double authentication

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_VAD = null;                ///< Scenario containing all callbacks used during debit autorisation by VAD

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_ISO2 = null;               ///< Scenario containing all callbacks used during purchase with ISO2 card

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_CHEQUE = null;             ///< Scenario containing all callbacks used during debit_cheque

	/**
	 * Debit (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DEBIT_CHEQUE_CMC7 = null;        ///< Scenario containing all callbacks used during debit_cheque_cmc7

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
  protected static ScenarioItem[] SCENARIO_REFUND = null;                   ///< Scenario containing all callbacks used during credit

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_REFUND_VAD = null;               ///< Scenario containing all callbacks used during credit_auth_vad

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_REFUND_ISO2 = null;              ///< Scenario containing all callbacks used during credit with ISO2 card

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_REFUND_Y = null;                 ///< Scenario containing all callbacks used during credit_y

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_VOID = null;                     ///< Scenario containing all callbacks used during void

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_VOID_VAD = null;                 ///< Scenario containing all callbacks used during void on VAD

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_VOID_ISO2 = null;                ///< Scenario containing all callbacks used during void on iso2

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_VOID_Y = null;                   ///< Scenario containing all callbacks used during void on y

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_VOID_CHEQUE = null;              ///< Scenario containing all callbacks used during void cheque

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_VOID_CHEQUE_CMC7 = null;         ///< Scenario containing all callbacks used during void with CMC7

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_PREAUTH_OPEN = null;              ///< Scenario containing all callbacks used during preauth_open

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_PREAUTH_OPEN_VAD = null;          ///< Scenario containing all callbacks used during preauth_open_vad

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_PREAUTH_CLOSE = null;             ///< Scenario containing all callbacks used during preauth_close

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_PREAUTH_CLOSE_VAD = null;         ///< Scenario containing all callbacks used during preauth_close_vad

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_PREAUTH_COMPL_VAD = null;         ///< Scenario containing all callbacks used during preauth_compl_vad

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_PREAUTH_QUERY_VAD = null;         ///< Scenario containing all callbacks used during preauth_query_vad

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DUPLICATA = null;             ///< Scenario containing all callbacks used during duplicata

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_DUPLICATA_BYCARD = null;      ///< Scenario containing all callbacks used during duplicata_by_card

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_LISTINGS = null;             ///< Scenario containing all callbacks used during listings

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_TOTALS = null;               ///< Scenario containing all callbacks used during totals

	/**
	 * Scenario (obj).
	 */
  protected static ScenarioItem[] SCENARIO_LISTINGS_TOTALS = null;      ///< Scenario containing all callbacks used during listings and totals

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
  protected static Method CB_GETSTRING = null;

	/**
	 * Interface.
	 */
  protected static Method CB_GETKEY = null;

	/**
	 * Interface.
	 */
  protected static Method CB_DISPLAY = null;

	/**
	 * Interface.
	 */
  protected static Method CB_PRINTTICKET = null;

	/**
	 * Interface.
	 */
  protected static Method CB_GETSECURITY = null;

	/**
	 * Interface.
	 */
  protected static Method CB_GETSALESCONFIRMATION = null;

	/**
	 * line size.
	 */
	protected final static int TICKET_WIDTH = 24;

	/*
	 * Ticket templates, assigned at class initialisation.
	 */
  protected static final String VERSION_TICKET = "   VERSIONS APPLIS C3   " + LS +
                                                 "                        " + LS +
                                                 "S/N : 12343CT71995441   " + LS +
                                                 "                        " + LS +
                                                 "MEMOIRE TOTALE          " + LS +
                                                 "FLASH :   131072        " + LS +
                                                 "RAM   :    32768        " + LS +
                                                 "MEMOIRE RESTANTE        " + LS +
                                                 "FLASH :     8754        " + LS +
                                                 "RAM   :    16660        " + LS +
                                                 "                        " + LS +
                                                 "      ADM               " + LS +
                                                 "8208 05.34 11aa         " + LS +
                                                 "  BANCAIRE_EMV          " + LS +
                                                 "0193 06.57 482f         " + LS +
                                                 "   CLESS_EMV            " + LS +
                                                 "0195 01.58 7424         " + LS +
                                                 "      PLBS              " + LS +
                                                 "0148 01.46 5eb8         " + LS +
                                                 "  BANCAIRE_VAD          " + LS +
                                                 "0173 01.36 00cb         " + LS +
                                                 "     CHEQUE             " + LS +
                                                 "0308 03.66 0071         " + LS +
                                                 "APPLIADS    (0)         " + LS +
                                                 "0001 03.14 bba5         " + LS +
                                                 "ADSDLL                  " + LS +
                                                 "9321 03.14 8852         " + LS +
                                                 "C3DRIVER 2.5.3.1        " + LS +
                                                 "9395 01.04 3e3e         " + LS +
                                                 "OS                      " + LS +
                                                 "3777 24.00 0000         " + LS +
                                                 "MANAGER                 " + LS +
                                                 "4778 70.03 0000         ";

  /**
   * Extended version description, returned unchanged as the customer ticket by one of the console
   * sub-commands in doProcessC3Cmde. It contains no markers, so formatPaymentTicket never touches
   * it. Most of its lines are already padded to the 24-character width that toTicketWidth
   * produces, so a caller can print it line by line without reformatting.
   */
  protected static final String VERSION_TICKET_EXT = "  CARACTERISTIQUES      " + LS +
                                                     "   MATERIELLES ET       " + LS +
                                                     "    LOGICIELLES         " + LS +
                                                     "                        " + LS +
                                                     "03/10/14  12:17:00      " + LS +
                                                     "                        " + LS +
                                                     "No Serie :     71995441 " + LS +
                                                     "Code Constructeur : 107 " + LS +
                                                     "Modele Equipement : 100 " + LS +
                                                     "Memoire Flash : 131072Ko" + LS +
                                                     "Flash Libre   : 008754Ko" + LS +
                                                     "Memoire RAM   : 032768Ko" + LS +
                                                     "RAM Libre     : 017048Ko" + LS +
                                                     "Type Syst Accept  : 22  " + LS +
                                                     "Type Architecture : 20  " + LS +
                                                     "                        " + LS +
                                                     "APPLIADS                " + LS +
                                                     "version : 8293200314.AGN" + LS +
                                                     "Crc : bba5              " + LS +
                                                     "version : 8293210314.LGN" + LS +
                                                     "Crc : 8852              " + LS +
                                                     "                        " + LS +
                                                     "OS                      " + LS +
                                                     "version : 37772400      " + LS +
                                                     "Crc : 1EED              " + LS +
                                                     "                        " + LS +
                                                     " MANAGER                " + LS +
                                                     "version : 47787003      " + LS +
                                                     "Crc : 6D03              " + LS +
                                                     "                        " + LS +
                                                     "MODULE EMV              " + LS +
                                                     "version : 30650466.AGN  " + LS +
                                                     "Crc : 0a99              " + LS +
                                                     "                        " + LS +
                                                     "--------------------    " + LS +
                                                     "                        " + LS +
                                                     "      ADM               " + LS +
                                                     "Code Logiciel : 8208.05 " + LS +
                                                     "version : 8293220534.AGN" + LS +
                                                     "Crc : 11aa              " + LS +
                                                     "                        " + LS +
                                                     "--------------------    " + LS +
                                                     "                        " + LS +
                                                     "   BANCAIRE_EMV         " + LS +
                                                     "Code Logiciel : 0193.06 " + LS +
                                                     "version : 8293300657.AGN" + LS +
                                                     "Crc : 482f              " + LS +
                                                     "                        " + LS +
                                                     "No Specification   : 520" + LS +
                                                     "No Log Application : 027" + LS +
                                                     "Code Editeur :       001" + LS +
                                                     "STATUS APPLICATION :   1" + LS +
                                                     "                        " + LS +
                                                     "--------------------    " + LS +
                                                     "                        " + LS +
                                                     "   CLESS_EMV            " + LS +
                                                     "Code Logiciel : 0195.01 " + LS +
                                                     "version : 8293570158.AGN" + LS +
                                                     "Crc : 7424              " + LS +
                                                     "                        " + LS +
                                                     "No Specification   : 527" + LS +
                                                     "No Log Application : 007" + LS +
                                                     "Code Editeur :       001" + LS +
                                                     "STATUS APPLICATION :   1" + LS +
                                                     "                        " + LS +
                                                     "--------------------    " + LS +
                                                     "                        " + LS +
                                                     "       PLBS             " + LS +
                                                     "Code Logiciel : 0148.01 " + LS +
                                                     "version : 8293530146.AGN" + LS +
                                                     "Crc : 5eb8              " + LS +
                                                     "                        " + LS +
                                                     "No Specification   : 530" + LS +
                                                     "No Log Application : 804" + LS +
                                                     "Code Editeur :       001" + LS +
                                                     "STATUS APPLICATION :   1" + LS +
                                                     "                        " + LS +
                                                     "--------------------    " + LS +
                                                     "                        " + LS +
                                                     "  BANCAIRE_VAD          " + LS +
                                                     "Code Logiciel : 0173.01 " + LS +
                                                     "version : 8293420136.AGN" + LS +
                                                     "Crc : 00cb              " + LS +
                                                     "                        " + LS +
                                                     "No Specification   : 530" + LS +
                                                     "No Log Application : 031" + LS +
                                                     "Code Editeur :       001" + LS +
                                                     "STATUS APPLICATION :   1" + LS +
                                                     "                        " + LS +
                                                     "--------------------    " + LS +
                                                     "                        " + LS +
                                                     "     CHEQUE             " + LS +
                                                     "Code Logiciel : 0308.03 " + LS +
                                                     "version : 8293360366.AGN" + LS +
                                                     "Crc : 0071              " + LS +
                                                     "                        " + LS +
                                                     "--------------------    " + LS +
                                                     "                        ";

  /**
   * Customer receipt used for ordinary card payments, refunds and voids when no amount, reader or
   * preauth rule picks another template. formatPaymentTicket replaces every "dd/MM/yy" and
   * "HH:mm:ss" with the transaction date and time, <PAN> with the b13Pan form of the card number,
   * <TPV> with the last three characters of an eight-character terminal number, <AMOUNT> with the
   * padded amount and <OPERATION> with ticketTitle. The marker lines carry no padding of their
   * own, so the substituted values decide their width.
   */
  protected static final String PAYMENT_TICKET_CUSTOMER = "     CARTE BANCAIRE     " + LS +
                                                          "***     DEMOSHOP     ***" + LS +
                                                          "***  Beyond Payment  ***" + LS +
                                                          "A0000000421010          " + LS +
                                                          "CB                      " + LS +
                                                          "le dd/MM/yy a HH:mm:ss  " + LS +
                                                          "DEMOSHOP                " + LS +
                                                          "    99999 Exampleton    " + LS +
                                                          "1999391                 " + LS +
                                                          "<PAN>" + LS +
                                                          "9327FFF126A7AB17        " + LS +
                                                          "<TPV>   006   000907      " + LS +
                                                          "C     @                 " + LS +
                                                          "MONTANT= <AMOUNT>" + LS +
                                                          "<OPERATION>" + LS +
                                                          "CARTE DE TEST           " + LS +
                                                          "      TICKET CLIENT     " + LS +
                                                          "       A CONSERVER      " + LS +
                                                          "***      CB5.2       ***" + LS +
                                                          "*  Paiement proximite  *";

  /**
   * Variant of the customer receipt with "FORCAGE" on the mode line instead of '@'.
   * doProcessC3Cmde selects it only on the non-preauth path when the amount parses to exactly
   * 10005, the value of PAY_PP_DEBITFORCED_AMOUNT, and sets forcing type "1" in the same step. Its
   * markers match PAYMENT_TICKET_CUSTOMER, so the same formatPaymentTicket call fills it.
   */
  protected static final String PAYMENT_TICKET_CUSTOMER_FORCED = "     CARTE BANCAIRE     " + LS +
                                                                 "***     DEMOSHOP     ***" + LS +
                                                                 "***  Beyond Payment  ***" + LS +
                                                                 "A0000000421010          " + LS +
                                                                 "CB                      " + LS +
                                                                 "le dd/MM/yy a HH:mm:ss  " + LS +
                                                                 "DEMOSHOP                " + LS +
                                                                 "    99999 Exampleton    " + LS +
                                                                 "1999391                 " + LS +
                                                                 "<PAN>" + LS +
                                                                 "9327FFF126A7AB17        " + LS +
                                                                 "<TPV>   006   000907      " + LS +
                                                                 "C     FORCAGE           " + LS +
                                                                 "MONTANT= <AMOUNT>" + LS +
                                                                 "<OPERATION>" + LS +
                                                                 "CARTE DE TEST           " + LS +
                                                                 "      TICKET CLIENT     " + LS +
                                                                 "       A CONSERVER      " + LS +
                                                                 "***      CB5.2       ***" + LS +
                                                                 "*  Paiement proximite  *";

  /**
   * Receipt for the refused case, chosen when the amount parses to exactly 10012. The operation
   * title is printed after "ABANDON " on its own line near the top instead of below the amount,
   * and there is no card-data line. With this template the response also gets error string 0311
   * and response code 0004 even though the scenario itself succeeded, so the caller receives both
   * failure codes and a ticket.
   */
  protected static final String PAYMENT_TICKET_CUSTOMER_TNA = "     CARTE BANCAIRE     " + LS +
                                                              "***     DEMOSHOP     ***" + LS +
                                                              "***  Beyond Payment  ***" + LS +
                                                              "A0000000421010          " + LS +
                                                              "CB                      " + LS +
                                                              "le dd/MM/yy a HH:mm:ss  " + LS +
                                                              "DEMOSHOP                " + LS +
                                                              "    99999 Exampleton    " + LS +
                                                              "ABANDON <OPERATION>" + LS +
                                                              "1999391                 " + LS +
                                                              "<PAN>" + LS +
                                                              "<TPV>   006   000907      " + LS +
                                                              "C     @                 " + LS +
                                                              "MONTANT= <AMOUNT>" + LS +
                                                              "CARTE DE TEST           " + LS +
                                                              "      TICKET CLIENT     " + LS +
                                                              "       A CONSERVER      " + LS +
                                                              "***      CB5.2       ***" + LS +
                                                              "*  Paiement proximite  *";

  /**
   * Merchant copy for amounts above 80000 cents. Like every merchant template it is formatted with
   * fullCardNumber true, so <PAN> receives the card number as given instead of the b13Pan form.
   * <SERVICECODE> is filled from servCode, which keeps its default "901" on this path, and
   * <AUTHNUMBER> is replaced only when a six-character authorisation number reaches
   * formatPaymentTicket. The three empty lines after the signature heading leave room for the
   * holder to sign.
   */
  protected static final String PAYMENT_TICKET_MERCHANT_DOUBLE_AUTHENT = "     CARTE BANCAIRE     " + LS +
                                                                         "***     DEMOSHOP     ***" + LS +
                                                                         "***  Beyond Payment  ***" + LS +
                                                                         "le dd/MM/yy a HH:mm:ss  " + LS +
                                                                         "DEMOSHOP                " + LS +
                                                                         "    99999 Exampleton    " + LS +
                                                                         "1999391                 " + LS +
                                                                         "2010                    " + LS +
                                                                         "<PAN>" + LS +
                                                                         "4F9D3C4EF77BEC32        " + LS +
                                                                         "<SERVICECODE>" + LS +
                                                                         "<TPV>   006   000415      " + LS +
                                                                         "C     @                 " + LS +
                                                                         "No AUTO : <AUTHNUMBER>" + LS +
                                                                         "MONTANT= <AMOUNT>" + LS +
                                                                         "<OPERATION>" + LS +
                                                                         "CARTE DE TEST           " + LS +
                                                                         "   SIGNATURE DU PORTEUR " + LS + LS + LS + LS +
                                                                         "    TICKET COMMERCANT   " + LS +
                                                                         "       A CONSERVER      " + LS +
                                                                         "***      CB5.2       ***" + LS +
                                                                         "*  Paiement proximite  *";

  /**
   * Customer copy that goes with PAYMENT_TICKET_MERCHANT_DOUBLE_AUTHENT for amounts above 80000.
   * It keeps the signature space but has no service code or authorisation number, and its PAN goes
   * through JC3ApiUtils.b13Pan because customer tickets are formatted with fullCardNumber false.
   * The same path sets input condition "059" and signature request "1" in the response.
   */
  protected static final String PAYMENT_TICKET_CUSTOMER_DOUBLE_AUTHENT = "     CARTE BANCAIRE     " + LS +
                                                                         "***     DEMOSHOP     ***" + LS +
                                                                         "***  Beyond Payment  ***" + LS +
                                                                         "A0000000421010          " + LS +
                                                                         "CB                      " + LS +
                                                                         "le dd/MM/yy a HH:mm:ss  " + LS +
                                                                         "DEMOSHOP                " + LS +
                                                                         "    99999 Exampleton    " + LS +
                                                                         "1999391                 " + LS +
                                                                         "<PAN>" + LS +
                                                                         "4F9D3C4EF77BEC32        " + LS +
                                                                         "<TPV>   006   000415      " + LS +
                                                                         "C     @                 " + LS +
                                                                         "MONTANT= <AMOUNT>" + LS +
                                                                         "<OPERATION>" + LS +
                                                                         "CARTE DE TEST           " + LS +
                                                                         "   SIGNATURE DU PORTEUR " + LS + LS + LS + LS +
                                                                         "      TICKET CLIENT     " + LS +
                                                                         "       A CONSERVER      " + LS +
                                                                         "***      CB5.2       ***" + LS +
                                                                         "*  Paiement proximite  *";

  /**
   * Customer receipt for keyed payments, picked when the reader type is "1" on the non-preauth
   * path and the amount matches none of the special values. Its <PAN> comes from the command's PAN
   * with every leading '?' removed, and it is the only copy printed on that path because
   * merchant_ticket stays null.
   */
  protected static final String PAYMENT_TICKET_CUSTOMER_VAD = "     CARTE BANCAIRE     " + LS +
                                                              "***     DEMOSHOP     ***" + LS +
                                                              "***  Beyond Payment  ***" + LS +
                                                              "le dd/MM/yy a HH:mm:ss  " + LS +
                                                              "DEMOSHOP                " + LS +
                                                              "    99999 Exampleton    " + LS +
                                                              "1999392                 " + LS +
                                                              "<PAN>" + LS +
                                                              "<TPV>   999   000019      " + LS +
                                                              "SAISIE MANUELLE         " + LS +
                                                              "      @                 " + LS +
                                                              "MONTANT= <AMOUNT>" + LS +
                                                              "<OPERATION>" + LS +
                                                              "CARTE DE TEST           " + LS +
                                                              "   1 SEUL TICKET EDITE  " + LS +
                                                              "   TICKET A CONSERVER   " + LS +
                                                              "***      CB5.2       ***" + LS +
                                                              "*     Paiement VAD     *";

  /**
   * Merchant copy for signed track-2 (ISO2) payments. formatPaymentTicket rewrites <EXPIRYDATE> by
   * swapping the two halves of a four-character expiry, so "1234" prints as "34/12", and fills
   * <SERVICECODE> only with a three-character code. When the track held no expiry, dateFinVal
   * stays "????" and prints as "??/??"; a missing service code prints as "???".
   */
  protected static final String PAYMENT_TICKET_MERCHANT_ISO2 = "     CARTE BANCAIRE     " + LS +
                                                               "***     DEMOSHOP     ***" + LS +
                                                               "***  Beyond Payment  ***" + LS +
                                                               "le dd/MM/yy a HH:mm:ss  " + LS +
                                                               "DEMOSHOP                " + LS +
                                                               "    99999 Exampleton    " + LS +
                                                               "1999391                 " + LS +
                                                               "2010                    " + LS +
                                                               "<PAN>" + LS +
                                                               "<EXPIRYDATE>        <SERVICECODE>" + LS +
                                                               "<TPV>   006   000415      " + LS +
                                                               "S     @                 " + LS +
                                                               "No AUTO : <AUTHNUMBER>" + LS +
                                                               "MONTANT= <AMOUNT>" + LS +
                                                               "<OPERATION>" + LS +
                                                               "CARTE DE TEST           " + LS +
                                                               "   SIGNATURE DU PORTEUR " + LS + LS + LS + LS +
                                                               "    TICKET COMMERCANT   " + LS +
                                                               "       A CONSERVER      " + LS +
                                                               "***      CB5.2       ***" + LS +
                                                               "*  Paiement proximite  *";

  /**
   * Customer copy paired with PAYMENT_TICKET_MERCHANT_ISO2 when the operation check in the ISO2
   * branch of doProcessC3Cmde succeeds. It shows the service code but no expiry date, keeps the
   * signature space, and prints the b13Pan form of the PAN while the merchant copy prints it in
   * full.
   */
  protected static final String PAYMENT_TICKET_CUSTOMER_ISO2 = "     CARTE BANCAIRE     " + LS +
                                                               "***     DEMOSHOP     ***" + LS +
                                                               "***  Beyond Payment  ***" + LS +
                                                               "le dd/MM/yy a HH:mm:ss  " + LS +
                                                               "DEMOSHOP                " + LS +
                                                               "    99999 Exampleton    " + LS +
                                                               "1999391                 " + LS +
                                                               "<PAN>" + LS +
                                                               "<SERVICECODE>" + LS +
                                                               "<TPV>   006   000415      " + LS +
                                                               "S     @                 " + LS +
                                                               "MONTANT= <AMOUNT>" + LS +
                                                               "<OPERATION>" + LS +
                                                               "CARTE DE TEST           " + LS +
                                                               "   SIGNATURE DU PORTEUR " + LS + LS + LS + LS +
                                                               "      TICKET CLIENT     " + LS +
                                                               "       A CONSERVER      " + LS +
                                                               "***      CB5.2       ***" + LS +
                                                               "*  Paiement proximite  *";

  /**
   * Unsigned customer copy for ISO2 reads that fail the operation check. The mode line has no '@'
   * and there is no signature block, matching the signature request "0" and input condition "020"
   * set alongside it, and no merchant copy is produced on that path.
   */
  protected static final String PAYMENT_TICKET_CUSTOMER_ISO2_NOSIG = "     CARTE BANCAIRE     " + LS +
                                                                     "***     DEMOSHOP     ***" + LS +
                                                                     "***  Beyond Payment  ***" + LS +
                                                                     "le dd/MM/yy a HH:mm:ss  " + LS +
                                                                     "DEMOSHOP                " + LS +
                                                                     "    99999 Exampleton    " + LS +
                                                                     "1999391                 " + LS +
                                                                     "<PAN>" + LS +
                                                                     "<SERVICECODE>" + LS +
                                                                     "<TPV>   006   000415      " + LS +
                                                                     "S                       " + LS +
                                                                     "MONTANT= <AMOUNT>" + LS +
                                                                     "<OPERATION>" + LS +
                                                                     "CARTE DE TEST           " + LS +
                                                                     "      TICKET CLIENT     " + LS +
                                                                     "       A CONSERVER      " + LS +
                                                                     "***      CB5.2       ***" + LS +
                                                                     "*  Paiement proximite  *";

	/**
	 * Provisional customer ticket for opening a preauthorisation by card; it is a blank final, so
	 * the second static block must assign it exactly once. It prints <AMOUNTEST> instead of
	 * <AMOUNT>: for invoice type "1" doProcessC3Cmde passes the command amount as authAmount and
	 * null as ticketAmount, so an amount of 15000 shows as "150,00EUR" padded to 24 characters.
	 * <FOLDERNUMBER> is replaced only by a twelve-character folder number.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN;

	/**
	 * Keyed version of the preauthorisation opening ticket, chosen when the reader type is "1". It
	 * has no card application lines, carries "999" after the <TPV> marker instead of "006", and
	 * its <PAN> comes from the command with leading '?' characters removed.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN_VAD;

	/**
	 * Customer ticket for closing a preauthorisation by card, used for invoice type "3" when the
	 * amount does not parse to zero. It prints both amounts: <AMOUNTEST> from the fixed authAmount
	 * "12000", which formats as "120,00EUR", and <AMOUNT> from the command amount. Its standalone
	 * "dd/MM/yy" line below the initialisation heading is also replaced by the current date,
	 * because formatPaymentTicket replaces every occurrence of that pattern.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE;

	/**
	 * Same close ticket with an "ABANDON" line, chosen instead of
	 * PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE when the command amount parses to 0. A blank amount
	 * leaves amt at -1 and therefore selects the normal close ticket, not this one.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_TNA;

	/**
	 * Keyed close ticket for reader type "1" with an amount that is not zero; like the card close
	 * ticket it prints the fixed estimated amount and the command amount, and its standalone date
	 * line also receives the current date.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD;

	/**
	 * Keyed close ticket with the "ABANDON" line, used for reader type "1" when the amount parses
	 * to 0; apart from that line it matches PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD_TNA;

	/**
	 * Ticket for a complementary invoice, invoice type "6". Unlike the other preauth templates it
	 * has no <TPV> or <AMOUNTEST> marker, so its terminal-number line prints as written and only
	 * <AMOUNT>, <PAN>, <OPERATION>, the date, the time and the folder number are filled.
	 */
	protected final static String PAYMENT_TICKET_CUSTOMER_PREAUTH_COMPL_VAD;

	/**
	 * Merchant ticket for a preauthorisation query, invoice type "8"; it is the only ticket for
	 * that type because customer_ticket is set to null there. As a merchant copy it shows the full
	 * PAN; the expiry after "fin" is filled only from a four-character value and <AUTHNUMBER> only
	 * from a six-character one.
	 */
	protected final static String PAYMENT_TICKET_MERCHANT_PREAUTH_QUERY_VAD;

	/**
	 * Fixed totals report set directly as the customer ticket by the totals branch. It bypasses
	 * formatPaymentTicket, so the dates, counts and amounts it shows are the same on every run.
	 */
	protected final static String TOTALS_TICKET;

	/**
	 * Fixed transaction journal returned unchanged by the listings branch; like TOTALS_TICKET it
	 * is never passed through formatPaymentTicket, so none of its values follow the command.
	 */
	protected final static String LISTINGS_TICKET;

	/**
	 * Fixed combined journal and totals report returned by the branch that plays
	 * SCENARIO_LISTINGS_TOTALS. It pairs each application's journal with its totals in the same
	 * application order as that scenario's progress messages, ending with the cheque journal.
	 */
	protected final static String LISTINGS_TOTALS_TICKET;


  // Static initialisation
  static {
    //----------------
    // CALLBACK RELATED
    //----------------
    try {
      // Get all callback method
      CB_DISPLAY = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("display", String.class, int.class);
      // The lookups name exact parameter types, so getString must take a StringBuffer, an int and
      // a String. If any signature differs, getMethod throws NoSuchMethodException, the catch
      // below swallows it, and this handle and every one looked up after it stay null.
      CB_GETSTRING = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("getString", StringBuffer.class, int.class, String.class);
      // getKey takes no arguments, so every key item stores null params; Method.invoke accepts a
      // null argument array for a method with no parameters.
      CB_GETKEY = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("getKey");
      // getSecurity is also argument-free; getScenarioItemGetSecurity accepts only a return of 18
      // from it.
      CB_GETSECURITY = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("getSecurity");
      // getSalesConfirmation is argument-free too; its handle is used by
      // getScenarioItemGetSalesConfirmation and is part of the all-or-nothing check below, so if
      // it is missing no scenario is built.
      CB_GETSALESCONFIRMATION = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("getSalesConfirmation");
      // printTicket receives a file path rather than the ticket text; getScenarioItemPrintTicket
      // writes the text to that file before building the item.
      CB_PRINTTICKET = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("printTicket", String.class);
    }
    catch (Exception ignore) {
      // Method lookup failed: the scenarios are left null
    }
    // Scenarios are built only when all six handles resolved; otherwise every SCENARIO_ array
    // stays null and runScenario treats each one as empty, logging a warning and returning
    // failure. Building them calls getScenarioItemPrintTicket, which writes the autotest and
    // phone-call ticket files into the working directory while the class initialises; a failed
    // write leaves a null item that runScenario skips with a warning.
    if ((CB_DISPLAY != null) && (CB_GETSTRING != null) && (CB_GETKEY != null) && (CB_GETSECURITY != null) && (CB_GETSALESCONFIRMATION != null) && (CB_PRINTTICKET != null)) {
      //----------------
      // INITIALIZATION
      //----------------

      // SCENARIO_INIT
      SCENARIO_INIT = new ScenarioItem[] {getScenarioItemDisplayWait1Sec("C3DRIVER 2.5.8.0 11/09/2014"),
                                          getScenarioItemDisplayWaitNone(" INITIALISATION       ADM"),
                                          getScenarioItemDisplayWaitNone(" INITIALISATION        OK"),
                                          getScenarioItemDisplayWaitNone("  INIT CB EMV    DEMANDE D'ETAT"),
                                          getScenarioItemDisplayWaitNone("  INIT CB EMV       EN COURS"),
                                          getScenarioItemDisplayWaitNone("  INIT CB EMV   TELEPAR  TERMINE"),
                                          getScenarioItemDisplayWaitNone(" INIT CB CLESS   DEMANDE D'ETAT "),
                                          getScenarioItemDisplayWaitNone(" INIT CB CLESS      EN COURS    "),
                                          getScenarioItemDisplayWaitNone(" INIT CB CLESS  TELEPAR  TERMINE"),
                                          getScenarioItemDisplayWaitNone("  INIT CB PLBS   DEMANDE D'ETAT"),
                                          getScenarioItemDisplayWaitNone("  INIT CB PLBS      EN COURS"),
                                          getScenarioItemDisplayWaitNone("  INIT CB PLBS   TELEPAR  TERMINE"),
                                          getScenarioItemDisplayWaitNone("  INIT CB VAD    DEMANDE D'ETAT"),
                                          getScenarioItemDisplayWaitNone("  INIT CB VAD       EN COURS"),
                                          getScenarioItemDisplayWaitNone("  INIT CB VAD   TELEPAR  TERMINE"),
                                          getScenarioItemDisplayWaitNone(" INITIALISATION      CHEQUE     "),
                                          getScenarioItemDisplayWaitNone(" INITIALISATION     TERMINEE    ")};

      // SCENARIO_DOWNLOAD_LOCAL
      SCENARIO_DOWNLOAD_LOCAL = new ScenarioItem[] {getScenarioItemDisplayWaitNone("Terminal M40. Collecte des informations"),
                                                    getScenarioItemDisplayWait1Sec("Chargement en cours..."),
                                                    getScenarioItemDisplayWaitNone("Module : S8293210224.LGN"),
                                                    getScenarioItemDisplayWaitNone("Module : S8293200224.AGN"),
                                                    getScenarioItemDisplayWaitNone("Module : S8293220518.AGN"),
                                                    getScenarioItemDisplayWaitNone("Module : S8293300530.AGN"),
                                                    getScenarioItemDisplayWaitNone("Activation des modules"),
                                                    getScenarioItemDisplayWait1Sec("Fin du chargement")};

      // SCENARIO_DOWNLOAD_REMOTE
      SCENARIO_DOWNLOAD_REMOTE = new ScenarioItem[] {getScenarioItemDisplayWait1Sec("Chargement en cours..."),
                                                     getScenarioItemDisplayWait1Sec("Fin du chargement")};

      //----------
      // AUTOTEST
      //----------
      // SCENARIO_AUTOTEST
      SCENARIO_AUTOTEST = new ScenarioItem[] {getScenarioItemDisplayWait1Sec("test display : 000"),
                                              getScenarioItemDisplayWait1Sec("test display : 001"),
                                              getScenarioItemDisplayWait1Sec("test display : 002"),
                                              getScenarioItemDisplayWait1Sec("test display : 003"),
                                              getScenarioItemDisplayWait1Sec("test display : 004"),
                                              getScenarioItemDisplayWait1Sec("test display : 005"),
                                              getScenarioItemDisplayWait1Sec("test display : 006"),
                                              getScenarioItemDisplayWait1Sec("test display : 007"),
                                              getScenarioItemDisplayWait1Sec("test display : 008"),
                                              getScenarioItemDisplayWait1Sec("test display : 009"),
                                              getScenarioItemDisplayWaitKey("Tapez touche    Entree"),
                                              getScenarioItemDisplayWaitAnn("Tapez touche    Abandon"),
                                              getScenarioItemGetKey(65),
                                              getScenarioItemDisplayWaitCor("Tapez touche    Correction"),
                                              getScenarioItemGetKey(69),
                                              getScenarioItemDisplayWaitVal("Tapez touche    Valider"),
                                              getScenarioItemGetKey(18),
                                              getScenarioItemDisplayWaitNum("Tapez chiffre 1"),
                                              getScenarioItemGetKey(49),
                                              getScenarioItemDisplayWaitNum("Tapez chiffre 2"),
                                              getScenarioItemGetKey(50),
                                              getScenarioItemDisplayWaitNum("Tapez chiffre 3"),
                                              getScenarioItemGetKey(51),
                                              getScenarioItemGetString("Veuillez Saisir:123456789"),
                                              getScenarioItemGetString("Veuillez Valider(Chaine Vide)"),
                                              getScenarioItemGetSecurity(),
                                              getScenarioItemPrintTicket(".", "ticket1", AUTOTEST_PRINTTICKET_1),
                                              getScenarioItemDisplayWaitVal("Tester le       lecteur ?"),
                                              getScenarioItemGetKey(18),
                                              getScenarioItemDisplayWaitNone("Test Communicat Lecteur Termine"),
                                              getScenarioItemDisplayWait1Sec("C3 Test : OK")};

      //-------
      // PING
      //-------
      // SCENARIO_PING
      SCENARIO_PING = new ScenarioItem[] {getScenarioItemDisplayWait1Sec("Axis Ping : OK")};

      //--------------
      // TRANSPARENT
      //--------------
      // SCENARIO_TRANSPARENT_OPEN
      SCENARIO_TRANSPARENT_OPEN = new ScenarioItem[]{getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                                     getScenarioItemGetKeyTimeout(18, 5000, true)};

      // SCENARIO_TRANSPARENT_EXEC
      SCENARIO_TRANSPARENT_EXEC = new ScenarioItem[]{getScenarioItemDisplayWaitNone("   PATIENTEZ")};

      // SCENARIO_TRANSPARENT_CLOSE
      SCENARIO_TRANSPARENT_CLOSE = new ScenarioItem[]{getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

      // SCENARIO_TRANSPARENT_PRINT
      SCENARIO_TRANSPARENT_PRINT = new ScenarioItem[]{getScenarioItemDisplayWait1Sec("IMPRESSION")};

      //----------------
      // DEBIT BANCAIRE
      //----------------
      // SCENARIO_DEBIT
      SCENARIO_DEBIT = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                           getScenarioItemGetKeyTimeout(18, 5000, true),
                                           getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                           getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                           getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                           getScenarioItemDisplayWaitNone("IMPRESSION"),
                                           getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                           getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

      // SCENARIO_DEBIT_BANKCALL
      SCENARIO_DEBIT_BANKCALL = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                                    getScenarioItemGetKeyTimeout(18, 5000, true),
                                                    getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                    getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                                    getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                    getScenarioItemDisplayWaitNone("APPEL PHONIE ?        100,02 EUR"),
                                                    getScenarioItemGetKey(18),
                                                    getScenarioItemDisplayWaitNone("4970100202029548           08/14"),
                                                    getScenarioItemGetKey(18),
                                                    getScenarioItemPrintTicket(".", "ticket2", PAYMENT_PHONIC_CALL_TICKET),
                                                    getScenarioItemGetString("NUM AUTO ?"),
                                                    getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                    getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                                    getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

      // SCENARIO_DEBIT_FORCED
      SCENARIO_DEBIT_FORCED = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                                  getScenarioItemGetKeyTimeout(18, 5000, true),
                                                  getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                  getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                                  getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                  getScenarioItemDisplayWaitNone("FORCAGE ?"),
                                                  getScenarioItemGetKey(18),
                                                  getScenarioItemDisplayWaitNone("FORCAGE ?             100,05 EUR"),
                                                  getScenarioItemGetKey(18),
                                                  getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                  getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                                  getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};


     // SCENARIO_DEBIT_REFUSED
     SCENARIO_DEBIT_REFUSED = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                                 getScenarioItemGetKeyTimeout(18, 5000, true),
                                                 getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                 getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                                 getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                 getScenarioItemDisplayWait1Sec("PAIEMENT REFUSE"),
                                                 getScenarioItemDisplayWaitNone("ENREGIS INCIDENT"),
                                                 getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

     // SCENARIO_DEBIT_DOUBLE_AUTHENT
     SCENARIO_DEBIT_DOUBLE_AUTHENT = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                                         getScenarioItemGetKeyTimeout(18, 5000, true),
                                                         getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                         getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                                         getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                         getScenarioItemDisplayWaitKey(" SIGNATURE"),
                                                         getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                         getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                                         getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

    // SCENARIO_DEBIT_VAD
    SCENARIO_DEBIT_VAD = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                             getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                             getScenarioItemDisplayWaitNone("IMPRESSION"),
                                             getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

   // SCENARIO_DEBIT_ISO2
   SCENARIO_DEBIT_ISO2 = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                             getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                             getScenarioItemDisplayWaitKey(" SIGNATURE"),
                                             getScenarioItemDisplayWaitNone("IMPRESSION"),
                                             getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_DEBIT_X
    SCENARIO_DEBIT_X = new ScenarioItem[] { getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                            getScenarioItemGetKeyTimeout(18, 5000, true),
                                            getScenarioItemDisplayWait1Sec("   PATIENTEZ")};

    // SCENARIO_DEBIT_Y
    SCENARIO_DEBIT_Y = new ScenarioItem[] { getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                            getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                            getScenarioItemDisplayWaitNone("IMPRESSION"),
                                            getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                            getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

    // SCENARIO_DEBIT_Y_DOUBLE_AUTHENT
    SCENARIO_DEBIT_Y_DOUBLE_AUTHENT = new ScenarioItem[] { getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                                           getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                           getScenarioItemDisplayWaitKey(" SIGNATURE"),
                                                           getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                           getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                                           getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

    // SCENARIO_ABORT_X
    SCENARIO_ABORT_X = new ScenarioItem[] {getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

     // SCENARIO_DEBIT_CHEQUE
     SCENARIO_DEBIT_CHEQUE = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CHEQUE"),
                                                 getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                 getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                 getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                 getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

     // SCENARIO_DEBIT_CHEQUE_CMC7
     SCENARIO_DEBIT_CHEQUE_CMC7 = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                      getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                      getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                      getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    //---------------------
    // REMBOURSEMENT CARTE
    //---------------------
    // SCENARIO_REFUND
    SCENARIO_REFUND = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                          getScenarioItemGetKeyTimeout(18, 5000, true),
                                          getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                          getScenarioItemDisplayWaitNone("VALIDEZ"),
                                          getScenarioItemGetSecurity(),
                                          getScenarioItemDisplayWaitNone("IMPRESSION"),
                                          getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                          getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

    // SCENARIO_REFUND_VAD
    SCENARIO_REFUND_VAD = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                              getScenarioItemDisplayWaitNone("VALIDEZ"),
                                              getScenarioItemGetSecurity(),
                                              getScenarioItemDisplayWaitNone("IMPRESSION"),
                                              getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_REFUND_ISO2
    SCENARIO_REFUND_ISO2 = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                               getScenarioItemDisplayWaitNone("VALIDEZ"),
                                               getScenarioItemGetSecurity(),
                                               getScenarioItemDisplayWaitNone("IMPRESSION"),
                                               getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_REFUND_Y
    SCENARIO_REFUND_Y = new ScenarioItem[] {getScenarioItemDisplayWaitNone("VALIDEZ"),
                                            getScenarioItemGetSecurity(),
                                            getScenarioItemDisplayWaitNone("IMPRESSION"),
                                            getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                            getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

    //---------------------
    // ANNULATION
    //---------------------
    // SCENARIO_VOID
    SCENARIO_VOID = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                        getScenarioItemGetKeyTimeout(18, 5000, true),
                                        getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                        getScenarioItemDisplayWaitValOrAnn("ANNULATION ?            1,00 EUR"),
                                        getScenarioItemGetKey(18),
                                        getScenarioItemDisplayWaitNone("IMPRESSION"),
                                        getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                        getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

    // SCENARIO_VOID_VAD
    SCENARIO_VOID_VAD = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                            getScenarioItemDisplayWaitValOrAnn("ANNULATION ?            1,00 EUR"),
                                            getScenarioItemGetKey(18),
                                            getScenarioItemDisplayWaitNone("IMPRESSION"),
                                            getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_VOID_ISO2
    SCENARIO_VOID_ISO2 = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                             getScenarioItemDisplayWaitValOrAnn("ANNULATION ?            1,00 EUR"),
                                             getScenarioItemGetKey(18),
                                             getScenarioItemDisplayWaitNone("IMPRESSION"),
                                             getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_VOID_Y
    SCENARIO_VOID_Y = new ScenarioItem[] {getScenarioItemDisplayWaitValOrAnn("ANNULATION ?            1,00 EUR"),
                                          getScenarioItemGetKey(18),
                                          getScenarioItemDisplayWaitNone("IMPRESSION"),
                                          getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                          getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

    // SCENARIO_VOID_CHEQUE
    SCENARIO_VOID_CHEQUE = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CHEQUE"),
                                               getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                               getScenarioItemDisplayWaitValOrAnn("ANNULATION ?            1,00 EUR"),
                                               getScenarioItemGetKey(18),
                                               getScenarioItemDisplayWaitNone("IMPRESSION"),
                                               getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_VOID_CHEQUE_CMC7
    SCENARIO_VOID_CHEQUE_CMC7 = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                    getScenarioItemDisplayWaitValOrAnn("ANNULATION ?            1,00 EUR"),
                                                    getScenarioItemGetKey(18),
                                                    getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                    getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    //---------------------
    // PREAUTORISATIONS
    //---------------------
    // SCENARIO_PREAUTH_OPEN
    SCENARIO_PREAUTH_OPEN = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                                getScenarioItemGetKeyTimeout(18, 5000, true),
                                                getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                                getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
                                                getScenarioItemDisplayWait1Sec(" RETIREZ CARTE")};

    // SCENARIO_PREAUTH_OPEN_VAD
    SCENARIO_PREAUTH_OPEN_VAD = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                    getScenarioItemDisplayWaitNone(" SAISIR CODE"),
                                                    getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                    getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                    getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_PREAUTH_CLOSE
    SCENARIO_PREAUTH_CLOSE = new ScenarioItem[] {getScenarioItemDisplayWaitNone("ACQUISIT DOSSIER    EN COURS"),
                                                 getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                 getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_PREAUTH_CLOSE_VAD
    SCENARIO_PREAUTH_CLOSE_VAD = new ScenarioItem[] {getScenarioItemDisplayWaitNone("ACQUISIT DOSSIER    EN COURS"),
                                                     getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                     getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_PREAUTH_COMPL_VAD
    SCENARIO_PREAUTH_COMPL_VAD = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                     getScenarioItemDisplayWaitNone("ACQUISIT DOSSIER    EN COURS"),
                                                     getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                     getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                     getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    // SCENARIO_PREAUTH_QUERY_VAD
    SCENARIO_PREAUTH_QUERY_VAD = new ScenarioItem[] {getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                     getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
                                                     getScenarioItemDisplayWaitNone("IMPRESSION"),
                                                     getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE")};

    //---------------------
    // DUPLICATA
    //---------------------
    // SCENARIO_DUPLICATA
    SCENARIO_DUPLICATA = new ScenarioItem[] {getScenarioItemDisplayWait1Sec("IMPRESSION")};

    // SCENARIO_DUPLICATA_BYCARD
    SCENARIO_DUPLICATA_BYCARD = new ScenarioItem[] {getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
                                                    getScenarioItemGetKeyTimeout(18, 5000, true),
                                                    getScenarioItemDisplayWaitNone("   PATIENTEZ"),
                                                    getScenarioItemDisplayWait1Sec("IMPRESSION")};

    //---------------------
    // LISTINGS ET TOTAUX
    //---------------------
    // SCENARIO_LISTINGS
    SCENARIO_LISTINGS = new ScenarioItem[] {getScenarioItemDisplayWaitNone("  BANCAIRE EMV  JOURNAL EN COURS"),
                                            getScenarioItemDisplayWaitNone("    CB CLESS    JOURNAL EN COURS"),
                                            getScenarioItemDisplayWaitNone("  BANCAIRE PLBS JOURNAL EN COURS"),
                                            getScenarioItemDisplayWaitNone("  BANCAIRE VAD  JOURNAL EN COURS"),
                                            getScenarioItemDisplayWaitNone("    JOURNAL         EN COURS    "),
                                            getScenarioItemDisplayWait1Sec("   IMPRESSION       EN COURS    ")};

    // SCENARIO_TOTALS
    SCENARIO_TOTALS = new ScenarioItem[] {getScenarioItemDisplayWaitNone("  BANCAIRE EMV  TOTAUX EN COURS"),
                                          getScenarioItemDisplayWaitNone("    CB CLESS    TOTAUX EN COURS"),
                                          getScenarioItemDisplayWaitNone("  BANCAIRE PLBS TOTAUX EN COURS"),
                                          getScenarioItemDisplayWaitNone("  BANCAIRE VAD  TOTAUX EN COURS"),
                                          getScenarioItemDisplayWaitNone("  TOTALISATION      EN COURS    "),
                                          getScenarioItemDisplayWait1Sec("   IMPRESSION       EN COURS    ")};

    // SCENARIO_LISTINGS_TOTALS
    SCENARIO_LISTINGS_TOTALS = new ScenarioItem[] {getScenarioItemDisplayWaitNone("  BANCAIRE EMV  JOURNAL EN COURS"),
                                                   getScenarioItemDisplayWaitNone("  BANCAIRE EMV  TOTAUX EN COURS"),
                                                   getScenarioItemDisplayWaitNone("    CB CLESS    JOURNAL EN COURS"),
                                                   getScenarioItemDisplayWaitNone("    CB CLESS    TOTAUX EN COURS"),
                                                   getScenarioItemDisplayWaitNone("  BANCAIRE PLBS JOURNAL EN COURS"),
                                                   getScenarioItemDisplayWaitNone("  BANCAIRE PLBS TOTAUX EN COURS"),
                                                   getScenarioItemDisplayWaitNone("  BANCAIRE VAD  JOURNAL EN COURS"),
                                                   getScenarioItemDisplayWaitNone("  BANCAIRE VAD  TOTAUX EN COURS"),
                                                   getScenarioItemDisplayWaitNone("    JOURNAL         EN COURS    "),
                                                   getScenarioItemDisplayWaitNone("  TOTALISATION      EN COURS    "),
                                                   getScenarioItemDisplayWait1Sec("   IMPRESSION       EN COURS    ")};
    }
  }

  static {
    // Payment customer preauth opening ticket for local simulation
    PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN = "     CARTE BANCAIRE     " + LS +
                                           "***     DEMOSHOP     ***" + LS +
                                           "***  Beyond Payment  ***" + LS +
                                           "A0000000421010          " + LS +
                                           "CB                      " + LS +
                                           "le dd/MM/yy a HH:mm:ss  " + LS +
                                           "DEMOSHOP                " + LS +
                                           "    99999 Exampleton    " + LS +
                                           "1999393                 " + LS +
                                           "<PAN>" + LS +
                                           "9327FFF126A7AB17        " + LS +
                                           "<TPV>   006   000907      " + LS +
                                           "C     @                 " + LS +
                                           "MONTANT ESTIME          " + LS +
                                           "<AMOUNTEST>" + LS +
                                           "<OPERATION>" + LS +
                                           "Ticket provisoire       " + LS +
                                           "No DOSSIER: <FOLDERNUMBER>" + LS +
                                           "      TICKET CLIENT     " + LS +
                                           "       A CONSERVER      " + LS +
                                           "***      CB5.2       ***" + LS +
                                           "***       PLBS       ***";

    // Payment customer preauth opening ticket by VAD for local simulation
    PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN_VAD = "     CARTE BANCAIRE     " + LS +
                                               "***     DEMOSHOP     ***" + LS +
                                               "***  Beyond Payment  ***" + LS +
                                               "le dd/MM/yy a HH:mm:ss  " + LS +
                                               "DEMOSHOP                " + LS +
                                               "    99999 Exampleton    " + LS +
                                               "1999393                 " + LS +
                                               "<PAN>" + LS +
                                               "<TPV>   999   000907      " + LS +
                                               "SAISIE MANUELLE         " + LS +
                                               "      @                 " + LS +
                                               "MONTANT ESTIME          " + LS +
                                               "<AMOUNTEST>" + LS +
                                               "<OPERATION>" + LS +
                                               "Ticket provisoire       " + LS +
                                               "No DOSSIER: <FOLDERNUMBER>" + LS +
                                               "      TICKET CLIENT     " + LS +
                                               "       A CONSERVER      " + LS +
                                               "***      CB5.2       ***" + LS +
                                               "***       PLBS       ***";

    // Payment customer preauth close ticket for local simulation
    PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE = "     CARTE BANCAIRE     " + LS +
                                            "***     DEMOSHOP     ***" + LS +
                                            "***  Beyond Payment  ***" + LS +
                                            "A0000000421010          " + LS +
                                            "CB                      " + LS +
                                            "le dd/MM/yy a HH:mm:ss  " + LS +
                                            "DEMOSHOP                " + LS +
                                            "    99999 Exampleton    " + LS +
                                            "1999393                 " + LS +
                                            "<PAN>" + LS +
                                            "6C7A80FD9A1E41D2        " + LS +
                                            "<TPV>   006   000907      " + LS +
                                            "C     @                 " + LS +
                                            "MONTANT ESTIME          " + LS +
                                            "<AMOUNTEST>" + LS +
                                            "MONTANT DEBITE          " + LS +
                                            "<AMOUNT>" + LS +
                                            "DATE INITIALISATION     " + LS +
                                            "PRE-AUTORISATION        " + LS +
                                            "dd/MM/yy              " + LS +
                                            "<OPERATION>" + LS +
                                            "No DOSSIER: <FOLDERNUMBER>" + LS +
                                            "      TICKET CLIENT     " + LS +
                                            "       A CONSERVER      " + LS +
                                            "***      CB5.2       ***" + LS +
                                            "***       PLBS       ***";

    // Payment customer preauth close ticket for local simulation with abort
    PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_TNA = "     CARTE BANCAIRE     " + LS +
                                                "***     DEMOSHOP     ***" + LS +
                                                "***  Beyond Payment  ***" + LS +
                                                "A0000000421010          " + LS +
                                                "CB                      " + LS +
                                                "le dd/MM/yy a HH:mm:ss  " + LS +
                                                "DEMOSHOP                " + LS +
                                                "    99999 Exampleton    " + LS +
                                                "ABANDON                 " + LS +
                                                "1999393                 " + LS +
                                                "<PAN>" + LS +
                                                "6C7A80FD9A1E41D2        " + LS +
                                                "<TPV>   006   000907      " + LS +
                                                "C     @                 " + LS +
                                                "MONTANT ESTIME          " + LS +
                                                "<AMOUNTEST>" + LS +
                                                "MONTANT DEBITE          " + LS +
                                                "<AMOUNT>" + LS +
                                                "DATE INITIALISATION     " + LS +
                                                "PRE-AUTORISATION        " + LS +
                                                "dd/MM/yy              " + LS +
                                                "<OPERATION>" + LS +
                                                "No DOSSIER: <FOLDERNUMBER>" + LS +
                                                "      TICKET CLIENT     " + LS +
                                                "       A CONSERVER      " + LS +
                                                "***      CB5.2       ***" + LS +
                                                "***       PLBS       ***";

    // Payment customer preauth close ticket by VAD for local simulation
    PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD = "     CARTE BANCAIRE     " + LS +
                                                "***     DEMOSHOP     ***" + LS +
                                                "***  Beyond Payment  ***" + LS +
                                                "le dd/MM/yy a HH:mm:ss  " + LS +
                                                "DEMOSHOP                " + LS +
                                                "    99999 Exampleton    " + LS +
                                                "1999393                 " + LS +
                                                "<PAN>" + LS +
                                                "<TPV>   999   000907      " + LS +
                                                "SAISIE MANUELLE         " + LS +
                                                "      @                 " + LS +
                                                "MONTANT ESTIME          " + LS +
                                                "<AMOUNTEST>" + LS +
                                                "MONTANT DEBITE          " + LS +
                                                "<AMOUNT>" + LS +
                                                "DATE INITIALISATION     " + LS +
                                                "PRE-AUTORISATION        " + LS +
                                                "dd/MM/yy              " + LS +
                                                "<OPERATION>" + LS +
                                                "No DOSSIER: <FOLDERNUMBER>" + LS +
                                                "      TICKET CLIENT     " + LS +
                                                "       A CONSERVER      " + LS +
                                                "***      CB5.2       ***" + LS +
                                                "***       PLBS       ***";

    // Payment customer preauth close ticket by VAD for local simulation with abort
    PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD_TNA = "     CARTE BANCAIRE     " + LS +
                                                    "***     DEMOSHOP     ***" + LS +
                                                    "***  Beyond Payment  ***" + LS +
                                                    "le dd/MM/yy a HH:mm:ss  " + LS +
                                                    "DEMOSHOP                " + LS +
                                                    "    99999 Exampleton    " + LS +
                                                    "ABANDON                 " + LS +
                                                    "1999393                 " + LS +
                                                    "<PAN>" + LS +
                                                    "<TPV>   999   000907      " + LS +
                                                    "SAISIE MANUELLE         " + LS +
                                                    "      @                 " + LS +
                                                    "MONTANT ESTIME          " + LS +
                                                    "<AMOUNTEST>" + LS +
                                                    "MONTANT DEBITE          " + LS +
                                                    "<AMOUNT>" + LS +
                                                    "DATE INITIALISATION     " + LS +
                                                    "PRE-AUTORISATION        " + LS +
                                                    "dd/MM/yy              " + LS +
                                                    "<OPERATION>" + LS +
                                                    "No DOSSIER: <FOLDERNUMBER>" + LS +
                                                    "      TICKET CLIENT     " + LS +
                                                    "       A CONSERVER      " + LS +
                                                    "***      CB5.2       ***" + LS +
                                                    "***       PLBS       ***";

    // Payment customer preauth compl by VAD for local simulation
    PAYMENT_TICKET_CUSTOMER_PREAUTH_COMPL_VAD = "     CARTE BANCAIRE     " + LS +
                                                "***     DEMOSHOP     ***" + LS +
                                                "***  Beyond Payment  ***" + LS +
                                                "le dd/MM/yy a HH:mm:ss  " + LS +
                                                "DEMOSHOP                " + LS +
                                                "    99999 Exampleton    " + LS +
                                                "1999393                 " + LS +
                                                "<PAN>" + LS +
                                                "003   000041      " + LS +
                                                "SAISIE MANUELLE         " + LS +
                                                "@                       " + LS +
                                                "MONTANT                 " + LS +
                                                "<AMOUNT>" + LS +
                                                "<OPERATION>" + LS +
                                                "No DOSSIER: <FOLDERNUMBER>" + LS +
                                                "      TICKET CLIENT     " + LS +
                                                "       A CONSERVER      " + LS +
                                                "***      CB5.2       ***" + LS +
                                                "***       PLBS       ***";

    // Merchant preauth query VAD ticket
    PAYMENT_TICKET_MERCHANT_PREAUTH_QUERY_VAD = "     CARTE BANCAIRE     " + LS +
                                                "***     DEMOSHOP     ***" + LS +
                                                "***  Beyond Payment  ***" + LS +
                                                "le dd/MM/yy a HH:mm:ss  " + LS +
                                                "DEMOSHOP                " + LS +
                                                "    99999 Exampleton    " + LS +
                                                "1999393                 " + LS +
                                                "2080                    " + LS +
                                                "<PAN>" + LS +
                                                "fin   <EXPIRYDATE>             " + LS +
                                                "<TPV>   003   000039      " + LS +
                                                "SAISIE MANUELLE         " + LS +
                                                "@                       " + LS +
                                                "No AUTO : <AUTHNUMBER>" + LS +
                                                "MONTANT                 " + LS +
                                                "<AMOUNT>" + LS +
                                                "<OPERATION>" + LS +
                                                "ACCORD                  " + LS +
                                                "No DOSSIER: <FOLDERNUMBER>" + LS +
                                                "    TICKET COMMERCANT   " + LS +
                                                "       A CONSERVER      " + LS +
                                                "***      CB5.2       ***" + LS +
                                                "***       PLBS       ***";

    // Totals ticket for local simulation
    TOTALS_TICKET = "  TOTAUX TRANSACTIONS   " + LS +
                    "APPLICATION BANCAIRE EMV" + LS +
                    "                        " + LS +
                    "Le 03/10/14   a 15:34:07" + LS +
                    "                        " + LS +
                    "DEMOSHOP                " + LS +
                    "    99999 Exampleton    " + LS +
                    "                        " + LS +
                    "                        " + LS +
                    "1999391                 " + LS +
                    "9999                    " + LS +
                    "10                      " + LS +
                    "12345678                " + LS +
                    "962  001                " + LS +
                    "                        " + LS +
                    "=== PARTIEL 5 ===       " + LS +
                    "NBR TRANSACTIONS : EUR: " + LS +
                    "Achat :         0000    " + LS +
                    "Rembt :         0000    " + LS +
                    "Annulees :      0000    " + LS +
                    "MONTANT EN EUR:         " + LS +
                    "Achat :          0.00   " + LS +
                    "Rembt :          0.00   " + LS +
                    "Annulees :       0.00   " + LS +
                    "                        " + LS +
                    "=== GENERAL ===         " + LS +
                    "NBR TRANSACTIONS : EUR: " + LS +
                    "Achat :        0001     " + LS +
                    "Rembt :        0000     " + LS +
                    "Annulees :     0000     " + LS +
                    "MONTANT EN EUR:         " + LS +
                    "Achat :          1.00   " + LS +
                    "Rembt :          0.00   " + LS +
                    "Annulees :       0.00   " + LS +
                    "                        " + LS +
                    "                        " + LS +
                    "  TICKET A CONSERVER    " + LS +
                    "                        " + LS +
                    "   TOTAUX TRANSACTIONS  " + LS +
                    "APPLICATION SANS CONTACT" + LS +
                    "                        " + LS +
                    "Le 03/10/14   a 15:34:19" + LS +
                    "                        " + LS +
                    "DEMOSHOP                " + LS +
                    "    99999 Exampleton    " + LS +
                    "                        " + LS +
                    "                        " + LS +
                    "1999100                 " + LS +
                    "9999                    " + LS +
                    "10                      " + LS +
                    "12345678                " + LS +
                    "962  001                " + LS +
                    "                        " + LS +
                    "=== PARTIEL 8 ===       " + LS +
                    "NBR TRANSACTIONS : EUR: " + LS +
                    "Achat :         0000    " + LS +
                    "Rembt :         0000    " + LS +
                    "Annulees :      0000    " + LS +
                    "MONTANT EN EUR:         " + LS +
                    "Achat :          0.00   " + LS +
                    "Rembt :          0.00   " + LS +
                    "Annulees :       0.00   " + LS +
                    "                        " + LS +
                    "=== GENERAL ===         " + LS +
                    "NBR TRANSACTIONS : EUR: " + LS +
                    "Achat :        0007     " + LS +
                    "Rembt :        0002     " + LS +
                    "Annulees :     0001     " + LS +
                    "MONTANT EN EUR:         " + LS +
                    "Achat :          7.00   " + LS +
                    "Rembt :          2.00   " + LS +
                    "Annulees :       1.00   " + LS +
                    "                        " + LS +
                    "  TICKET A CONSERVER    " + LS +
                    "                        " + LS +
                    "   TOTAUX TRANSACTIONS  " + LS +
                    "    APPLICATION PLBS    " + LS +
                    "                        " + LS +
                    "Le 03/10/14   a 15:34:37" + LS +
                    "                        " + LS +
                    "DEMOSHOP                " + LS +
                    "    99998 Sampleville   " + LS +
                    "                        " + LS +
                    "                        " + LS +
                    "1999393                 " + LS +
                    "9999                    " + LS +
                    "80                      " + LS +
                    "12345678                " + LS +
                    "962  003                " + LS +
                    "                        " + LS +
                    "=== PARTIEL 5 ===       " + LS +
                    "=== GENERAL ===         " + LS +
                    "                        " + LS +
                    "  TICKET A CONSERVER    " + LS +
                    "                        " + LS +
                    "   TOTAUX TRANSACTIONS  " + LS +
                    "APPLICATION BANCAIRE VAD" + LS +
                    "                        " + LS +
                    "Le 03/10/14   a 15:33:51" + LS +
                    "                        " + LS +
                    "DEMOSHOP                " + LS +
                    "    99999 Exampleton    " + LS +
                    "                        " + LS +
                    "                        " + LS +
                    "1999392                 " + LS +
                    "9999                    " + LS +
                    "20                      " + LS +
                    "12345678                " + LS +
                    "962  002                " + LS +
                    "                        " + LS +
                    "=== PARTIEL 1 ===       " + LS +
                    "=== GENERAL ===         " + LS +
                    "                        " + LS +
                    "  TICKET A CONSERVER    " + LS +
                    "                        " + LS +
                    "  ==== TOTAL CHEQUE ====" + LS +
                    "                        " + LS +
                    "03/10/2014      15:35:53" + LS +
                    "Commercant : 1234567890 " + LS +
                    "Terminal   : 12041962   " + LS +
                    "                        " + LS +
                    "TOTALISATION EN : EUR   " + LS +
                    "                        " + LS +
                    "                        " + LS +
                    "TOTALISATION PARTIELLE  " + LS +
                    "DEBIT                   " + LS +
                    " Transaction:      0000 " + LS +
                    " Montant    :      0.00 " + LS +
                    "ANNULATION              " + LS +
                    " Transaction:      0000 " + LS +
                    " Montant    :      0.00 " + LS +
                    "                        " + LS +
                    "TOTALISATION GENERALE   " + LS +
                    "DEBIT                   " + LS +
                    " Transaction:      0047 " + LS +
                    " Montant    :    320.30 " + LS +
                    "ANNULATION              " + LS +
                    " Transaction:      0000 " + LS +
                    " Montant    :      0.00 ";

    // Listings ticket for local simulation
    LISTINGS_TICKET = " JOURNAL TRANSACTIONS   " + LS +
                      "APPLICATION BANCAIRE EMV" + LS +
                      "                        " + LS +
                      "Le 03/10/14   a 15:27:16" + LS +
                      "DEMOSHOP                " + LS +
                      "    99999 Exampleton    " + LS +
                      "                        " + LS +
                      "                        " + LS +
                      "Numero contrat : 1999391" + LS +
                      "Numero Logique : 001    " + LS +
                      "Numero TPV : 12041962   " + LS +
                      "9999   10               " + LS +
                      "                        " + LS +
                      "03/10/2014      14:06:35" + LS +
                      "Debit    00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "028637 C1 4             " + LS +
                      "                        " + LS +
                      "   JOURNAL TRANSACTIONS " + LS +
                      "APPLICATION SANS CONTACT" + LS +
                      "                        " + LS +
                      "Le 03/10/14   a 15:27:28" + LS +
                      "DEMOSHOP                " + LS +
                      "    99999 Exampleton    " + LS +
                      "                        " + LS +
                      "                        " + LS +
                      "Numero contrat : 1999100" + LS +
                      "Numero Logique : 001    " + LS +
                      "Numero TPV : 12041962   " + LS +
                      "9999   10               " + LS +
                      "                        " + LS +
                      "23/09/2014      10:53:03" + LS +
                      "Debit    00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "008133 S0 4             " + LS +
                      "                        " + LS +
                      "23/09/2014      15:29:40" + LS +
                      "Debit    00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "022311 S0 4             " + LS +
                      "                        " + LS +
                      "23/09/2014      15:37:15" + LS +
                      "Debit    00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "022331 S0 4             " + LS +
                      "                        " + LS +
                      "23/09/2014      15:39:44" + LS +
                      "Debit    00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "022332 S0 4             " + LS +
                      "                        " + LS +
                      "23/09/2014      15:50:44" + LS +
                      "Debit    00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "022334 S0 4 211825      " + LS +
                      "                        " + LS +
                      "23/09/2014      15:57:49" + LS +
                      "Debit    00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      " 022336 S0 4 515183     " + LS +
                      "                        " + LS +
                      "23/09/2014      16:00:41" + LS +
                      "Debit    00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "022337 S0 4 781310      " + LS +
                      "                        " + LS +
                      "23/09/2014      16:01:36" + LS +
                      "Credit   00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "022338 S0 4             " + LS +
                      "                        " + LS +
                      "23/09/2014      16:12:13" + LS +
                      "Annul.   00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "022339 S0 4 781310      " + LS +
                      "                        " + LS +
                      "26/09/2014      17:33:47" + LS +
                      "Credit   00000001.00 EUR" + LS +
                      "************8272   08/16" + LS +
                      "022421 S0 4             " + LS +
                      "                        " + LS +
                      "   JOURNAL TRANSACTIONS " + LS +
                      "    APPLICATION PLBS    " + LS +
                      "                        " + LS +
                      "Le 03/10/14   a 15:27:47" + LS +
                      "DEMOSHOP                " + LS +
                      "    99998 Sampleville   " + LS +
                      "                        " + LS +
                      "                        " + LS +
                      "Numero contrat : 1999393" + LS +
                      "Numero Logique : 003    " + LS +
                      "Numero TPV : 12241962   " + LS +
                      "9999   80               " + LS +
                      "                        " + LS +
                      "   JOURNAL TRANSACTIONS " + LS +
                      "APPLICATION BANCAIRE VAD" + LS +
                      "                        " + LS +
                      "Le 03/10/14   a 15:27:00" + LS +
                      "DEMOSHOP                " + LS +
                      "    99999 Exampleton    " + LS +
                      "                        " + LS +
                      "                        " + LS +
                      "Numero contrat : 1999392" + LS +
                      "Numero Logique : 002    " + LS +
                      "Numero TPV : 12141962   " + LS +
                      "9999   20               " + LS +
                      "                        " + LS +
                      "  === JOURNAL CHEQUE ===" + LS +
                      "                        " + LS +
                      "le 03/10/14   a 15:29:03" + LS +
                      "TEST 1 CHPR BBB         " + LS +
                      "99 SAMPLETOWN L         " + LS +
                      "Commercant : 1234567890 " + LS +
                      "Terminal   : 12041962   " + LS +
                      "TOTALISATION EN : EUR   " + LS +
                      "                        " + LS +
                      "                        " + LS +
                      "------------------------" + LS +
                      "                        " + LS +
                      "06/05/14  17:41:08 00021" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "07/05/14  10:39:50 00022" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "07/05/14  10:49:24 00023" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "07/05/14  11:49:13 00001" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "07/05/14  12:01:07 00002" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "07/05/14  12:03:59 00003" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      " 07/05/14  12:06:01 0000" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;   99999   " + LS +
                      "                        " + LS +
                      "23/04/14  16:42:16 00001" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:32:46 00002" + LS +
                      "Debit          10.00 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:33:03 00003" + LS +
                      "Debit           9.00 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:33:15 00004" + LS +
                      "Debit           9.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:33:29 00005" + LS +
                      "Debit           8.50 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:35:11 00006" + LS +
                      "Debit           5.00 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:35:22 00007" + LS +
                      "Debit           5.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:35:42 00008" + LS +
                      "Debit           5.03 EUR" + LS +
                      " =0095551=800000000909? " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:36:08 00009" + LS +
                      "Debit           5.08 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:39:30 00010" + LS +
                      "Debit           5.08 EUR" + LS +
                      "=0018064=800000000909?  " + LS +
                      "000000000000;           " + LS +
                      "                        " + LS +
                      "23/04/14  17:41:23 00011" + LS +
                      "Debit           5.08 EUR" + LS +
                      "=0:1:249=:00000000909?  " + LS +
                      "00000000000::           " + LS +
                      "                        " + LS +
                      "23/04/14  17:43:07 00012" + LS +
                      "Debit           5.08 EUR" + LS +
                      "=0:1:249=:00000000909?  " + LS +
                      "00000000000::           " + LS +
                      "                        " + LS +
                      "23/04/14  17:46:19 00013" + LS +
                      "Debit           5.08 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;   123456  " + LS +
                      "                        " + LS +
                      "07/05/14  12:07:20 00005" + LS +
                      "Debit           5.01 EUR" + LS +
                      "=0095551=800000000909?  " + LS +
                      "000000000000;   99999   " + LS +
                      "                        " + LS +
                      "07/05/14  14:49:08 00006" + LS +
                      "Debit           7.01 EUR" + LS +
                      "=0095551=80000          ";

    // Listings/Totals ticket for local simulation
    LISTINGS_TOTALS_TICKET = "  JOURNAL TRANSACTIONS  " + LS +
                             "APPLICATION BANCAIRE EMV" + LS +
                             "                        " + LS +
                             "Le 03/10/14   a 15:03:34" + LS +
                             "DEMOSHOP                " + LS +
                             "    99999 Exampleton    " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "Numero contrat : 1999391" + LS +
                             "Numero Logique : 001    " + LS +
                             "Numero TPV : 12041962   " + LS +
                             "9999   10               " + LS +
                             "                        " + LS +
                             "03/10/2014      14:06:35" + LS +
                             "Debit    00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "028637 C1 4             " + LS +
                             "                        " + LS +
                             "   TOTAUX TRANSACTIONS  " + LS +
                             "APPLICATION BANCAIRE EMV" + LS +
                             "                        " + LS +
                             "Le 03/10/14   a 15:03:35" + LS +
                             "                        " + LS +
                             "DEMOSHOP                " + LS +
                             "    99999 Exampleton    " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "1999391                 " + LS +
                             "9999                    " + LS +
                             "10                      " + LS +
                             "12345678                " + LS +
                             "962  001                " + LS +
                             "                        " + LS +
                             "=== PARTIEL 1 ===       " + LS +
                             "NBR TRANSACTIONS : EUR: " + LS +
                             "Achat :         0001    " + LS +
                             "Rembt :         0000    " + LS +
                             "Annulees :      0000    " + LS +
                             "MONTANT EN EUR:         " + LS +
                             "Achat :          1.00   " + LS +
                             "Rembt :          0.00   " + LS +
                             "Annulees :       0.00   " + LS +
                             "                        " + LS +
                             "=== GENERAL ===         " + LS +
                             "NBR TRANSACTIONS : EUR: " + LS +
                             "Achat :        0001     " + LS +
                             "Rembt :        0000     " + LS +
                             "Annulees :     0000     " + LS +
                             "MONTANT EN EUR:         " + LS +
                             "Achat :          1.00   " + LS +
                             "Rembt :          0.00   " + LS +
                             "Annulees :       0.00   " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "  TICKET A CONSERVER    " + LS +
                             "                        " + LS +
                             "   JOURNAL TRANSACTIONS " + LS +
                             "APPLICATION SANS CONTACT" + LS +
                             "                        " + LS +
                             "Le 03/10/14   a 15:03:47" + LS +
                             "DEMOSHOP                " + LS +
                             "    99999 Exampleton    " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "Numero contrat : 1999100" + LS +
                             "Numero Logique : 001    " + LS +
                             "Numero TPV : 12041962   " + LS +
                             "9999   10               " + LS +
                             "                        " + LS +
                             "23/09/2014      10:53:03" + LS +
                             "Debit    00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "008133 S0 4             " + LS +
                             "                        " + LS +
                             "23/09/2014      15:29:40" + LS +
                             "Debit    00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "022311 S0 4             " + LS +
                             "                        " + LS +
                             "23/09/2014      15:37:15" + LS +
                             "Debit    00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "022331 S0 4             " + LS +
                             "                        " + LS +
                             "23/09/2014      15:39:44" + LS +
                             "Debit    00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "022332 S0 4             " + LS +
                             "                        " + LS +
                             "23/09/2014      15:50:44" + LS +
                             "Debit    00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "022334 S0 4 211825      " + LS +
                             "                        " + LS +
                             "23/09/2014      15:57:49" + LS +
                             "Debit    00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             " 022336 S0 4 515183     " + LS +
                             "                        " + LS +
                             "23/09/2014      16:00:41" + LS +
                             "Debit    00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "022337 S0 4 781310      " + LS +
                             "                        " + LS +
                             "23/09/2014      16:01:36" + LS +
                             "Credit   00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "022338 S0 4             " + LS +
                             "                        " + LS +
                             "23/09/2014      16:12:13" + LS +
                             "Annul.   00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "022339 S0 4 781310      " + LS +
                             "                        " + LS +
                             "26/09/2014      17:33:47" + LS +
                             "Credit   00000001.00 EUR" + LS +
                             "************8272   08/16" + LS +
                             "022421 S0 4             " + LS +
                             "                        " + LS +
                             "   TOTAUX TRANSACTIONS  " + LS +
                             "APPLICATION SANS CONTACT" + LS +
                             "                        " + LS +
                             "Le 03/10/14   a 15:03:47" + LS +
                             "                        " + LS +
                             "DEMOSHOP                " + LS +
                             "    99999 Exampleton    " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "1999100                 " + LS +
                             "9999                    " + LS +
                             "10                      " + LS +
                             "12345678                " + LS +
                             "962  001                " + LS +
                             "                        " + LS +
                             "=== PARTIEL 4 ===       " + LS +
                             "NBR TRANSACTIONS : EUR: " + LS +
                             "Achat :         0006    " + LS +
                             "Rembt :         0002    " + LS +
                             "Annulees :      0001    " + LS +
                             "MONTANT EN EUR:         " + LS +
                             "Achat :          6.00   " + LS +
                             "Rembt :          2.00   " + LS +
                             "Annulees :       1.00   " + LS +
                             "                        " + LS +
                             "=== GENERAL ===         " + LS +
                             "NBR TRANSACTIONS : EUR: " + LS +
                             "Achat :        0007     " + LS +
                             "Rembt :        0002     " + LS +
                             "Annulees :     0001     " + LS +
                             "MONTANT EN EUR:         " + LS +
                             "Achat :          7.00   " + LS +
                             "Rembt :          2.00   " + LS +
                             "Annulees :       1.00   " + LS +
                             "                        " + LS +
                             "  TICKET A CONSERVER    " + LS +
                             "                        " + LS +
                             "   JOURNAL TRANSACTIONS " + LS +
                             "    APPLICATION PLBS    " + LS +
                             "                        " + LS +
                             "Le 03/10/14   a 15:04:06" + LS +
                             "DEMOSHOP                " + LS +
                             "    99998 Sampleville   " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "Numero contrat : 1999393" + LS +
                             "Numero Logique : 003    " + LS +
                             "Numero TPV : 12241962   " + LS +
                             "9999   80               " + LS +
                             "                        " + LS +
                             "   TOTAUX TRANSACTIONS  " + LS +
                             "    APPLICATION PLBS    " + LS +
                             "                        " + LS +
                             "Le 03/10/14   a 15:04:06" + LS +
                             "                        " + LS +
                             "DEMOSHOP                " + LS +
                             "    99998 Sampleville   " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "1999393                 " + LS +
                             "9999                    " + LS +
                             "80                      " + LS +
                             "12345678                " + LS +
                             "962  003                " + LS +
                             "                        " + LS +
                             "=== PARTIEL 1 ===       " + LS +
                             "=== GENERAL ===         " + LS +
                             "                        " + LS +
                             "  TICKET A CONSERVER    " + LS +
                             "                        " + LS +
                             "   JOURNAL TRANSACTIONS " + LS +
                             "APPLICATION BANCAIRE VAD" + LS +
                             "                        " + LS +
                             "Le 03/10/14   a 15:03:20" + LS +
                             "DEMOSHOP                " + LS +
                             "    99999 Exampleton    " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "Numero contrat : 1999392" + LS +
                             "Numero Logique : 002    " + LS +
                             "Numero TPV : 12141962   " + LS +
                             "9999   20               " + LS +
                             "                        " + LS +
                             "   TOTAUX TRANSACTIONS  " + LS +
                             "APPLICATION BANCAIRE VAD" + LS +
                             "                        " + LS +
                             "Le 03/10/14   a 15:03:20" + LS +
                             "                        " + LS +
                             "DEMOSHOP                " + LS +
                             "    99999 Exampleton    " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "1999392                 " + LS +
                             "9999                    " + LS +
                             "20                      " + LS +
                             "12345678                " + LS +
                             "962  002                " + LS +
                             "                        " + LS +
                             "=== PARTIEL 1 ===       " + LS +
                             "=== GENERAL ===         " + LS +
                             "                        " + LS +
                             "  TICKET A CONSERVER    " + LS +
                             "                        " + LS +
                             "  === JOURNAL CHEQUE ===" + LS +
                             "                        " + LS +
                             "le 03/10/14   a 15:05:23" + LS +
                             "TEST 1 CHPR BBB         " + LS +
                             "99 SAMPLETOWN L         " + LS +
                             "Commercant : 1234567890 " + LS +
                             "Terminal   : 12041962   " + LS +
                             "TOTALISATION EN : EUR   " + LS +
                             "                        " + LS +
                             "                        " + LS +
                             "------------------------" + LS +
                             "                        " + LS +
                             "06/05/14  17:41:08 00021" + LS +
                             "Debit           7.01 EUR" + LS +
                             "=0095551=800000000909?  " + LS +
                             "000000000000;           " + LS +
                             "                        " + LS +
                             "07/05/14  10:39:50 00022" + LS +
                             "Debit           7.01 EUR" + LS +
                             "=0095551=800000000909?  " + LS +
                             "000000000000;           " + LS +
                             "                        " + LS +
                             "07/05/14  10:49:24 00023" + LS +
                             "Debit           7.01 EUR" + LS +
                             "=0095551=800000000909?  " + LS +
                             "000000000000;           " + LS +
                             "                        " + LS +
                             "07/05/14  11:49:13 00001" + LS +
                             "Debit           7.01 EUR" + LS +
                             "=0095551=800000000909?  " + LS +
                             "000000000000;           ";
  }


	/* Méthodes callbacks à simuler */
	
	
	/**
	 * Retour du scénario
	 */
	class ScenarioRet {
		/**
		 * True when runScenario received an accepted return from every item, or when
		 * doProcessC3Cmde ran no scenario at all. doProcessC3Cmde reads it once after dispatch to
		 * choose between the success block and the two failure branches. ScenarioRet is an inner
		 * class, so it can only be created inside instance methods such as runScenario and
		 * doProcessC3Cmde.
		 */
		boolean scenarioOk_;
		/**
		 * Return of the callback that failed the scenario, or the Integer 65 that doProcessC3Cmde
		 * stores after the tender-type "00" abort; null whenever the scenario succeeded.
		 */
		Object lastMethodRet_;
		
		/**
		 * Used by runScenario on failure so that lastRetInt can later tell a 65 return from every
		 * other rejected value.
		 */
		public ScenarioRet(boolean ok, Object lastRet) {
			scenarioOk_ = ok;
			lastMethodRet_ = lastRet;
		}
		
		/**
		 * Shorthand with no last return, so lastRetInt on it gives -1 and the abort branch is
		 * never chosen for it.
		 */
		public ScenarioRet(boolean ok) {
			this(ok, null);
		}
		
		/**
		 * Besides the final choice of response codes, doProcessC3Cmde also tests this inside the
		 * initialisation, autotest and abort branches.
		 */
		boolean scenarioOk() {
			return scenarioOk_;
		}
		
		/**
		 * Integer view of the last return: -1 when there is none or it is not an Integer,
		 * otherwise its value. doProcessC3Cmde compares the result with 65, so a timed-out 67, a
		 * rejected key such as 69, and -1 all fall through to the generic failure codes 0311 and
		 * 0004.
		 */
		int lastRetInt() {
			// The class test passes when the runtime class of the return is Integer; the cast
			// below relies on it.
			if(lastMethodRet_ == null || !lastMethodRet_.getClass().isAssignableFrom(Integer.class)) {
				return -1;
			}
			else {
				// Unboxes to int; the null test above keeps this from throwing
				// NullPointerException.
				return (Integer)lastMethodRet_;
			}
		}
	}

	/**
	 * Constructeur
	 * @param callbacks interface d'interrogation de l'application
	 * @param params paramètres de l'interface JC3Api
	 */
	public JC3ApiInterfaceSim(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		// Both constructors only forward to JC3ApiInterface2. All fields declared in this class
		// are static, so every instance plays the same scenario arrays; per-instance behaviour
		// comes from the inherited callbacks_, params_ and logger_ fields that runScenario and
		// doProcessC3Cmde read.
		super(callbacks, params, logger);
	}
	
	/**
	 * Constructeur
	 * @param callbacks interface d'interrogation de l'application
	 * @param params paramètres de l'interface JC3Api
	 */
	public JC3ApiInterfaceSim(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params) {
		// Same as the three-argument constructor but without a logger argument, leaving that
		// choice to JC3ApiInterface2.
		super(callbacks, params);
	}

	
	
	
	
	/**
	 * Builds a display(msg, wait) item whose accepted-return list is null, so checkRetval accepts
	 * any return and runScenario moves on after a single call. The wait code is boxed because
	 * Method.invoke takes Object arguments and unboxes it again for the int parameter. The 50000
	 * ms default timeout from the three-argument constructor is never consulted for these items,
	 * since a rejection is impossible.
	 */
	protected static ScenarioItem getScenarioItemDisplay(String msg, int wait) {
		return new ScenarioItem(CB_DISPLAY, new Object[] {msg, new Integer(wait)},
												null);
	}
	
	/**
	 * Wait code 0, used for most intermediate progress messages; the only pause after such an item
	 * is the random delay of up to 499 ms that runScenario adds after every item.
	 */
	protected static ScenarioItem getScenarioItemDisplayWaitNone(String msg) {
		return getScenarioItemDisplay(msg, 0);
	}
	
	/**
	 * Wait code 1, used for the " SIGNATURE" prompt in the double-authentication and ISO2
	 * scenarios and for the first key prompt of the autotest; this class does no waiting of its
	 * own for it.
	 */
	protected static ScenarioItem getScenarioItemDisplayWaitKey(String msg) {
		return getScenarioItemDisplay(msg, 1);
	}
	
	/**
	 * Wait code 2, used for the last message of most scenarios and for each autotest display line;
	 * doProcessC3Cmde also passes 2 directly when it shows "ABANDON".
	 */
	protected static ScenarioItem getScenarioItemDisplayWait1Sec(String msg) {
		return getScenarioItemDisplay(msg, 2);	
	}
	
	/**
	 * Wait code 129, used by autotest prompts that are each followed by a getKey item expecting
	 * 18.
	 */
	protected static ScenarioItem getScenarioItemDisplayWaitVal(String msg) {
		return getScenarioItemDisplay(msg, 129);
	}
	
	/**
	 * Wait code 130, used by the autotest prompt that is followed by a getKey item expecting 65.
	 */
	protected static ScenarioItem getScenarioItemDisplayWaitAnn(String msg) {
		return getScenarioItemDisplay(msg, 130);
	}
	
	/**
	 * Wait code 132, used by the autotest prompt that is followed by a getKey item expecting 69.
	 */
	protected static ScenarioItem getScenarioItemDisplayWaitCor(String msg) {
		return getScenarioItemDisplay(msg, 132);
	}
	
	/**
	 * Wait code 136, used by the three autotest digit prompts, followed in turn by getKey items
	 * expecting 49, 50 and 51.
	 */
	protected static ScenarioItem getScenarioItemDisplayWaitNum(String msg) {
		return getScenarioItemDisplay(msg, 136);
	}
	
	/**
	 * Wait code 131, used by every void confirmation prompt in the card, keyed, ISO2, Y and cheque
	 * void scenarios, each followed by a getKey item expecting 18.
	 */
	protected static ScenarioItem getScenarioItemDisplayWaitValOrAnn(String msg) {
		return getScenarioItemDisplay(msg, 131);
	}
	
	/**
	 * Calls getKey() and accepts only the given code, with the default 50000 ms timeout and no
	 * forgiveness. A return of 67 makes runScenario call again every 300 ms until 50000 ms have
	 * passed and then fail; any other wrong value fails the scenario at once and is kept, so a 65
	 * is reported as an abort.
	 */
	protected static ScenarioItem getScenarioItemGetKey(int key) {
		return new ScenarioItem(CB_GETKEY, null, new Object[] {new Integer(key)});
	}
	
	/**
	 * General key item. The keys are boxed because checkRetval compares them with equals against
	 * the Integer that invoke returns, and retval_ has to be an Object array. An empty keys array
	 * gives a non-null but empty accepted list, so every non-null return is rejected; a null array
	 * throws NullPointerException while the item is being built.
	 */
	protected static ScenarioItem getScenarioItemGetKeysTimeout(int[] keys, long timeout, boolean ignoreTimeout) {
		// One slot per key in the same order as keys; order does not matter to checkRetval, which
		// only tests membership.
		Object[] intKeys = new Object[keys.length];
		for(int i = 0; i < keys.length; i++) {
			intKeys[i] = new Integer(keys[i]);
		}
		// The timeout is in milliseconds and runScenario measures it from this item's first getKey
		// call, not from the start of the scenario.
		return new ScenarioItem(CB_GETKEY, null,
									intKeys,
									timeout,
									ignoreTimeout);
	}
	
	/**
	 * Single-key form used by every card-insertion step as (18, 5000, true): while getKey returns
	 * 67 runScenario retries every 300 ms, and once about 5000 ms have passed it moves to the next
	 * item as if the key had come.
	 */
	protected static ScenarioItem getScenarioItemGetKeyTimeout(int key, long timeout, boolean ignoreTimeout) {
		return getScenarioItemGetKeysTimeout(new int[] {key}, timeout, ignoreTimeout);
	}
	
	// 18: valeur de retour attendue de la callback
	protected static ScenarioItem getScenarioItemGetSecurity() {
		// Calls getSecurity() and accepts only 18, the value named by the comment above. Unlike
		// the insertion steps it keeps the default 50000 ms timeout without forgiveness, so
		// repeated 67 returns keep it polling for up to 50 seconds before the scenario fails.
		return new ScenarioItem(CB_GETSECURITY, null,
												new Object[] {new Integer(18)});
	}
	
	protected static ScenarioItem getScenarioItemGetSalesConfirmation() {
		// Calls getSalesConfirmation() and, like the security item, accepts only 18 under the
		// default timeout rules.
		return new ScenarioItem(CB_GETSALESCONFIRMATION, null,
												new Object[] {new Integer(18)});
	}
	
	protected static ScenarioItem getScenarioItemGetString(String title) {
		// The prompt is the title, the int argument is 4 * 10 = 40, and only a return of 18
		// passes. The StringBuffer is created once when the item is built; because the items sit
		// in static arrays, every later run of the same scenario hands the callback that same
		// buffer.
		return new ScenarioItem(CB_GETSTRING, new Object[] {new StringBuffer(), new Integer(4 * 10), title},
												new Object[] {new Integer(18)});
	}
	
	protected static ScenarioItem getScenarioItemPrintTicket(String path, String tickName, String data) {
		// Declared outside the try so the finally block can close it; it stays null when the
		// FileWriter constructor itself throws.
		FileWriter fw = null;
		// With path "." the file lands in the process's working directory, which is what the
		// built-in scenarios use.
		String filePath = path + "/" + tickName;
		try {
			// FileWriter encodes with the platform's default charset and replaces any existing
			// file of the same name.
			fw = new FileWriter(filePath);
			// The text is written as given, including the platform line separators that LS put
			// into the ticket constants.
			fw.write(data);
		}
		catch(IOException ioe) {
			// A null item makes runScenario log a warning and skip this step instead of failing
			// the scenario; the finally block still closes the writer first.
			return null;
		}
		finally {
			// An error on close is swallowed and the item below is still returned.
			if(fw != null) {
				try {
					fw.close();
				}
				catch(IOException ioe) {}
			}
		}
		// The item carries only the file path and has no accepted-return list, so any return from
		// printTicket passes.
		return new ScenarioItem(CB_PRINTTICKET, new Object[] {filePath},
												null);
	}
	
	
	
	/**
	 * Création d'un tableau de scénario pour l'envoi de transactions
	 * @param nTrsx nombre de transactions à envoyer (1 à 3)
	 * @return tableau d'item de scénario
	 */
	protected static ScenarioItem[] getScenarioSendOffline(int nTrsx) {
		// Builds the offline-transfer scenario from nTrsx: 1 gives one "003" message, 2 adds
		// "002", and 3 or more add "001" and "TRANSFERT REUSSI", so 5 also yields four items. Zero
		// or a negative count yields an empty array, which runScenario reports as failure;
		// doProcessC3Cmde only calls this with a positive count or with 3. The raw List needs the
		// typed toArray call at the end.
		List scenarioItems = new ArrayList();
		if(nTrsx > 0) {
			scenarioItems.add(getScenarioItemDisplayWaitNone("ENREGIST.    003    EN COURS"));
		}
		if(nTrsx > 1) {
			scenarioItems.add(getScenarioItemDisplayWaitNone("ENREGIST.    002    EN COURS"));
		}
		// Only this third step adds the success message, so counts of 1 or 2 end without
		// "TRANSFERT REUSSI".
		if(nTrsx > 2) {
			scenarioItems.add(getScenarioItemDisplayWaitNone("ENREGIST.    001    EN COURS"));
			scenarioItems.add(getScenarioItemDisplayWaitNone("TRANSFERT REUSSI"));
		}
		// Passing a zero-length ScenarioItem array makes toArray allocate a correctly typed array
		// of the list's size, which is what makes the cast valid.
		return (ScenarioItem[])scenarioItems.toArray(new ScenarioItem[0]);
	}
	
	/**
	 * Pads a field with trailing spaces to 24 characters, the TICKET_WIDTH value written as a
	 * literal. "DEBIT" (5 characters) gains 19 spaces; strings of 24 or more characters and null
	 * come back unchanged. Callers building multi-line titles pad each part separately before
	 * joining with LS, so each part fills one ticket line.
	 */
	protected static String toTicketWidth(String ticketField) {
		String ticketField2 = ticketField;
		// The null test guards the length call, so a null field skips the loop and is returned as
		// null.
		while(ticketField2 != null && ticketField2.length() < 24) {
			ticketField2 = ticketField2.concat(" ");
		}
		return ticketField2;
	}

	/**
	 * Plays a scenario against the application callbacks in array order. Each item is called until
	 * checkRetval accepts its return, a 67 return exhausts its timeout, or another return is
	 * rejected. Reflection and interrupt exceptions are passed on to doProcessC3Cmde, whose catch
	 * block turns them into a failed scenario. The result is success only after every item has
	 * been handled.
	 */
	protected ScenarioRet runScenario(ScenarioItem[] scenarioItems) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InterruptedException {
		ScenarioRet ret;
		
		// Null arises when the static callback lookups failed and the scenario was never built;
		// null and empty are both reported as failure without any callback being invoked.
		if(scenarioItems == null || scenarioItems.length == 0) {
			logger_.warn("Scenario is empty, nothing to run...");
			ret = new ScenarioRet(false);
		}
		else {
			// Declared once for the whole loop; timeout is recomputed on every 67 return.
			long timeout;
			ScenarioItem scenarioItem;
			Object[] params;
			Method method;
			// Drives only the pause between items, so two runs of a scenario make the same calls
			// but take different times.
			Random random = new Random();
			// Items are played strictly in array order; a later item never runs after an earlier
			// one has failed.
			for(int i = 0; i < scenarioItems.length; i++) {
				scenarioItem = scenarioItems[i];
				// Null items come from failed ticket-file writes and items with a null method from
				// a failed lookup; both are skipped and neither fails the scenario.
				if(scenarioItem != null && (method = scenarioItem.getMethod()) != null) {
					// The same params array is reused on every retry and every run; key, security
					// and confirmation items pass null.
					params = scenarioItem.getParams();
					Object lastRet;
					// Start time for this item, taken before the first call, so the 300 ms retry
					// sleeps count against the item's timeout.
					long t0 = System.currentTimeMillis();
					// With no callbacks object the loop body never runs: nothing is invoked, the
					// item counts as done, and the scenario still ends in success after its random
					// pauses.
					while(callbacks_ != null) {
						// An exception thrown inside the callback arrives wrapped in
						// InvocationTargetException and ends the whole command through
						// doProcessC3Cmde's catch block.
						lastRet = method.invoke(callbacks_, params);
						// A null return, which is what invoke gives for a void method, is accepted
						// without consulting the item's accepted list; a non-null return must
						// appear in that list when the list exists.
						if(lastRet != null && !scenarioItem.checkRetval(lastRet)) {
							// 67: pas encore de touche, on réessaie jusqu'à expiration du délai
							if(lastRet.getClass().isAssignableFrom(Integer.class) && ((Integer)lastRet).equals(new Integer(67))) {
								// Time left for this item. With timeout 5000, a 67 arriving 4900
								// ms after t0 leaves 100 ms, so the loop sleeps 300 ms and calls
								// again; the next 67 at about 5200 ms gives -200 and ends the
								// wait.
								timeout = t0 + scenarioItem.getTimeout() - System.currentTimeMillis();
								// Only a positive remainder allows another sleep; zero already
								// counts as expired.
								if(timeout > 0) {
									// Logs the remaining time at debug level on every retry, so a
									// long wait produces one line per 300 ms.
									logger_.debug("Waiting for a key... (" + timeout + "ms)");
									// Fixed polling interval; even a timeout shorter than 300 ms
									// still allows one extra call after the sleep.
									Thread.sleep(300);
								}
								else {
									// Items built with ignoreTimeout true, such as the
									// card-insertion steps, treat an expired wait as success and
									// continue with the next item.
									if(scenarioItem.ignoreTimeout()) {
										// Leaves only the retry loop; the random pause below still
										// runs before the next item.
										break;
									}
									else {
										// Logs the configured timeout and the item index so the
										// failing step can be found in the scenario array.
										logger_.warn("Get key timeout expired (" + scenarioItem.getTimeout() + " ms)" + ", error in scenario item " + i);
										// The 67 is kept as the last return, so lastRetInt gives
										// 67 and doProcessC3Cmde reports the generic failure codes
										// rather than the abort codes.
										return new ScenarioRet(false, lastRet);
									}
								}
								// Repeats the call after the sleep with t0 unchanged, so the
								// deadline does not move.
								continue;
							}
							// Any other rejected return ends the scenario immediately; the
							// remaining items are not played.
							logger_.warn("Error in scenario item " + i);
							// Keeping lastRet lets a rejected 65 from getKey reach the abort
							// branch of doProcessC3Cmde.
							return new ScenarioRet(false, lastRet);
						}
						else {
							// Accepted return, either listed in retval_ or null: stop retrying
							// this item.
							break;
						}
					}
					// Pause of 0 to 499 ms after each item that has a method, whether or not a
					// callback was invoked; an interrupt here throws InterruptedException to the
					// caller.
					Thread.sleep(random.nextInt(500));
				}
				else {
					// A skipped item does not change the outcome; the loop continues with the next
					// one.
					logger_.warn("No method defined in scenario item " + i + ", initialization error ?");
				}
				
			}
			// Reached only when no item returned early, so every item was accepted, timed out with
			// forgiveness, or was skipped.
			ret = new ScenarioRet(true);
		}
		return ret;
	}
	
	
	/**
	 * Fills a ticket template with transaction data. Each marker is replaced only when its value
	 * passes the checks below, so a marker whose value is missing or has the wrong length is
	 * printed as written. Replacement uses String.replaceAll, so every occurrence of a marker or
	 * date pattern changes, not just the first. Customer tickets are formatted with fullCardNumber
	 * false and merchant tickets with true.
	 */
	protected String formatPaymentTicket(boolean fullCardNumber, 
						String template, 
						String operation, 
						String amountEstimated, 
						String amount, 
						String tpvNumber, 
						Date date, 
						String pan, 
						String dateExpiration,
						String serviceCode,
						String authNumber,
						String folderNumber) {
		String ticket;
		// A null template gives a null ticket; doProcessC3Cmde only calls this with a template
		// that is not null.
		if(template == null) {
			ticket = null;
		}
		else {
			// Without a date the "dd/MM/yy" and "HH:mm:ss" patterns stay in the text as written.
			if(date != null) {
				// The placeholder text equals the SimpleDateFormat pattern, so each placeholder
				// becomes day, month and two-digit year. Templates that also print a standalone
				// "dd/MM/yy" line, such as the preauth close tickets, receive the current date
				// there as well.
				ticket = template.replaceAll("dd/MM/yy", new SimpleDateFormat("dd/MM/yy").format(date));
				// Same substitution for the time, formatted on a 24-hour clock.
				ticket = ticket.replaceAll("HH:mm:ss", new SimpleDateFormat("HH:mm:ss").format(date));
			}
			else {
				// No date: the template is used as the starting text unchanged.
				ticket = template;
			}
			
			// Merchant copies get the PAN as given; customer copies get the result of
			// JC3ApiUtils.b13Pan. A null PAN leaves <PAN> in the ticket.
			if(pan != null) {
				ticket = ticket.replaceAll("<PAN>", fullCardNumber ? pan : JC3ApiUtils.b13Pan(pan));
			}
			// The expiry must have four characters and is printed with its halves swapped around a
			// slash: "1234" becomes "34/12", and the ISO2 fallback "????" becomes "??/??".
			if(dateExpiration != null && dateExpiration.length() == 4) {
				// The indexOf test skips the regular-expression replacement when the template has
				// no expiry marker.
				if(ticket.indexOf("<EXPIRYDATE>") != -1) {
					ticket = ticket.replaceAll("<EXPIRYDATE>", dateExpiration.substring(2, 4) + "/" + dateExpiration.substring(0, 2));
				}
			}
			// Only a three-character service code is printed. servCode is null on the keyed paths,
			// which leaves the marker untouched, and the keyed templates do not contain it.
			if(serviceCode != null && serviceCode.length() == 3) {
				if(ticket.indexOf("<SERVICECODE>") != -1) {
					ticket = ticket.replaceAll("<SERVICECODE>", serviceCode);
				}
			}
			// Keeps the last three of eight characters: a terminal number "00000123" prints as
			// "123". Any other length leaves <TPV> in the ticket.
			if(tpvNumber != null && tpvNumber.length() == 8) {
				ticket = ticket.replaceAll("<TPV>", tpvNumber.substring(5, 8));
			}
			// Only a six-character authorisation number replaces <AUTHNUMBER>; any other value
			// leaves the marker as written.
			if(authNumber != null && authNumber.length() == 6) {
				ticket = ticket.replaceAll("<AUTHNUMBER>", authNumber);
			}
			// Default shown when no amount is given or it starts with a space, as on the
			// preauth-open path where ticketAmount is null.
			String sAmount = "1,00";
			// The amount is a count of cents: "10005" parses to 10005 and prints as "100,05", and
			// "00001500" parses to 1500 and prints as "15,00". A non-numeric amount throws
			// NumberFormatException, which leaves doProcessC3Cmde because this call happens after
			// its try block.
			if(amount != null && amount.charAt(0) != ' ') {
				int amountCents = Integer.parseInt(amount);
				// %02d keeps two cent digits, so 7 cents prints as "0,07".
				sAmount = String.format("%d,%02d", new Object[] { new Integer(amountCents / 100), new Integer(amountCents % 100)});
			}
			// Always applied, so every <AMOUNT> marker is filled; "100,05" becomes "100,05EUR",
			// with no space before the currency, padded to 24 characters.
			ticket = ticket.replaceAll("<AMOUNT>", toTicketWidth(sAmount + "EUR"));
			// Estimated amount for preauth tickets; the close path passes "12000", printed as
			// "120,00EUR". When it is null the <AMOUNTEST> marker stays in the ticket.
			if(amountEstimated != null && amountEstimated.charAt(0) != ' ') {
				int amountEstimatedCents = Integer.parseInt(amountEstimated);
				ticket = ticket.replaceAll("<AMOUNTEST>", toTicketWidth(String.format("%d,%02d", new Object[] { new Integer(amountEstimatedCents / 100), new Integer(amountEstimatedCents % 100)}) + "EUR"));
			}
			// The title may span several 24-character lines joined by LS, as doProcessC3Cmde
			// builds for preauth and duplicate operations.
			if(operation != null) {
				ticket = ticket.replaceAll("<OPERATION>", operation);
			}
			// Only a twelve-character folder number is printed; other lengths leave <FOLDERNUMBER>
			// as written.
			if(folderNumber != null && folderNumber.length() == 12) {
				ticket = ticket.replaceAll("<FOLDERNUMBER>", folderNumber);
			}
		}
		// Null only when the template was null; otherwise the template with whatever markers
		// passed their checks replaced.
		return ticket;
	}


	/**
	 * The simulation has no PCL layer, so callers always receive null.
	 */
	public PclApiInterface getPclApiInterface() {
		return null;
	}


	/**
	 * The simulation has no C3Net layer either, so callers always receive null.
	 */
	public C3NetInterface getC3NetInterface() {
		return null;
	}
	
	/**
	 * Fixed name that identifies this simulator among the interface implementations.
	 */
	public String getInterfaceName() {
		return "C3SIM";
	}

    /**
     * C3 emulation function: runs the simulated scenario matching the command
     * and fills the response, including the payment tickets.
     * @param c3Cmd The input command
     * @return The output command
     */
    @Override
    public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3Cmd) {
        // Set by branches whose response is complete without card data and tickets; after a
        // successful scenario it makes the success block stop after the error string and terminal
        // number.
        boolean noTicket = false;
        // A branch that sets this gets only error string 0128 in the response, whatever its
        // scenario returned.
        boolean unknownCommand = false;
        // Selects the cheque filling in the success block: the CMC7 echo and no card data.
        boolean chequeTicket = false;
        // Selects the card-X filling, whose card data is driven by the command's ticket number.
        boolean cardXTicket = false;
        // Selects the preauth handling in the card block: folder number, invoice type and the
        // preauth templates.
        boolean preauthTicket = false;
        // Printed in place of <OPERATION>. Branches that do not set it, such as a preauth with an
        // invoice type other than "1", "3", "6" or "8", print "???" on a ticket built from the
        // default customer template.
        String ticketTitle = "???";
       	// Starts as success so that branches which run no scenario, such as the card read or the
       	// version request, still reach the success block.
       	ScenarioRet scenarioRet = new ScenarioRet(true);

        // The command fields are read before the try block, so a failure here, such as a tender or
        // reader type shorter than one character making substring throw, leaves this method
        // instead of producing an error response.
        String cmdOperation = c3Cmd.getcOperation();
        String cmdTenderType = c3Cmd.getcTenderType();
        // Only the first character of the tender type selects the console and report sub-commands,
        // while the administration and abort branches compare the whole field.
        String cmdTenderType_s = c3Cmd.getcTenderType().substring(0, 1);
        String id_autotest = c3Cmd.getcAutoType();
        // Every reader-type test below compares only this first character.
        String cmdReaderType = c3Cmd.getcReaderType().substring(0, 1);
        String cmdTypeFacture = c3Cmd.getcTypeFacture();
        JC3ApiC3Rspn c3Rspn;
        // The extended response type lets the card read branch add the card-holder name and track
        // 1 data.
        if (!params_.isC3ApiExtended()) {
            c3Rspn = new JC3ApiC3Rspn();
        } else {
            c3Rspn = new JC3ApiC3RspnExt();
        }
        // Everything from the dispatch to the end of the branches is guarded: any exception
        // becomes a failed ScenarioRet, so the caller gets error 0311 and response code 0004.
        try {
            // Operation branches are tested in order and the first equal one wins. This one plays
            // the initialisation messages and sets the second user-data field only if they all
            // pass.
            if (cmdOperation.equals("")) {
                noTicket = true;
                scenarioRet = runScenario(SCENARIO_INIT);
                // The first user-data field is set even when the initialisation scenario failed.
                c3Rspn.setcUserData1("");
                if (scenarioRet.scenarioOk()) {
                    c3Rspn.setcUserData2("");
                }
            } else if (cmdOperation.equals("")) {
                // Card read: no scenario runs and the reply depends on the first character of the
                // reader type.
                noTicket = true;
                if (cmdReaderType.equals("0")) {
                    c3Rspn.setcIso2("");
                } else if (cmdReaderType.equals("1")) {
                } else if (cmdReaderType.equals("2")) {
                } else if (cmdReaderType.equals("3") || cmdReaderType.equals("4")) {
                    // The card-holder name and track 1 are set only in extended mode, where the
                    // response was created as JC3ApiC3RspnExt, so the casts below cannot fail.
                    if (params_.isC3ApiExtended()) {
                        // The same name is stored as its own field and embedded between the '^'
                        // separators of the track 1 string.
                        String cardHolderName = "CARTE DE DEVELOPPEMENT";
                        ((JC3ApiC3RspnExt) c3Rspn).setcExtensionCardHolderName(cardHolderName);
                        ((JC3ApiC3RspnExt) c3Rspn).setcExtensionIso1("%B5017670202034542^" +
                                cardHolderName +
                                "    ^1212901900000000000000000000000?I");
                    }
                    // Reader type "3" also returns ISO2 data, while "4" returns only the extended
                    // fields.
                    if (cmdReaderType.equals("3")) {
                        c3Rspn.setcIso2("");
                    }
                } else if (!cmdReaderType.equals(" ")) {
                    // A space is accepted with no card data at all; any other unlisted reader type
                    // makes this an unknown command.
                    unknownCommand = true;
                }
            } else if (cmdOperation.equals("")) {
                // Version request: returns VERSION_TICKET as the customer ticket without playing
                // any scenario.
                noTicket = true;
                c3Rspn.setcIso2("");
                c3Rspn.setCustomerTicket(VERSION_TICKET);
            } else if (cmdOperation.equals("")) {
                // Console, download, transparent and save/clear requests
                noTicket = true;
                // Console sub-commands, each selected by the first tender-type character; none of
                // them produces a payment ticket.
                if (cmdTenderType_s.equals("")) {
                    // A display request is only logged with its trimmed text; nothing is shown
                    // through the callbacks.
                    logger_.info("Display msg : `" + c3Cmd.getcUserData1().trim() + "'");
                } else if (cmdTenderType_s.equals("")) {
                    // The text of an input request starts after the first four characters of the
                    // CMC7 field, so a field of four characters or fewer logs nothing.
                    String cmdCmc7 = c3Cmd.getcCmc7().trim();
                    if (cmdCmc7.length() > 4) {
                        logger_.info("Input msg : `" + cmdCmc7.substring(4) + "'");
                    }
                    // The reply to an input request is a fixed option label whatever was asked.
                    c3Rspn.setcOptionLibelle("41234");
                } else if (cmdTenderType_s.equals("")) {
                	// Sub-command answered only with response code "0000".
                	c3Rspn.setcResponseCodeStr("0000");
                } else if (cmdTenderType_s.equals("")) {
                	// Sub-command answered only with the same fixed option label as the input
                	// request.
                	c3Rspn.setcOptionLibelle("41234");
                } else if (cmdTenderType_s.equals("")) {
                	// Extended version request: returns VERSION_TICKET_EXT as the customer ticket.
                	c3Rspn.setCustomerTicket(VERSION_TICKET_EXT);
                } else if (cmdTenderType_s.equals("")) {
                    // Echoes user data 1 and chooses user data 2 from whether the trimmed input is
                    // blank.
                    c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                    if (c3Cmd.getcUserData1().trim().equals("")) {
                        c3Rspn.setcUserData2("");
                    } else {
                        c3Rspn.setcUserData2("");
                    }
                } else if (cmdTenderType_s.equals("")) {
                    // Transparent open: plays card insertion with a forgiving 5000 ms key wait and
                    // returns an empty APDU.
                    scenarioRet = runScenario(SCENARIO_TRANSPARENT_OPEN);
                    c3Rspn.setApdu(new byte[] { });
                    c3Rspn.setcUserData2("");
                } else if (cmdTenderType_s.equals("")) {
                    // Transparent exchange: the request APDU is logged as hex when present and
                    // answered with an empty APDU.
                    scenarioRet = runScenario(SCENARIO_TRANSPARENT_EXEC);
                    if (c3Cmd.getApdu() != null) {
                      	logger_.info("APDU request :" +
                        		LogUtil.getBinaryToHexDump(c3Cmd.getApdu(), 0, c3Cmd.getApdu().length));
                    }
                    c3Rspn.setApdu(new byte[] { });
                    // The APDU is read back from the response just filled, so the log shows
                    // exactly what the caller receives.
                    logger_.info("APDU response :" +
                    		LogUtil.getBinaryToHexDump(c3Rspn.getApdu(), 0, c3Rspn.getApdu().length));
                    // User data 1 is echoed so the caller can match the reply to its request.
                    c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                    c3Rspn.setcUserData2("");
                } else if (cmdTenderType_s.equals("")) {
                    // Transparent close: only shows " RETIREZ CARTE" and fills nothing else.
                    scenarioRet = runScenario(SCENARIO_TRANSPARENT_CLOSE);
                } else if (cmdTenderType_s.equals("")) {
                    // Transparent print: the first option character says how to log the ticket
                    // bytes. Without ticket bytes the option is not read and the result is that of
                    // the print scenario.
                    scenarioRet = runScenario(SCENARIO_TRANSPARENT_PRINT);
                    if (c3Cmd.getTicket() != null) {
                    	// charAt(0) throws on an option of length 0; the surrounding try turns
                    	// that into a failed command.
                    	char print = c3Cmd.getcOption().charAt(0);
                    	// "1" logs the bytes as text converted by JC3ApiUtils.unix2Dos, "2" logs
                    	// them as a hex dump, and any other character marks the command as failed
                    	// even though the scenario passed.
                    	if (print == '1') {
                    		logger_.info("Sale receipt to print :" +
                    			LS +
                        		JC3ApiUtils.unix2Dos(new String(c3Cmd.getTicket())));
                    	} else if (print == '2') {
                    		logger_.info("Sale bitmap to print :" +
                            		LogUtil.getBinaryToHexDump(c3Cmd.getTicket(),
                            				                   0,
                            				                   c3Cmd.getTicket().length));
                    	} else {
                    		scenarioRet = new ScenarioRet(false);
                    	}
                    }
                    // User data 1 is echoed whether or not printing succeeded.
                    c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                } else if (cmdTenderType_s.equals("") &&
                		   c3Cmd.getcOption().charAt(0) == 'C') {
                	// Key-value lookup: the trimmed contents of both user-data fields plus
                	// "=value" form the reply, split at 32 characters.
                	String data = c3Cmd.getcUserData1().trim() + c3Cmd.getcUserData2().trim() + "=value";
                	// Example: a 30-character key gives 36 characters, 32 in user data 1 and the
                	// last 4 in user data 2; 32 characters or fewer leave user data 2 unset.
                	if (data.length() > 32) {
                    	c3Rspn.setcUserData1(data.substring(0, 32));
                		c3Rspn.setcUserData2(data.substring(32));
                	} else {
                    	c3Rspn.setcUserData1(data);
                	}
                } else if (cmdTenderType_s.equals("") &&
                        c3Cmd.getcOption().charAt(0) == 'C') {
                	// This sub-command echoes both user-data fields unchanged.
                	c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                	c3Rspn.setcUserData2(c3Cmd.getcUserData2());
                } else {
                    // Any other first character, or a matching character whose option is not 'C',
                    // is an unknown command.
                    unknownCommand = true;
                }
            } else if (cmdOperation.equals("")) {
                // Terminal administration, selected by tender type
                noTicket = true;
                // "01" plays SCENARIO_DOWNLOAD_REMOTE, the two-message remote download.
                if (cmdTenderType.equals("01")) {
                    scenarioRet = runScenario(SCENARIO_DOWNLOAD_REMOTE);
                } else if (cmdTenderType.equals("03")) {
                    // "03" plays the longer local download with its module messages.
                    scenarioRet = runScenario(SCENARIO_DOWNLOAD_LOCAL);
                } else if (cmdTenderType.equals("04")) {
                    // "04" runs the autotest, which needs the callbacks to return exactly the
                    // scripted keys in order.
                    scenarioRet = runScenario(SCENARIO_AUTOTEST);
                    // On failure the error text is shown with wait code 1 before the response
                    // carries the failure codes.
                    if (!scenarioRet.scenarioOk() && callbacks_ != null) {
                        callbacks_.display("ATTENTION ERREUR", 1);
                    }
                } else if (cmdTenderType.equals("07")) {
                    // "07" plays the single ping message.
                    scenarioRet = runScenario(SCENARIO_PING);
                } else if (cmdTenderType.equals("13")) {
                    // "13" transfers stored transactions; user data 1 is echoed back.
                    c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                    c3Rspn.setcCardType("");
                    // A count in user data 1 limits how many records are sent; a leading space
                    // means all three.
                    if (c3Cmd.getcUserData1().charAt(0) != ' ') {
                        // A non-numeric count throws NumberFormatException, which the catch block
                        // turns into a failed command.
                        int count = Integer.parseInt(c3Cmd.getcUserData1().trim());
                        if (count > 0) {
                            // Example: count 2 plays two messages and answers "2/1"; count 5 plays
                            // four messages and answers "3/0".
                            scenarioRet = runScenario(getScenarioSendOffline(count));
                            // sent / remaining, out of 3
                            c3Rspn.setcUserData2((count > 3 ? "3" : String.valueOf(count)) + "/"
                                    + (count > 3 ? "0" : String.valueOf(3 - count)));
                        } else {
                            // A count of 0 or less plays nothing, answers "0/3" and still
                            // succeeds.
                            c3Rspn.setcUserData2("0/3");
                        }
                    } else {
                        // All three records are sent and reported as done.
                        scenarioRet = runScenario(getScenarioSendOffline(3));
                        c3Rspn.setcUserData2("3/0");
                    }
                } else {
                    // Any other administration tender type is an unknown command.
                    unknownCommand = true;
                }
            } else if (cmdOperation.equals("")) {
                // Debit: cheque tender uses the cheque scenarios; card debit picks a scenario from
                // the reader type and then from the amount in cents.
                if (cmdTenderType_s.equals("")) {
                    chequeTicket = true;
                    // Reader "1" uses the CMC7 variant, which has no insertion prompt.
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_CHEQUE_CMC7);
                    } else {
                        scenarioRet = runScenario(SCENARIO_DEBIT_CHEQUE);
                    }
                } else {
                    // Title for card debits only; cheque debits keep "???" but their filling does
                    // not use it.
                    ticketTitle = toTicketWidth("DEBIT");
                    if (cmdReaderType.equals("1")) {
                        // Reader "1" is keyed entry and needs no insertion or PIN step.
                        scenarioRet = runScenario(SCENARIO_DEBIT_VAD);
                    } else if (cmdReaderType.equals("2")) {
                        // Reader "2" uses the ISO2 scenario with a signature prompt.
                        scenarioRet = runScenario(SCENARIO_DEBIT_ISO2);
                    } else {
                        // The amount must parse as an int; a blank or non-numeric value throws and
                        // fails the command through the catch block.
                        int amount = Integer.parseInt(c3Cmd.getcAmount());
                        // Strictly above 80000, so exactly 80000 takes the default scenario. The
                        // special amounts 10002, 10005 and 10012 equal the PAY_PP_ constants, and
                        // the success block applies the matching tickets with the same tests.
                        if (amount > 80000) {
                            scenarioRet = runScenario(SCENARIO_DEBIT_DOUBLE_AUTHENT);
                        } else if (amount == 10002) {
                            // 10002 plays the bank-call scenario, which asks for two keys, prints
                            // a phone-call ticket file and asks for an authorisation number.
                            scenarioRet = runScenario(SCENARIO_DEBIT_BANKCALL);
                        } else if (amount == 10005) {
                            // 10005 plays the forcing scenario with two confirmation keys.
                            scenarioRet = runScenario(SCENARIO_DEBIT_FORCED);
                        } else if (amount == 10012) {
                            // 10012 plays the refusal scenario; it succeeds, and the refusal codes
                            // are set later.
                            scenarioRet = runScenario(SCENARIO_DEBIT_REFUSED);
                        } else {
                            scenarioRet = runScenario(SCENARIO_DEBIT);
                        }
                    }
                }
            } else if (cmdOperation.equals("")) {
                // Card-X: plays insertion and waiting only; the success block fills its card data
                // from the command's ticket number.
                cardXTicket = true;
                scenarioRet = runScenario(SCENARIO_DEBIT_X);
            } else if (cmdOperation.equals("")) {
                // Tender type "00" aborts: the removal message is played and a successful run is
                // replaced by a failure carrying 65, which the response block reports as an abort.
                if (cmdTenderType.equals("00")) {
                    noTicket = true;
                    scenarioRet = runScenario(SCENARIO_ABORT_X);
                    if (scenarioRet.scenarioOk()) {
                        // reported as a user abort
                        scenarioRet = new ScenarioRet(false, new Integer(65));
                    }
                } else if (cmdTenderType.equals("")) {
                    // Refund on the card-Y path, which starts at the security prompt with no
                    // insertion step.
                    ticketTitle = toTicketWidth("CREDIT");
                    scenarioRet = runScenario(SCENARIO_REFUND_Y);
                } else if (cmdTenderType.equals("") || cmdTenderType.equals("")) {
                    // Void on the card-Y path, starting at the confirmation prompt.
                    ticketTitle = toTicketWidth("ANNULATION");
                    scenarioRet = runScenario(SCENARIO_VOID_Y);
                } else {
                    ticketTitle = toTicketWidth("DEBIT");
                    // Same amount rules as the plain debit, but the default and
                    // double-authentication cases use the Y scenarios without insertion, while the
                    // bank-call, forced and refused cases reuse the full debit scenarios including
                    // insertion.
                    int amount = Integer.parseInt(c3Cmd.getcAmount());
                    if (amount > 80000) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_Y_DOUBLE_AUTHENT);
                    } else if (amount == 10002) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_BANKCALL);
                    } else if (amount == 10005) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_FORCED);
                    } else if (amount == 10012) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_REFUSED);
                    } else {
                        scenarioRet = runScenario(SCENARIO_DEBIT_Y);
                    }
                }
            } else if (cmdOperation.equals("")) {
                // Cheque operation: reader "1" uses the CMC7 scenario without the insertion
                // prompt.
                chequeTicket = true;
                if (cmdReaderType.equals("1")) {
                    scenarioRet = runScenario(SCENARIO_DEBIT_CHEQUE_CMC7);
                } else {
                    scenarioRet = runScenario(SCENARIO_DEBIT_CHEQUE);
                }
            } else if (cmdOperation.equals("")) {
                // Refund: reader "1" keyed, reader "2" ISO2, otherwise card insertion; each asks
                // getSecurity for 18.
                ticketTitle = toTicketWidth("CREDIT");
                if (cmdReaderType.equals("1")) {
                    scenarioRet = runScenario(SCENARIO_REFUND_VAD);
                } else if (cmdReaderType.equals("2")) {
                    scenarioRet = runScenario(SCENARIO_REFUND_ISO2);
                } else {
                    scenarioRet = runScenario(SCENARIO_REFUND);
                }
            } else if (cmdOperation.equals("") || cmdOperation.equals("")) {
                // Void: cheque tender uses the cheque void scenarios, otherwise the reader type
                // picks keyed, ISO2 or card void; all ask for confirmation with an expected key of
                // 18.
                if (cmdTenderType_s.equals("")) {
                    chequeTicket = true;
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_VOID_CHEQUE_CMC7);
                    } else {
                        scenarioRet = runScenario(SCENARIO_VOID_CHEQUE);
                    }
                } else {
                    ticketTitle = toTicketWidth("ANNULATION");
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_VOID_VAD);
                    } else if (cmdReaderType.equals("2")) {
                        scenarioRet = runScenario(SCENARIO_VOID_ISO2);
                    } else {
                        scenarioRet = runScenario(SCENARIO_VOID);
                    }
                }
            } else if (cmdOperation.equals("")) {
                // Cheque void, with the CMC7 variant for reader "1".
                chequeTicket = true;
                if (cmdReaderType.equals("1")) {
                    scenarioRet = runScenario(SCENARIO_VOID_CHEQUE_CMC7);
                } else {
                    scenarioRet = runScenario(SCENARIO_VOID_CHEQUE);
                }
            } else if (cmdOperation.equals("")) {
                // Pre-authorisation, selected by invoice type
                preauthTicket = true;
                // Each title part is padded to 24 so the title occupies whole ticket lines.
                if (cmdTypeFacture.equals("1")) {
                    ticketTitle = toTicketWidth("INITIALISATION") + LS + toTicketWidth("PRE-AUTORISATION");
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_PREAUTH_OPEN_VAD);
                    } else {
                        scenarioRet = runScenario(SCENARIO_PREAUTH_OPEN);
                    }
                } else if (cmdTypeFacture.equals("3")) {
                    // Close uses the same scenario shape for keyed and card entry, differing only
                    // in which array is played.
                    ticketTitle = toTicketWidth("CLOTURE") + LS + toTicketWidth("PRE-AUTORISATION");
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_PREAUTH_CLOSE_VAD);
                    } else {
                        scenarioRet = runScenario(SCENARIO_PREAUTH_CLOSE);
                    }
                } else if (cmdTypeFacture.equals("6")) {
                    ticketTitle = toTicketWidth("DEBIT") + LS + toTicketWidth("FACTURE") + LS
                            + toTicketWidth("COMPLEMENTAIRE");
                    // Complementary invoice always plays the keyed scenario, whatever the reader
                    // type.
                    scenarioRet = runScenario(SCENARIO_PREAUTH_COMPL_VAD);
                } else if (cmdTypeFacture.equals("8")) {
                    // Query uses the keyed query scenario; other invoice types run nothing and the
                    // command succeeds.
                    ticketTitle = toTicketWidth("RENSEIGNEMENT");
                    scenarioRet = runScenario(SCENARIO_PREAUTH_QUERY_VAD);
                }
            } else if (cmdOperation.equals("")) {
                ticketTitle = toTicketWidth("DUPLICATA") + LS + toTicketWidth("DEBIT");
                // Autotest type "4" asks for the card before printing the duplicate.
                if (id_autotest.equals("4")) {
                    scenarioRet = runScenario(SCENARIO_DUPLICATA_BYCARD);
                } else {
                    scenarioRet = runScenario(SCENARIO_DUPLICATA);
                }
            } else if (cmdOperation.equals("")) {
                // Reports: the first tender character picks totals, journal, or both, each
                // answered with a fixed ticket set directly.
                noTicket = true;
                if (cmdTenderType_s.equals("") || cmdTenderType_s.equals("") || cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_TOTALS);
                    c3Rspn.setCustomerTicket(TOTALS_TICKET);
                } else if (cmdTenderType_s.equals("") || cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_LISTINGS);
                    c3Rspn.setCustomerTicket(LISTINGS_TICKET);
                } else if (cmdTenderType_s.equals("") || cmdTenderType_s.equals("") || cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_LISTINGS_TOTALS);
                    c3Rspn.setCustomerTicket(LISTINGS_TOTALS_TICKET);
                } else {
                    unknownCommand = true;
                }
            } else {
                // No operation matched: unknown command.
                unknownCommand = true;
            }
        } catch (Exception e) {
            // Any exception, from reflection, parsing, a substring or an interrupted sleep, fails
            // the command; the stack trace goes to standard error besides the log line.
            scenarioRet = new ScenarioRet(false);
            logger_.error("Exception : " + e);
            e.printStackTrace();
        }

        // Unknown commands get only error string 0128; no other field is filled, even when a
        // scenario ran.
        if (unknownCommand) {
            c3Rspn.setcC3ErrorStr("0128");
        } else if (scenarioRet.scenarioOk()) {
            // Success: error string 0000 and the terminal number echoed.
            c3Rspn.setcC3ErrorStr("0000");
            c3Rspn.setcTermNum(c3Cmd.getcTermNum());
            // Branches that set noTicket stop here with whatever they filled themselves.
            if (!noTicket) {
                // One timestamp serves the response date, time and every ticket, so they all show
                // the same moment.
                Date d = new Date();
                // This block lies outside the try, so a tutorial-mode field of length 0 throws to
                // the caller; other values are only logged.
                if (c3Cmd.getcTutorialMode().charAt(0) != ' ') {
                    logger_.info("Tutorial Mode -> `" + c3Cmd.getcTutorialMode() + "'");
                }
                // Amount, currency and both user-data fields are echoed from the command.
                c3Rspn.setcAmount(c3Cmd.getcAmount());
                c3Rspn.setcCurrencyCode(c3Cmd.getcCurrency());
                c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                c3Rspn.setcUserData2(c3Cmd.getcUserData2());
                // Defaults that the amount rules below may replace: forcing type "4" and no
                // signature request.
                c3Rspn.setcTypeForcage("4");
                c3Rspn.setcTenderIdent("0");
                c3Rspn.setcSignatureDemande("0");
                c3Rspn.setcAxis("0");
                // Date and time are both taken from d.
                c3Rspn.setcDateTrns(new SimpleDateFormat("").format(d));
                c3Rspn.setcHeureTrns(new SimpleDateFormat("").format(d));
                if (chequeTicket) {
                    // Cheques echo the CMC7 field only when it came from reader "1".
                    if (cmdReaderType.equals("1"))
                        c3Rspn.setcCmc7(c3Cmd.getcCmc7());
                    else
                        c3Rspn.setcCmc7("");
                    c3Rspn.setcCardType("");
                } else if (cardXTicket) {
                    // Card-X fills fixed card data: expiry "1408" and service code "901".
                    c3Rspn.setcPan("");
                    c3Rspn.setcDateFinValidite("1408");
                    c3Rspn.setcCodeService("901");
                    c3Rspn.setcCardType("");
                    // The eighth character of the ticket number, index 7, picks the track case; a
                    // shorter field makes substring throw to the caller.
                    String numLotStr = c3Cmd.getcNumTicket().substring(7, 8);
                    // Only "0", "1" and "2" are copied; any other character leaves the PisteK
                    // value the response already had, which leads to the last case below.
                    if (numLotStr.equals("0") || numLotStr.equals("1") || numLotStr.equals("2")) {
                        c3Rspn.setcPisteK(numLotStr);
                    }
                    if (c3Rspn.getcPisteK().equals("0")) {
                        // Case "0": input condition "020".
                        c3Rspn.setcSSCarte("");
                        c3Rspn.setcCondSaisie("020");
                        c3Rspn.setcIso2("");
                    } else if (c3Rspn.getcPisteK().equals("1")) {
                        // Case "1": input condition "050".
                        c3Rspn.setcSSCarte("");
                        c3Rspn.setcCondSaisie("050");
                        c3Rspn.setcIso2("".replaceFirst("", ""));
                    } else if (c3Rspn.getcPisteK().equals("2")) {
                        // Case "2": input condition "020".
                        c3Rspn.setcSSCarte("");
                        c3Rspn.setcCondSaisie("020");
                        c3Rspn.setcIso2("".replaceFirst("", ""));
                    } else {
                        // Any other PisteK: SSCarte "1" and input condition "050".
                        c3Rspn.setcSSCarte("1");
                        c3Rspn.setcCondSaisie("050");
                        c3Rspn.setcIso2("");
                    }
                } else {
                    // Card payments, refunds, voids and preauths start from chip defaults, which
                    // the preauth, amount and reader rules then override.
                    String amount = c3Cmd.getcAmount();
                    String cmdPan = "";
                    // Chip defaults: expiry "4912", input condition "051", service code "901", the
                    // plain customer ticket and no merchant copy.
                    String dateFinVal = "4912";
                    String cmdIso2 = "";
                    String condSaisie = "051";
                    String servCode = "901";
                    String cmdNumDossier = null;
                    String customer_ticket = PAYMENT_TICKET_CUSTOMER;
                    String merchant_ticket = null;
                    // The command amount goes to <AMOUNT>; authAmount stays null except on preauth
                    // open and close.
                    String ticketAmount = amount;
                    String authAmount = null;

                    // -1 marks a blank amount so it matches none of the special amounts and not
                    // the zero test for preauth close.
                    int amt = -1;
                    if (amount.trim().length() > 0) {
                        // A non-numeric amount throws to the caller, since this block is outside
                        // the try.
                        amt = Integer.parseInt(amount);
                    }
                    // Preauth takes priority over the amount rules, so a preauth of 10012 is not
                    // treated as refused.
                    if (preauthTicket) {
                        // Types "1" and "8" start a new folder number; the others reuse the one in
                        // the command.
                        if (!cmdTypeFacture.equals("1") && !cmdTypeFacture.equals("8")) {
                            cmdNumDossier = c3Cmd.getcNumDossier();
                        } else {
                            // The new folder number comes from a random int below 100000, so
                            // repeated opens can repeat a number.
                            Random rnd = new Random();
                            cmdNumDossier = String.format("", Integer.valueOf(rnd.nextInt(100000)));
                        }
                        // The response carries the folder number and invoice type for every
                        // preauth.
                        c3Rspn.setcNumDossier(cmdNumDossier);
                        c3Rspn.setcTypeFacture(cmdTypeFacture);
                        // Keyed preauth: PAN and expiry from the command, input condition "010",
                        // and null ISO2 and service code so those response fields stay unset.
                        if (cmdReaderType.equals("1")) {
                            cmdPan = c3Cmd.getcPan();
                            // Strips every leading '?', so "??1234" becomes "1234".
                            while (cmdPan.startsWith("?"))
                                cmdPan = cmdPan.substring(1);
                            dateFinVal = c3Cmd.getcDateFinValidite();
                            condSaisie = "010";
                            cmdIso2 = null;
                            servCode = null;
                        }

                        if (cmdTypeFacture.equals("1")) {
                            // Open prints only the estimated amount: ticketAmount is cleared and
                            // the command amount becomes authAmount.
                            customer_ticket = cmdReaderType.equals("1") ? PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN_VAD : PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN;
                            ticketAmount = null;
                            authAmount = amount;
                        } else if (cmdTypeFacture.equals("3")) {
                            // Close picks the "ABANDON" version when the amount parses to 0, keyed
                            // or card by reader type.
                            customer_ticket = cmdReaderType.equals("1") ?
                                              (amt == 0 ? PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD_TNA : PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD) :
                                              (amt == 0 ? PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_TNA : PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE);
                            // Fixed estimated amount of 12000 cents, printed as "120,00EUR".
                            authAmount = "12000";
                        } else if (cmdTypeFacture.equals("6")) {
                            // Complementary invoice uses its own template with the command amount.
                            customer_ticket = PAYMENT_TICKET_CUSTOMER_PREAUTH_COMPL_VAD;
                        } else if (cmdTypeFacture.equals("8")) {
                            // Query produces only the merchant copy, with the full PAN.
                            merchant_ticket = PAYMENT_TICKET_MERCHANT_PREAUTH_QUERY_VAD;
                            customer_ticket = null;
                        }
                    } else if (amt > 80000) {
                        // Above 80000 cents: both copies, input condition "059" and signature
                        // request "1".
                        merchant_ticket = PAYMENT_TICKET_MERCHANT_DOUBLE_AUTHENT;
                        customer_ticket = PAYMENT_TICKET_CUSTOMER_DOUBLE_AUTHENT;
                        condSaisie = "059";
                        c3Rspn.setcSignatureDemande("1");
                    } else if (amt == 10002) {
                        // 10002 keeps the default ticket and only changes the forcing type to "3".
                        c3Rspn.setcTypeForcage("3");
                    } else if (amt == 10005) {
                        // 10005 uses the forcing receipt with forcing type "1".
                        customer_ticket = PAYMENT_TICKET_CUSTOMER_FORCED;
                        c3Rspn.setcTypeForcage("1");
                    } else if (amt == 10012) {
                        // 10012 overwrites the 0000 set earlier, so the reply carries refusal
                        // codes together with a ticket.
                        customer_ticket = PAYMENT_TICKET_CUSTOMER_TNA;
                        c3Rspn.setcC3ErrorStr("0311");
                        c3Rspn.setcResponseCodeStr("0004");
                    } else if (cmdReaderType.equals("1")) {
                        // Keyed payment: PAN with leading '?' removed, expiry from the command,
                        // input condition "010", and no ISO2 or service code in the response.
                        cmdPan = c3Cmd.getcPan();
                        while (cmdPan.startsWith("?"))
                            cmdPan = cmdPan.substring(1);
                        dateFinVal = c3Cmd.getcDateFinValidite();
                        customer_ticket = PAYMENT_TICKET_CUSTOMER_VAD;
                        servCode = null;
                        condSaisie = "010";
                        cmdIso2 = null;
                    } else if (cmdReaderType.equals("2")) {
                        // ISO2 parsing: after trimRight a leading "1" is dropped and trailing '?'
                        // removed. Example: "5000000000000000=3456789?" gives PAN
                        // "5000000000000000", expiry "3456" and service code "789".
                        String iso2 = JC3ApiUtils.trimRight(c3Cmd.getcIso2());
                        // The first character is dropped whenever it is "1", even when it is the
                        // first digit of the PAN.
                        if (iso2.startsWith("1"))
                            iso2 = iso2.substring(1);
                        while (iso2.endsWith("?"))
                            iso2 = iso2.substring(0, iso2.length() - 1);
                        // Placeholders kept when the track is too short; they print as "??/??" and
                        // "???".
                        dateFinVal = "????";
                        servCode = "???";
                        String pan;
                        // track 2: PAN '=' expiry(4) service code(3)
                        int sep_pos = iso2.indexOf("=");
                        if (sep_pos != -1) {
                            pan = iso2.substring(0, sep_pos);
                            // Four characters after '=' are needed for the expiry and seven for
                            // the service code.
                            if (iso2.length() >= sep_pos + 1 + 4) {
                                dateFinVal = iso2.substring(sep_pos + 1, sep_pos + 1 + 4);
                                if (iso2.length() >= sep_pos + 1 + 4 + 3) {
                                    servCode = iso2.substring(sep_pos + 1 + 4, sep_pos + 1 + 4 + 3);
                                }
                            }
                        } else {
                            // Without a separator the whole track is used as the PAN and the
                            // placeholders remain.
                            pan = iso2;
                        }
                        cmdPan = pan;
                        cmdIso2 = iso2;
                        if (cmdOperation.equals("")) {
                            // When the operation check passes, both signed ISO2 copies are
                            // printed, with input condition "028" and signature request "1".
                            customer_ticket = PAYMENT_TICKET_CUSTOMER_ISO2;
                            merchant_ticket = PAYMENT_TICKET_MERCHANT_ISO2;
                            condSaisie = "028";
                            c3Rspn.setcSignatureDemande("1");
                        } else {
                            // Otherwise only the unsigned customer copy, with input condition
                            // "020" and signature request "0".
                            customer_ticket = PAYMENT_TICKET_CUSTOMER_ISO2_NOSIG;
                            condSaisie = "020";
                            c3Rspn.setcSignatureDemande("0");
                        }
                    }
                    // Each card field is set only when not null; the keyed paths null the ISO2 and
                    // service code so they are left unset.
                    if (cmdPan != null) {
                        // The response stores the pciDssPan form of the PAN, separately from the
                        // b13Pan or full form used on the tickets.
                        c3Rspn.setcPan(JC3ApiUtils.pciDssPan(cmdPan));
                    }
                    if (dateFinVal != null) {
                        c3Rspn.setcDateFinValidite(dateFinVal);
                    }
                    if (servCode != null) {
                        c3Rspn.setcCodeService(servCode);
                    }
                    if (cmdIso2 != null) {
                        // The ISO2 data also goes through pciDssPan before it is stored.
                        c3Rspn.setcIso2(JC3ApiUtils.pciDssPan(cmdIso2));
                    }
                    c3Rspn.setcCardType("");
                    // SSCarte "1" on every card path in this block.
                    c3Rspn.setcSSCarte("1");
                    // The input condition chosen by the preauth, amount or reader rules above.
                    c3Rspn.setcCondSaisie(condSaisie);
                    c3Rspn.setcNumAuto(new StringBuilder().append("").append("").toString());
                    if (customer_ticket != null) {
                        // Customer ticket with the b13Pan form of the PAN; skipped for the preauth
                        // query, whose customer_ticket is null.
                        c3Rspn.setCustomerTicket(formatPaymentTicket(false,
                                customer_ticket,
                                ticketTitle,
                                authAmount,
                                ticketAmount,
                                c3Cmd.getcTermNum(),
                                d,
                                cmdPan,
                                dateFinVal,
                                servCode,
                                "",
                                cmdNumDossier));
                    }
                    if (merchant_ticket != null) {
                        // Merchant ticket with the full PAN; produced only for double
                        // authentication, signed ISO2 and the preauth query.
                        c3Rspn.setMerchantTicket(formatPaymentTicket(true,
                                merchant_ticket,
                                ticketTitle,
                                authAmount,
                                ticketAmount,
                                c3Cmd.getcTermNum(),
                                d,
                                cmdPan,
                                dateFinVal,
                                servCode,
                                "",
                                cmdNumDossier));
                    }
                }
            }
        } else if (scenarioRet.lastRetInt() == 65) {
            // Abort case, where the last return was 65, from a rejected getKey or from the
            // tender-type "00" branch. "ABANDON" is shown with wait code 2 unless there are no
            // callbacks or the operation matches the compared value and the tender type is "00".
            if ((!cmdOperation.equals("") || !cmdTenderType.equals("00")) && callbacks_ != null) {
                callbacks_.display("ABANDON", 2);
            }
            // Abort codes: error string 0310 and response code 0017.
            c3Rspn.setcC3ErrorStr("0310");
            c3Rspn.setcResponseCodeStr("0017");
        } else {
            // Every other failure gets 0311 and 0004; unlike success, the terminal number is not
            // echoed.
            c3Rspn.setcC3ErrorStr("0311");
            c3Rspn.setcResponseCodeStr("0004");
        }
        
        // Always a response object; only exceptions raised outside the try block leave the method
        // another way.
        return c3Rspn;
    }
    /**
     * One scripted callback step: the Method to call, its arguments, the accepted returns and how
     * long runScenario keeps retrying while the callback returns 67. Items are shared through the
     * static scenario arrays, and this class never changes their fields after construction.
     */
    static class ScenarioItem {
        /**
         * Null only when a lookup failed and an item was still built; runScenario skips such
         * items.
         */
        Method     method_;
        /**
         * Passed to invoke as is; null for argument-free callbacks.
         */
        Object[]      params_;
        /**
         * Accepted returns compared with equals; null means any return is accepted.
         */
        Object[]     retval_;
        /**
         * Milliseconds, counted from the item's first call; consulted only while the callback
         * keeps returning 67.
         */
        long           timeout_;
        /**
         * When true, an expired wait counts as success instead of failing the scenario.
         */
        boolean      ignoreTimeout_;
        
        public ScenarioItem(Method method, Object[] params, Object[] retval, long timeout, boolean ignoreTimeout) {
             method_        = method;
             params_        = params;
             retval_        = retval;
             timeout_    = timeout;
             ignoreTimeout_= ignoreTimeout;
        }
        
        /**
         * Default of 50000 ms without forgiveness, used by the display, getString, security,
         * confirmation and single-key items.
         */
        public ScenarioItem(Method method, Object[] params, Object[] retval) {
            this(method, params, retval, 50000L, false);
        }
        
        Method getMethod()
        {
            return method_;
        }
        
        Object[] getParams()
        {
            return params_;
        }
        
        Object[] getRetval()
        {
            return retval_;
        }
        
        /**
         * Acceptance test: with no accepted list every result passes; otherwise null fails and any
         * other value must equal one entry. With {18}, Integer 18 passes, 67 fails and makes
         * runScenario poll, and 65 fails and ends the scenario as an abort. runScenario never
         * passes null here because it tests for null first.
         */
        boolean checkRetval(Object result)
        {
        	boolean res = true;
        	if(retval_ != null) {
        		boolean found = false;
        		if( result != null) {
	        		// Linear scan; lists have one entry in every item built in this class.
	        		for(Object ret : retval_) {
	        			if(result.equals(ret)) {
	        				found = true;
	        				break;
	        			}
	        		}
	        		if( !found) {
	        			res = false;
	        		}
        		} else {
        			// A null result against a non-null accepted list fails.
        			res = false;
        		}
            }
            return res;
        }
        
        long getTimeout()
        {
            return timeout_;
        }
        
        boolean ignoreTimeout()
        {
            return ignoreTimeout_;
        }
    }
}
