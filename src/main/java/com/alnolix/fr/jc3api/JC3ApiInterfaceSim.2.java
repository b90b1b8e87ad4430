package com.alnolix.fr.jc3api;

import java.lang.reflect.Method;

/*
 * Simulated JC3 API interface: scripted callback scenarios, callback method handles
 * and the ticket and journal texts printed by the simulation.
 */
public class JC3ApiInterfaceSim extends JC3ApiInterface2 {

  /// The line separator character(s)
  protected static final String LS = System.getProperty("line.separator");

  //-----------------
  // AUTOTEST
  //-----------------
  /// Ticket text printed by the "printTicket" callback of the autotest scenario
  protected static final String AUTOTEST_PRINTTICKET_1 = "PrintTicket : ligne 1" + LS +
                                                         "PrintTicket : ligne 2" + LS +
                                                         "PrintTicket : ligne 3...";

  /// Scenario containing all callbacks used during initialisation
  protected static ScenarioItem[] SCENARIO_INIT = null;

  /// Scenario containing all callbacks used during downlaod local
  protected static ScenarioItem[] SCENARIO_DOWNLOAD_LOCAL = null;           ///< Scenario containing all callbacks used during downlaod local

  /// Scenario containing all callbacks used during downlaod remote
  protected static ScenarioItem[] SCENARIO_DOWNLOAD_REMOTE = null;          ///< Scenario containing all callbacks used during downlaod remote
  /// Scenario containing all callbacks used during autotest
  protected static ScenarioItem[] SCENARIO_AUTOTEST = null;                 ///< Scenario containing all callbacks used during autotest
  /// Scenario containing all callbacks used during ping
  protected static ScenarioItem[] SCENARIO_PING = null;                     ///< Scenario containing all callbacks used during ping

  /// Scenario containing all callbacks used during transparent_open
  protected static ScenarioItem[] SCENARIO_TRANSPARENT_OPEN = null;         ///< Scenario containing all callbacks used during transparent_open
  /// Scenario containing all callbacks used during transparent_exec
  protected static ScenarioItem[] SCENARIO_TRANSPARENT_EXEC = null;         ///< Scenario containing all callbacks used during transparent_exec
  /// Scenario containing all callbacks used during transparent_close
  protected static ScenarioItem[] SCENARIO_TRANSPARENT_CLOSE = null;        ///< Scenario containing all callbacks used during transparent_close
  /// Scenario containing all callbacks used during transparent_print
  protected static ScenarioItem[] SCENARIO_TRANSPARENT_PRINT = null;        ///< Scenario containing all callbacks used during transparent_print

  //-----------------
  // DEBIT BANCAIRE
  //-----------------
  /// Scenario containing all callbacks used during debit
  protected static ScenarioItem[] SCENARIO_DEBIT = null;                    ///< Scenario containing all callbacks used during debit
  /// Scenario containing all callbacks used during debit_bankcall
  protected static ScenarioItem[] SCENARIO_DEBIT_BANKCALL = null;           ///< Scenario containing all callbacks used during debit_bankcall
  /// Scenario containing all callbacks used during debit_forced
  protected static ScenarioItem[] SCENARIO_DEBIT_FORCED = null;             ///< Scenario containing all callbacks used during debit_forced
  /// Scenario containing all callbacks used during debit_refused
  protected static ScenarioItem[] SCENARIO_DEBIT_REFUSED = null;            ///< Scenario containing all callbacks used during debit_refused
  /// Scenario containing all callbacks used during debt for bank card double authentication
  protected static ScenarioItem[] SCENARIO_DEBIT_DOUBLE_AUTHENT = null;     ///< Scenario containing all callbacks used during debt for bank card double authentication
  /// Scenario containing all callbacks used during debit autorisation by VAD
  protected static ScenarioItem[] SCENARIO_DEBIT_VAD = null;                ///< Scenario containing all callbacks used during debit autorisation by VAD
  /// Scenario containing all callbacks used during puchase with ISO2 card
  protected static ScenarioItem[] SCENARIO_DEBIT_ISO2 = null;               ///< Scenario containing all callbacks used during purchase with ISO2 card
  /// Scenario containing all callbacks used during debit_card_x_puch
  protected static ScenarioItem[] SCENARIO_DEBIT_X = null;                  ///< Scenario containing all callbacks used during debit_card_x_puch
  /// Scenario containing all callbacks used during card_x_to_card_non_x
  protected static ScenarioItem[] SCENARIO_DEBIT_Y = null;                  ///< Scenario containing all callbacks used during card_x_to_card_non_x
  /// Scenario containing all callbacks used during card non x double authentication
  protected static ScenarioItem[] SCENARIO_DEBIT_Y_DOUBLE_AUTHENT = null;   ///< Scenario containing all callbacks used during card non x double authentication
  /// Scenario containing all callbacks used during debit for bank card abort
  protected static ScenarioItem[] SCENARIO_ABORT_X = null;   ///< Scenario containing all callbacks used during debit for bank card abort
  /// Scenario containing all callbacks used during debit_cheque
  protected static ScenarioItem[] SCENARIO_DEBIT_CHEQUE = null;             ///< Scenario containing all callbacks used during debit_cheque
  /// Scenario containing all callbacks used during debit_cheque_cmc7
  protected static ScenarioItem[] SCENARIO_DEBIT_CHEQUE_CMC7 = null;        ///< Scenario containing all callbacks used during debit_cheque_cmc7

