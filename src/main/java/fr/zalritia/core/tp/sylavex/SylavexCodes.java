package fr.zalritia.core.tp.sylavex;

/**
 * Each action's OK and FAIL codes replace the final 5 of the action code with 15 and with 05. For
 * example, 85 gives 815 and 805, and 2015 gives 20115 and 20105. Keep this pattern when adding an
 * action so its results stay distinct from every other code.
 */
public class SylavexCodes {

    /**
     * Events d'une transaction sylavex
     */
    public static final int ACTION_INIT = 85;
    public static final int ACTION_INIT_OK = 815;
    public static final int ACTION_INIT_FAIL = 805;

    public static final int ACTION_CREDIT = 75;
    public static final int ACTION_CREDIT_OK = 715;
    public static final int ACTION_CREDIT_FAIL = 705;

    public static final int ACTION_DEBIT = 105;
    public static final int ACTION_DEBIT_OK = 1015;
    public static final int ACTION_DEBIT_FAIL = 1005;

    public static final int ACTION_DEBITID = 425;
    public static final int ACTION_DEBITID_OK = 4215;
    public static final int ACTION_DEBITID_FAIL = 4205;

    public static final int ACTION_TICKETREPRINT = 865;
    public static final int ACTION_TICKETREPRINT_OK = 8615;
    public static final int ACTION_TICKETREPRINT_FAIL = 8605;

    public static final int ACTION_CANCELLATION = 95;
    public static final int ACTION_CANCELLATION_OK = 915;
    public static final int ACTION_CANCELLATION_FAIL = 905;

    public static final int ACTION_VERSION = 8085;
    public static final int ACTION_VERSION_OK = 80815;
    public static final int ACTION_VERSION_FAIL = 80805;

    public static final int ACTION_CALLTMS = 2015;
    public static final int ACTION_CALLTMS_OK = 20115;
    public static final int ACTION_CALLTMS_FAIL = 20105;

    public static final int ACTION_LOCALDOWNLOAD = 7915;
    public static final int ACTION_LOCALDOWNLOAD_OK = 79115;
    public static final int ACTION_LOCALDOWNLOAD_FAIL = 79105;

    public static final int ACTION_AUTOTEST = 9065;
    public static final int ACTION_AUTOTEST_OK = 90615;
    public static final int ACTION_AUTOTEST_FAIL = 90605;

    public static final int ACTION_PINGAXIS = 9135;
    public static final int ACTION_PINGAXIS_OK = 91315;
    public static final int ACTION_PINGAXIS_FAIL = 91305;

    /**
     * These negative results cannot collide with any positive action or result code above.
     */
    public static final int ACTION_ABORTED = -1;
    public static final int REQUEST_CODE_FAIL = -2;
    public static final int REQUEST_PARAMS_FAIL = -3;

    public static final int SIGNATURE_REQUEST_CODE = 484;

    /**
     * The transaction id goes out under "sylavex_ticketnbr" but comes back under
     * "sylavex_transac_id", so request and response keys are not interchangeable.
     */
    public static final String REQUEST_CODE = "requestCode";
    /**
     * Exra de la demande vers Sylavex
     */
    public static final String REQUEST_PARAMS = "sylavex_request_params";

    /**
     * Extra de la demande Sylavex contenant le montant
     */
    public static final String ACTION_EXTRA_AMOUNT = "sylavex_amount";

    /**
     * Extra de la demande Sylavex contenant la devise
     */
    public static final String ACTION_EXTRA_CURRENCY = "sylavex_currency";

    /**
     * Extra de la demande Sylavex contenant l'id à utilisé
     */
    public static final String ACTION_EXTRA_TRANSAC_ID = "sylavex_ticketnbr";

    /**
     * This is the same key string as RESPONSE_CANCELLATION_SRC, so the value is read under one
     * name in both the request and the response.
     */
    public static final String ACTION_EXTRA_CANCELLATION_SRC = "sylavex_cancellation_src";

    /**
     * Extra de la réponse de Sylavex contenant le montant d'une transaction
     */
    public static final String RESPONSE_OPERATION_AMT = "sylavex_operation_amount";

    /**
     * Extra de la réponse de Sylavex contenant la devise d'une transaction
     */
    public static final String RESPONSE_OPERATION_CUR = "sylavex_operation_currency";

    /**
     * Extra de la réponse de Sylavex contenant l'id d'une transaction
     */
    public static final String RESPONSE_TRANSAC_ID = "sylavex_transac_id";

    /**
     * Extra de la réponse de Sylavex contenant le ticket client d'une transaction
     */
    public static final String RESPONSE_TICKET_CUSTOMER = "sylavex_ticket_customer";

    /**
     * Extra de la réponse de Sylavex contenant la signature du client d'une transaction
     */
    public static final String RESPONSE_SIGNATURE_BIN = "sylavex_signature_bin";

    /**
     * Extra de la réponse de Sylavex contenant le mode de cancellation de la transaction
     */
    public static final String RESPONSE_CANCELLATION_SRC = "sylavex_cancellation_src";

}
