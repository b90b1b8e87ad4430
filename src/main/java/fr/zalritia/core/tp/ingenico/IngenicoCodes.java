/*
 * Shared constants for JC3 exchanges: string keys for requests and results, request failure codes,
 * and integer action codes. IngenicoHandler compares incoming message codes with ACTION_ABORTED
 * (-1) and treats that code as the start-up message. The other constants are plain values with no
 * logic of their own.
 */
package fr.zalritia.core.tp.ingenico;

public class IngenicoCodes {

    public static final int ACTIVITY_SIGNATURE = 0;

    /**
     * REQUEST_CODE_FAIL has the same value, -1, as ACTION_ABORTED, so -1 alone does not tell which
     * of the two is meant.
     */
    public static final String REQUEST_CODE = "requestCode";
    public static final int REQUEST_CODE_FAIL = -1;
    public static final String REQUEST_PARAMS = "jc3_params";
    public static final int REQUEST_PARAMS_FAIL = -2;
    public static final String RESPONSE_SIGNATURE_BIN = "jc3_signature_bin";
    public static final String RESPONSE_TICKET_CUSTOMER = "jc3_ticket_customer";

	// ACTIONS
	public static final int ACTION_ABORTED					= -1;
	/**
	 * Each action code X has a failure code X*10 and a success code X*10+1. For example, DEBIT 10
	 * gives 100 and 101, and VERSION 808 gives 8080 and 8081. ACTION_ABORTED is the one action
	 * value outside this pattern.
	 */
	public static final int ACTION_DEBIT					= 10;
	public static final int ACTION_DEBIT_FAIL				= 100;
	public static final int ACTION_DEBIT_OK					= 101;
	public static final int ACTION_CANCELLATION				= 9;
	public static final int ACTION_CANCELLATION_FAIL		= 90;
	public static final int ACTION_CANCELLATION_OK			= 91;
	public static final int ACTION_INIT						= 8;
	public static final int ACTION_INIT_FAIL				= 80;
	public static final int ACTION_INIT_OK					= 81;
	public static final int ACTION_CREDIT					= 7;
	public static final int ACTION_CREDIT_FAIL				= 70;
	public static final int ACTION_CREDIT_OK				= 71;
	public static final int ACTION_DEBITID					= 42;
	public static final int ACTION_DEBITID_FAIL				= 420;
	public static final int ACTION_DEBITID_OK				= 421;
	public static final int ACTION_VERSION					= 808;
	public static final int ACTION_VERSION_FAIL				= 8080;
	public static final int ACTION_VERSION_OK				= 8081;
	public static final int ACTION_LOCALDOWNLOAD			= 791;
	public static final int ACTION_LOCALDOWNLOAD_FAIL		= 7910;
	public static final int ACTION_LOCALDOWNLOAD_OK			= 7911;
	public static final int ACTION_CALLTMS					= 201;
	public static final int ACTION_CALLTMS_FAIL				= 2010;
	public static final int ACTION_CALLTMS_OK				= 2011;
	public static final int ACTION_PINGAXIS					= 913;
	public static final int ACTION_PINGAXIS_FAIL			= 9130;
	public static final int ACTION_PINGAXIS_OK				= 9131;
	public static final int ACTION_AUTOTEST					= 906;
	public static final int ACTION_AUTOTEST_FAIL			= 9060;
	public static final int ACTION_AUTOTEST_OK				= 9061;
	public static final int ACTION_TICKETREPRINT			= 86;
	public static final int ACTION_TICKETREPRINT_FAIL		= 860;
	public static final int ACTION_TICKETREPRINT_OK			= 861;

	// EXTRAS
	public static final String ACTION_EXTRA_TICKETNBR		= "jc3_ticketnbr";
	/**
	 * Request extra keys, all prefixed jc3_.
	 */
	public static final String ACTION_EXTRA_AMOUNT			= "jc3_amount";
	public static final String ACTION_EXTRA_CURRENCY		= "jc3_currency";
	public static final String ACTION_EXTRA_UDATA1			= "jc3_udata1";
	public static final String ACTION_EXTRA_UDATA2			= "jc3_udata2";

	// RESULT EXTRAS
	public static final String ACTION_RESULT_TICKETS	        = "jc3_tickets";
	/**
	 * Result keys mirror the request extras by inserting operation_ after jc3_. For example,
	 * jc3_amount becomes jc3_operation_amount, and the same holds for ticket number, currency and
	 * both user data fields.
	 */
	public static final String RESPONSE_OPERATION_TICKETNBR     = "jc3_operation_ticketnbr";
	public static final String RESPONSE_OPERATION_CUR	        = "jc3_operation_currency";
	public static final String RESPONSE_OPERATION_AMT           = "jc3_operation_amount";
	public static final String RESPONSE_OPERATION_UDATA1        = "jc3_operation_udata1";
	public static final String RESPONSE_OPERATION_UDATA2        = "jc3_operation_udata2";
}