  //-----------------
  // REMBOURSEMENT BANCAIRE
  //-----------------
  /// Scenario containing all callbacks used during credit
  protected static ScenarioItem[] SCENARIO_REFUND = null;                   ///< Scenario containing all callbacks used during credit
  /// Scenario containing all callbacks used during credit_auth_vad
  protected static ScenarioItem[] SCENARIO_REFUND_VAD = null;               ///< Scenario containing all callbacks used during credit_auth_vad
  /// Scenario containing all callbacks used during credit with ISO2 card
  protected static ScenarioItem[] SCENARIO_REFUND_ISO2 = null;              ///< Scenario containing all callbacks used during credit with ISO2 card
  /// Scenario containing all callbacks used during credit_y
  protected static ScenarioItem[] SCENARIO_REFUND_Y = null;                 ///< Scenario containing all callbacks used during credit_y
  /// Scenario containing all callbacks used during void
  protected static ScenarioItem[] SCENARIO_VOID = null;                     ///< Scenario containing all callbacks used during void
  /// Scenario containing all callbacks used during void on VAD
  protected static ScenarioItem[] SCENARIO_VOID_VAD = null;                 ///< Scenario containing all callbacks used during void on VAD
  /// Scenario containing all callbacks used during void on iso2
  protected static ScenarioItem[] SCENARIO_VOID_ISO2 = null;                ///< Scenario containing all callbacks used during void on iso2
  /// Scenario containing all callbacks used during void on y
  protected static ScenarioItem[] SCENARIO_VOID_Y = null;                   ///< Scenario containing all callbacks used during void on y
  /// Scenario containing all callbacks used during void cheque
  protected static ScenarioItem[] SCENARIO_VOID_CHEQUE = null;              ///< Scenario containing all callbacks used during void cheque
  /// Scenario containing all callbacks used during void with cmc7
  protected static ScenarioItem[] SCENARIO_VOID_CHEQUE_CMC7 = null;         ///< Scenario containing all callbacks used during void with CMC7

  //-----------------
  // PREAUTORISATION
  //-----------------
  /// Scenario containing all callbacks used during preauth_open
  protected static ScenarioItem[] SCENARIO_PREAUTH_OPEN = null;              ///< Scenario containing all callbacks used during preauth_open
  /// Scenario containing all callbacks used during preauth_open_vad
  protected static ScenarioItem[] SCENARIO_PREAUTH_OPEN_VAD = null;          ///< Scenario containing all callbacks used during preauth_open_vad
  /// Scenario containing all callbacks used during preauth_close
  protected static ScenarioItem[] SCENARIO_PREAUTH_CLOSE = null;             ///< Scenario containing all callbacks used during preauth_close
  /// Scenario containing all callbacks used during preauth_close_vad
  protected static ScenarioItem[] SCENARIO_PREAUTH_CLOSE_VAD = null;         ///< Scenario containing all callbacks used during preauth_close_vad
  /// Scenario containing all callbacks used during preauth_compl_vad
  protected static ScenarioItem[] SCENARIO_PREAUTH_COMPL_VAD = null;         ///< Scenario containing all callbacks used during preauth_compl_vad
  /// Scenario containing all callbacks used during preauth_query_vad
  protected static ScenarioItem[] SCENARIO_PREAUTH_QUERY_VAD = null;         ///< Scenario containing all callbacks used during preauth_query_vad

  //-----------------
  // DUPLICATA
  //-----------------
  protected static ScenarioItem[] SCENARIO_DUPLICATA = null;             ///< Scenario containing all callbacks used during duplicata
  /**
   * Like every scenario field here, this stays null unless all six callback lookups in the static
   * block succeed. Java runs static field initializers and static blocks in source order, so this
   * "= null" must stay above the static block; moved below it, the initializer would run last and
   * wipe the array the block built. When built, it holds an insert-card prompt, a key read with a
   * 5000 timeout, a wait prompt and a print prompt with a one-second wait.
   */
  protected static ScenarioItem[] SCENARIO_DUPLICATA_BYCARD = null;      ///< Scenario containing all callbacks used during duplicata_by_card

  //-----------------
  // LISTINGS
  //-----------------
  protected static ScenarioItem[] SCENARIO_LISTINGS = null;             ///< Scenario containing all callbacks used during listings
  /**
   * Set in the static block to six display steps, one per application and then the overall
   * totalisation. Only the last step waits one second; the others use no wait. This must stay
   * declared above the static block, or its null initializer would overwrite the built array.
   */
  protected static ScenarioItem[] SCENARIO_TOTALS = null;               ///< Scenario containing all callbacks used during totals
  /**
   * Merges the listings and totals sequences. Each of the four applications shows its journal step
   * and then its totals step, followed by the overall journal, the overall totalisation and a
   * final print step with a one-second wait, giving eleven items. The order is the per-application
   * interleaving of the two separate scenarios, not one scenario followed by the other. This
   * declaration also has to stay above the static block so its null initializer runs first.
   */
  protected static ScenarioItem[] SCENARIO_LISTINGS_TOTALS = null;      ///< Scenario containing all callbacks used during listings and totals

  /// The callback method related with display
  protected static Method CB_DISPLAY = null;
  /// The callback method related with getString
  protected static Method CB_GETSTRING = null;
  /// The callback method related with getKey
  protected static Method CB_GETKEY = null;
  /// The callback method related with getSecurity
  protected static Method CB_GETSECURITY = null;
  /// The callback method related with getSalesConfirmation
  protected static Method CB_GETSALESCONFIRMATION = null;
  /// The callback method related with printTicket
  protected static Method CB_PRINTTICKET = null;

  // Static initialisation
  static {
    //----------------
    // CALLBACK RELATED
    //----------------
    try {
      // Get all callback method
      CB_DISPLAY = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("display", String.class, int.class);
      // getMethod matches only a public method with exactly these parameter types, here
      // StringBuffer, int and String in that order. If the callback interface changes this
      // signature, the lookup throws NoSuchMethodException, which the catch below swallows. Every
      // handle assigned after the failing lookup then stays null.
      CB_GETSTRING = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("getString", StringBuffer.class, int.class, String.class);
      // An empty parameter list matches only the no-argument getKey. Because the lookups run in
      // sequence inside one try, a failure here leaves CB_DISPLAY and CB_GETSTRING set but every
      // later handle null.
      CB_GETKEY = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("getKey");
      // This must also be the public no-argument overload. A failed lookup here stops the
      // sequence, so the last three handles remain null and the guard below skips building every
      // scenario.
      CB_GETSECURITY = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("getSecurity");
      // This handle is one of the six that the guard below requires to be non-null. A lookup
      // failure here therefore leaves every scenario array null, including the ones made only of
      // display steps.
      CB_GETSALESCONFIRMATION = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("getSalesConfirmation");
      // This must match a public printTicket that takes exactly one String. Since it is the last
      // lookup, reaching the guard with this handle non-null means all six lookups succeeded.
      CB_PRINTTICKET = JC3ApiInterface.JC3ApiCallbacks.class.getMethod("printTicket", String.class);
    }
    catch (Exception ignore) {
      // Method lookup failed: the scenarios are left null
    }
    // Every scenario is built only when all six handles were found. A single failed lookup leaves
    // every SCENARIO_ field null, including display-only ones such as SCENARIO_PING, so any code
    // reading a scenario must handle null. This block runs once, at class load. It reads LS and
    // AUTOTEST_PRINTTICKET_1, which are declared above it and are therefore already initialized.
    // The ticket strings declared further down are not compile-time constants, because they
    // concatenate LS. If this block referenced one of them, it would see null at that point.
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

  // Version ticket for local simulation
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

  // Version extend ticket for local simulation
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

  // Payment ticket for local simulation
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

  // Payment ticket with forcing for local simulation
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

  // Payment ticket for an aborted operation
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

  // Payment merchant ticket double authentification for local simulation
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


  // Payment customer ticket double authentification for local simulation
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


  // Payment ticket customer for VAD mode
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

  // Payment merchant ticket for ISO2 mode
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

  // Payment customer ticket for ISO2 mode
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

  // Payment customer ticket for ISO2 mode without signature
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

}
