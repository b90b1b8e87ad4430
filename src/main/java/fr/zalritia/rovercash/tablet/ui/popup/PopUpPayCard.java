/*
 * Runs a card-payment popup that drives the active payment device through one operation and
 * returns the outcome to the calling activity as a result code plus intent extras. onCreate reads
 * the request map (action code, amount, currency, ticket number, two user data fields) and the
 * active device, then waits for the user. validate starts launchPaymentOperation, which may first
 * run an initialisation through InitialisationHandler before handing the device an
 * IngenicoTransactionHandler. The handlers call back into the activity to update its status line,
 * button, extra input field and signature. Transaction outcomes reach manageC3Response, which sets
 * the result and finishes two seconds later; the processingOperation, stringMode and popUpRunning
 * flags decide what validate, close and the error popups do.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolix.fr.jc3api.JC3ApiC3Rspn;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.PaymentDeviceType;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.ingenico.IngenicoHandler;
import fr.zalritia.core.tp.ingenico.IngenicoTranslator;
import fr.zalritia.core.ui.SignatureActivity;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PopUpPayCard extends Activity {

	/**
	 * Result code returned by close, and by onCreate when no payment device is active.
	 */
	public static final int ACTION_ABORTED = -1;
	/**
	 * Request action codes. For each action the OK code is the action code times ten plus one, and
	 * the FAIL code is the action code times ten; for example ACTION_VERSION 808 gives 8081 and
	 * 8080.
	 */
	public static final int ACTION_INIT = 8;
	public static final int ACTION_DEBITID = 42;
	public static final int ACTION_INIT_OK = 81;
	public static final int ACTION_INIT_FAIL = 80;
	public static final int ACTION_DEBIT = 10;
	public static final int ACTION_DEBIT_OK = 101;
	public static final int ACTION_DEBIT_FAIL = 100;
	public static final int ACTION_CREDIT = 7;
	public static final int ACTION_CREDIT_OK = 71;
	public static final int ACTION_CREDIT_FAIL = 70;
	public static final int ACTION_CANCELLATION = 9;
	public static final int ACTION_CANCELLATION_OK = 91;
	public static final int ACTION_CANCELLATION_FAIL = 90;
	public static final int ACTION_CALLTMS = 101;
	public static final int ACTION_CALLTMS_OK = 1011;
	public static final int ACTION_CALLTMS_FAIL = 1010;
	public static final int ACTION_LOCALDOWNLOAD = 791;
	public static final int ACTION_LOCALDOWNLOAD_OK = 7911;
	public static final int ACTION_LOCALDOWNLOAD_FAIL = 7910;
	public static final int ACTION_AUTOTEST = 906;
	public static final int ACTION_AUTOTEST_OK = 9061;
	public static final int ACTION_AUTOTEST_FAIL = 9060;
	public static final int ACTION_VERSION = 808;
	public static final int ACTION_VERSION_OK = 8081;
	public static final int ACTION_VERSION_FAIL = 8080;
	public static final int ACTION_PINGAXIS = 913;
	public static final int ACTION_PINGAXIS_OK = 9131;
	public static final int ACTION_PINGAXIS_FAIL = 9130;
	public static final int ACTION_TICKETREPRINT = 86;
	public static final int ACTION_TICKETREPRINT_OK = 861;
	public static final int ACTION_TICKETREPRINT_FAIL = 860;
	public static final int ACTION_DEBITID_OK = 421;
	public static final int ACTION_DEBITID_FAIL = 420;
	/**
	 * Keys read from the request parameter map in onCreate. When a key is absent, amount falls
	 * back to "0" and the others fall back to an empty string.
	 */
	public static final String ACTION_EXTRA_TICKETNBR = "jc3_ticketnbr";
	public static final String ACTION_EXTRA_AMOUNT = "jc3_amount";
	public static final String ACTION_EXTRA_CURRENCY = "jc3_currency";
	public static final String ACTION_EXTRA_UDATA1 = "jc3_udata1";
	public static final String ACTION_EXTRA_UDATA2 = "jc3_udata2";
	/**
	 * Request code used to start SignatureActivity and matched again in onActivityResult.
	 */
	public static final int ACTIVITY_SIGNATURE = 0;
	/**
	 * The action code is looked up under this key inside the REQUEST_PARAMS map, not among the
	 * intent extras themselves.
	 */
	public static final String REQUEST_CODE = "requestCode";
	public static final String REQUEST_PARAMS = "jc3_params";
	/**
	 * Result codes set by onCreate when the request map is missing or its action entry is blank.
	 */
	public static final int REQUEST_CODE_FAIL = -1;
	public static final int REQUEST_PARAMS_FAIL = -2;
	/**
	 * Extras placed on the returned intent by manageC3Response and by the transaction handler's
	 * onError.
	 */
	public static final String RESPONSE_SIGNATURE_BIN = "jc3_signature_bin";
	public static final String RESPONSE_OPERATION_AMT = "jc3_operation_amount";
	public static final String RESPONSE_OPERATION_CUR = "jc3_operation_currency";
	public static final String RESPONSE_OPERATION_TICKETNBR = "jc3_operation_ticketnbr";
	public static final String RESPONSE_OPERATION_UDATA1 = "jc3_operation_udata1";
	public static final String RESPONSE_OPERATION_UDATA2 = "jc3_operation_udata2";
	public static final String RESPONSE_TICKET_CUSTOMER = "jc3_ticket_customer";

	/**
	 * Maps a request action to its (OK, FAIL) result pair. manageC3Response and onError pick first
	 * on success and second otherwise, and use -1 when the action has no entry. That happens, for
	 * example, with a non-numeric action, which leaves paymentDeviceAction at -1.
	 */
	private static final Map<Integer, Pair<Integer, Integer>> ACTION_RESULT = new HashMap<>();

	static{
		ACTION_RESULT.put(PopUpPayCard.ACTION_INIT, new Pair<Integer, Integer>(PopUpPayCard.ACTION_INIT_OK, PopUpPayCard.ACTION_INIT_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_DEBIT, new Pair<Integer, Integer>(PopUpPayCard.ACTION_DEBIT_OK, PopUpPayCard.ACTION_DEBIT_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_CREDIT, new Pair<Integer, Integer>(PopUpPayCard.ACTION_CREDIT_OK, PopUpPayCard.ACTION_CREDIT_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_CANCELLATION, new Pair<Integer, Integer>(PopUpPayCard.ACTION_CANCELLATION_OK, PopUpPayCard.ACTION_CANCELLATION_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_AUTOTEST, new Pair<Integer, Integer>(PopUpPayCard.ACTION_AUTOTEST_OK, PopUpPayCard.ACTION_AUTOTEST_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_LOCALDOWNLOAD, new Pair<Integer, Integer>(PopUpPayCard.ACTION_LOCALDOWNLOAD_OK, PopUpPayCard.ACTION_LOCALDOWNLOAD_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_CALLTMS, new Pair<Integer, Integer>(PopUpPayCard.ACTION_CALLTMS_OK, PopUpPayCard.ACTION_CALLTMS_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_VERSION, new Pair<Integer, Integer>(PopUpPayCard.ACTION_VERSION_OK, PopUpPayCard.ACTION_VERSION_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_PINGAXIS, new Pair<Integer, Integer>(PopUpPayCard.ACTION_PINGAXIS_OK, PopUpPayCard.ACTION_PINGAXIS_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_TICKETREPRINT, new Pair<Integer, Integer>(PopUpPayCard.ACTION_TICKETREPRINT_OK, PopUpPayCard.ACTION_TICKETREPRINT_FAIL));
		ACTION_RESULT.put(PopUpPayCard.ACTION_DEBITID, new Pair<Integer, Integer>(PopUpPayCard.ACTION_DEBITID_OK, PopUpPayCard.ACTION_DEBITID_FAIL));
	}

	/**
	 * True between onStart and onStop. The error callbacks show popups or continue the flow only
	 * while it is set.
	 */
	private boolean popUpRunning;

	/**
	 * Device callbacks for the payment operation itself. It holds the activity through a
	 * WeakReference and writes directly into its views and fields.
	 */
	private static class IngenicoTransactionHandler extends IngenicoHandler{

		/**
		 * Set by onTimeout and never cleared on this instance. Afterwards later "connected" events
		 * no longer overwrite the disconnected status, and onError with a blank message shows the
		 * timeout popup.
		 */
		private boolean hasTimedOut;

		private IngenicoTransactionHandler(WeakReference<PopUpPayCard> popUpPayCard){
			this.popUpPayCard = popUpPayCard;
		}

		private WeakReference<PopUpPayCard> popUpPayCard;

		@Override
		public void onTimeout() {
			hasTimedOut = true;
			popUpPayCard.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpPayCard.get().paymentDevice.getPaymentDeviceType())) + " déconnecté");
			switch (popUpPayCard.get().paymentDevice.getPaymentDeviceType()){
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice)popUpPayCard.get().paymentDevice;
					ingenicoDevice.post(0, 65);
					break;

			}
		}

		@Override
		public void onTerminaLooksConnected() {
			if(!hasTimedOut){
				popUpPayCard.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpPayCard.get().paymentDevice.getPaymentDeviceType())) + " connecté");
			}
		}

		@Override
		public void corKeyToEnable(boolean enable) {
			//No more key
		}

		@Override
		public void valKeyToEnable(boolean enable) {
			if(popUpPayCard.get() != null){
				if(enable){
					popUpPayCard.get().valider.setVisibility(View.VISIBLE);
				}
				else{
					popUpPayCard.get().valider.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void cancelKeyToEnable(boolean enable) {
			//No more key
		}

		@Override
		public void requestSignature() {
			try {
				Intent customerSignatureIntent = new Intent(popUpPayCard.get(), SignatureActivity.class);
				popUpPayCard.get().startActivityForResult(customerSignatureIntent, ACTIVITY_SIGNATURE);
			} catch (Exception e) {
				LMBLog.exception("Exception", e.getMessage(), e);
			}
		}

		@Override
		public void onSuccess(JC3ApiC3Rspn c3rspn) {
			try {
				popUpPayCard.get().manageC3Response(c3rspn, true);
			} catch (Exception e) {
				LMBLog.exception("Exception", e.getMessage(), e);
			}
		}

		@Override
		public void onError(final JC3ApiC3Rspn c3rspn, int errorCode, final String errorMsg) {
			try {
				Pair<Integer, Integer> result = ACTION_RESULT.get(popUpPayCard.get().paymentDeviceAction);
				popUpPayCard.get().setResult(result == null ? -1 : result.second, popUpPayCard.get().getIntent().
						putExtra(PopUpPayCard.RESPONSE_TICKET_CUSTOMER, popUpPayCard.get().ticket_client).
						putExtra(PopUpPayCard.RESPONSE_SIGNATURE_BIN, popUpPayCard.get().signatureBin));

				// A timeout with no message shows the timeout text, and a non-blank message is
				// translated and shown. In both cases, validating or closing the popup hands the
				// response to manageC3Response as a failure.
				if (hasTimedOut && StringUtils.isBlank(errorMsg) && popUpPayCard.get().popUpRunning) {
					MessagePopup popup = new MessagePopup(popUpPayCard.get(), CommonsCore.getResourceString(R.string.tpv_timeout_disconnected), "Retour");
					popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
						@Override
						public void onValidated() {
							popUpPayCard.get().manageC3Response(c3rspn, false);
						}
					});
					popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
						@Override
						public void onClose() {
							popUpPayCard.get().manageC3Response(c3rspn, false);
						}
					});
					popup.show();
				} else if (StringUtils.isNotBlank(errorMsg) && popUpPayCard.get().popUpRunning) {
					String errorMsgTr = IngenicoTranslator.translate(errorMsg);
					MessagePopup popup = new MessagePopup(popUpPayCard.get(), errorMsgTr, "Retour");
					popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
						@Override
						public void onValidated() {
							popUpPayCard.get().manageC3Response(c3rspn, false);
						}
					});
					popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
						@Override
						public void onClose() {
							popUpPayCard.get().manageC3Response(c3rspn, false);
						}
					});
					popup.show();
				} else if(popUpPayCard.get().popUpRunning){
					popUpPayCard.get().manageC3Response(c3rspn, true);
				}
			}catch (Exception e){
				LMBLog.exception("Exception", e.getMessage(), e);
			}
		}

		@Override
		public void gieClient(String ticket) {
			popUpPayCard.get().ticket_client = ticket;
		}

		@Override
		public void padKeysToEnable(boolean enable) {
			//No keypad
		}

		@Override
		public void getString(int maxLenght) {
			popUpPayCard.get().stringMode = true;
			popUpPayCard.get().inputExtra.setVisibility(View.VISIBLE);
			popUpPayCard.get().inputExtra.setText("");
			popUpPayCard.get().inputExtra.setHint("");
			popUpPayCard.get().inputExtra.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		@Override
		public void display(String text) {
			if(StringUtils.isNotBlank(text) && popUpPayCard.get() != null){
				popUpPayCard.get().message.setText(text);
				if(text.matches("AUTOR EN COURS")){
					try {
						popUpPayCard.get().findViewById(R.id.cross).setVisibility(View.GONE);
					} catch (Exception e) {
						LMBLog.exception("Exception", e.getMessage(), e);
					}
				}
			}
		}

		@Override
		public void appelPhonie(final String ticket) {
			MessagePopup popup = new MessagePopup(popUpPayCard.get().getApplicationContext(), ticket, "Continuer");
			popup.show();
		}

		@Override
		public void releaseAfterC3Operation(boolean release){
			popUpPayCard.get().realeaseC3ResourcesAfterOp = release;
		}
	}

	/**
	 * Callbacks used while the device initialises before a payment. Success, and any error while
	 * the popup is running, continue with launchPaymentOperation(true), so the payment starts
	 * without a second initialisation.
	 */
	private static class InitialisationHandler extends IngenicoHandler{

		private boolean hasTimedOut;

		private InitialisationHandler(WeakReference<PopUpPayCard> popUpPayCard){
			this.popUpPayCard = popUpPayCard;
		}

		private WeakReference<PopUpPayCard> popUpPayCard;

		@Override
		public void onTimeout() {
			hasTimedOut = true;
			popUpPayCard.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpPayCard.get().paymentDevice.getPaymentDeviceType())) + " déconnecté");
			switch (popUpPayCard.get().paymentDevice.getPaymentDeviceType()){
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice)popUpPayCard.get().paymentDevice;
					ingenicoDevice.post(0, 65);
					break;

			}
		}

		@Override
		public void onTerminaLooksConnected() {
			if(!hasTimedOut){
				popUpPayCard.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpPayCard.get().paymentDevice.getPaymentDeviceType())) + " connecté");
			}
		}

		@Override
		public void corKeyToEnable(boolean enable) {
			//No more key
		}

		@Override
		public void valKeyToEnable(boolean enable) {
			if(enable){
				popUpPayCard.get().valider.setVisibility(View.VISIBLE);
			}
			else{
				popUpPayCard.get().valider.setVisibility(View.GONE);				
			}
		}

		@Override
		public void cancelKeyToEnable(boolean enable) {
			//No more key
		}

		@Override
		public void requestSignature() {
			//Nothing to sign during Initialisation
		}

		@Override
		public void onSuccess(JC3ApiC3Rspn c3rspn) {
			// Records the initialisation time on the device, then starts the payment with
			// forceNoInit so the initialisation branch is skipped.
			popUpPayCard.get().paymentDevice.setLastInitialisationDateToNow();
			popUpPayCard.get().launchPaymentOperation(true);
		}

		@Override
		public void onError(JC3ApiC3Rspn c3rspn, int errorCode, final String errorMsg) {
			// Errors are shown as the timeout text or the raw, untranslated message. Validating or
			// closing that popup still launches the payment; when the popup is not running,
			// nothing is launched.
			if(hasTimedOut && StringUtils.isBlank(errorMsg) && popUpPayCard.get().popUpRunning){
				MessagePopup popup = new MessagePopup(popUpPayCard.get(), CommonsCore.getResourceString(R.string.tpv_timeout_disconnected), "Retour");
				popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
					@Override
					public void onValidated() {
						popUpPayCard.get().launchPaymentOperation(true);
					}
				});
				popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
					@Override
					public void onClose() {
						popUpPayCard.get().launchPaymentOperation(true);
					}
				});
				popup.show();
			}
			else if (StringUtils.isNotBlank(errorMsg) && popUpPayCard.get().popUpRunning) {
				MessagePopup popup = new MessagePopup(popUpPayCard.get(), errorMsg, "Retour");
				popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
					@Override
					public void onValidated() {
						popUpPayCard.get().launchPaymentOperation(true);
					}
				});
				popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
					@Override
					public void onClose() {
						popUpPayCard.get().launchPaymentOperation(true);
					}
				});
				popup.show();
			}
			else if(popUpPayCard.get().popUpRunning){
				popUpPayCard.get().launchPaymentOperation(true);
			}
		}

		@Override
		public void gieClient(String ticket) {
			//No ticket during Initialisation
		}

		@Override
		public void padKeysToEnable(boolean enable) {
			//No keypad
		}

		@Override
		public void getString(int maxLenght) {
			popUpPayCard.get().stringMode = true;
			popUpPayCard.get().inputExtra.setVisibility(View.VISIBLE);
			popUpPayCard.get().inputExtra.setText("");
			popUpPayCard.get().inputExtra.setHint("");
			popUpPayCard.get().inputExtra.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		@Override
		public void display(String text) {
			if(StringUtils.isNotBlank(text)){
				popUpPayCard.get().message.setText(text);
			}
		}

		@Override
		public void appelPhonie(String ticket) {
			//Won't be phonie during Initialisation
		}

		@Override
		public void releaseAfterC3Operation(boolean release){
			popUpPayCard.get().realeaseC3ResourcesAfterOp = release;
		}
	}

	/**
	 * View fields bound in onCreate and written by the handlers.
	 */
	TextView title;
	TextView message;
	EditText input;
	EditText inputExtra;
	TextView terminal;
	Button valider;
	/**
	 * True while the device waits for typed text. validate clears it after posting the text.
	 */
	private boolean stringMode;
	/**
	 * Filled by onActivityResult and returned under RESPONSE_SIGNATURE_BIN.
	 */
	private byte[] signatureBin;
	/**
	 * Amount as text. It comes first from the request and is then replaced by the parsed input in
	 * validate.
	 */
	private String amount;
	private String currency;
	private String ticketNbr;
	private String userdata1, userdata2;
	private String ticket_client;
	private PaymentDevice paymentDevice;
	private Map<String, Object> paymentDeviceParams;
	/**
	 * Stays -1 until a numeric action code is parsed. It also stays -1 for non-numeric actions,
	 * which then map to no result pair.
	 */
	private Integer paymentDeviceAction = -1;
	/**
	 * Raw action text when the code is not an integer. onCreate only checks it for blank.
	 */
	private String paymentDeviceUncommonAction;
	private boolean realeaseC3ResourcesAfterOp;
	/**
	 * Set by launchPaymentOperation. From then on, validate answers the device instead of starting
	 * an operation, and close sends the termination event.
	 */
	private boolean processingOperation;

	public PopUpPayCard() {
	}

	public void close(){
		// Ends the popup as aborted. If an operation is running, the device first receives the (0,
		// 65) event; an exception there is logged, so setResult and finish still run.
		try{
			if(processingOperation){
				//C3 terminaison
				switch (paymentDevice.getPaymentDeviceType()){
					case INGENICO:
						IngenicoDevice ingenicoDevice = (IngenicoDevice)paymentDevice;
						ingenicoDevice.post(0, 65);
						break;
				}
			}
		} catch (Exception e) {
			LMBLog.exception("Exception", e.getMessage(), e);
		}
		setResult(ACTION_ABORTED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Checks the request and prepares the views. No operation starts here: the user must
		// validate the displayed amount first.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_pay_cb);

		valider = (Button) findViewById(R.id.valider);
		input = (EditText) findViewById(R.id.input);
		message = (TextView) findViewById(R.id.message);
		inputExtra = (EditText) findViewById(R.id.input_extra);
		title = (TextView) findViewById(R.id.title);
		terminal = (TextView) findViewById(R.id.terminal);
		findViewById(R.id.cross).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		findViewById(R.id.valider).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();
			}
		});
		Bundle extras = getIntent().getExtras();
		Object o = extras.getSerializable(REQUEST_PARAMS);
		// Only a Map stored under REQUEST_PARAMS is accepted; anything else ends with
		// REQUEST_PARAMS_FAIL.
		if(o != null && o instanceof Map) {
			paymentDeviceParams = (Map<String, Object>) o;
			try {
				// A numeric code such as "10" selects ACTION_DEBIT. A non-numeric code such as
				// "abc" lands in the catch and is kept as text, and a blank one ends with
				// REQUEST_CODE_FAIL.
				paymentDeviceAction = Integer.parseInt(paymentDeviceParams.get(REQUEST_CODE).toString());
			} catch (Exception e) {
				paymentDeviceUncommonAction = paymentDeviceParams.get(REQUEST_CODE).toString();
				if (StringUtils.isBlank(paymentDeviceUncommonAction)) {
					setResult(REQUEST_CODE_FAIL);
					finish();
					return;
				}
			}
			amount = paymentDeviceParams.get(ACTION_EXTRA_AMOUNT) == null ? "0" : paymentDeviceParams.get(ACTION_EXTRA_AMOUNT).toString();
			currency = paymentDeviceParams.get(ACTION_EXTRA_CURRENCY) == null ? "" : paymentDeviceParams.get(ACTION_EXTRA_CURRENCY).toString();
			ticketNbr = paymentDeviceParams.get(ACTION_EXTRA_TICKETNBR) == null ? "" : paymentDeviceParams.get(ACTION_EXTRA_TICKETNBR).toString();
			userdata1 = paymentDeviceParams.get(ACTION_EXTRA_UDATA1) == null ? "" : paymentDeviceParams.get(ACTION_EXTRA_UDATA1).toString();
			userdata2 = paymentDeviceParams.get(ACTION_EXTRA_UDATA2) == null ? "" : paymentDeviceParams.get(ACTION_EXTRA_UDATA2).toString();
			input.setText(amount);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// The first tap clears the prefilled amount so a new one can be typed, unless an
			// operation is running. The listener then removes itself, so later taps keep the text.
			input.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!processingOperation) {
						input.setText("");
					}
					input.setOnClickListener(null);
				}
			});
			// The keyboard action key behaves like the validate button. Returning false lets the
			// default editor handling run as well.
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					validate();
					return false;
				}
			});

			// The field is disabled and its clear-on-tap listener removed, so validate sends the
			// requested amount unchanged.
			if (paymentDeviceAction == ACTION_CANCELLATION || paymentDeviceAction == ACTION_CREDIT) {
				//A credit and a cancel require the original amount field to be locked
				input.setFocusable(false);
				input.setEnabled(false);
				input.setCursorVisible(false);
				input.setOnClickListener(null);
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Without an active device, the popup ends as ACTION_ABORTED.
			paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();
			if(paymentDevice != null){
				terminal.setText("");
			}
			else{
				setResult(ACTION_ABORTED);
				finish();
			}
		}
		else{
			setResult(REQUEST_PARAMS_FAIL);
			finish();
		}
	}

	/**
	 * Lance une card payment
	 * @param forceNoInit Si true demande directement un payment (valable uniquement si l'init est nécessaire et que cette méthode est appelé par l'initialisation)
	 */
	private void launchPaymentOperation(boolean forceNoInit){
		// When initialisation is needed, InitialisationHandler is installed, and its callbacks
		// re-enter this method with true to run the payment.
		if (paymentDevice.initialisationNeeded() && !forceNoInit) {
			//Payment device needs initialisation
			switch (paymentDevice.getPaymentDeviceType()){
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice)paymentDevice;
					ingenicoDevice.setDisplayHandler(new InitialisationHandler(new WeakReference<>(this)));
					title.setText("Initialisation du terminal");
					ingenicoDevice.initialisation();
					break;
			}
		}
		else {
			//Payment device has already been initialized, make stuff
			String c3operation;
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					ingenicoDevice.setDisplayHandler(new IngenicoTransactionHandler(new WeakReference<>(this)));
					c3operation = "";
					// Only four actions map to an operation name. Any other action, such as
					// ACTION_VERSION, sends an empty operation string, and the title ends with an
					// empty suffix.
					switch (paymentDeviceAction) {
						case ACTION_DEBIT:
							c3operation = "DEBIT";
							break;
						case ACTION_DEBITID:
							c3operation = "DEBIT_ID";
							break;
						case ACTION_CANCELLATION:
							c3operation = "ANNULATION";
							break;
						case ACTION_CREDIT:
							c3operation = "CREDIT";
							break;
					}
					title.setText("Paiement par carte : " + c3operation.toLowerCase(Locale.FRANCE));
					LMBLog.d(getClass().getSimpleName(), "CB : " + c3operation.toLowerCase(Locale.FRANCE) + ", "
							+ amount + ", " + currency + ", " + ticketNbr + ", " + userdata1 + ", " + userdata2);
					ingenicoDevice.execute(c3operation, amount, currency, ticketNbr, userdata1, userdata2);
					break;
			}
		}
		// Set after either branch, including the initialisation branch and device types with no
		// case here.
		processingOperation = true;
	}

	public void validate() {
		// The first validate parses the amount and starts the operation; later calls answer the
		// device.
		if (!processingOperation) {
			try {
				// For example, "12.50" stays "12.50" and "1E+3" becomes "1000" through
				// toPlainString. "12,50" throws, so the invalid-amount toast is shown and nothing
				// starts.
				BigDecimal amt = new BigDecimal(input.getText().toString());
				amount = amt.toPlainString();
				launchPaymentOperation(false);
				input.setFocusable(false);
			} catch (NumberFormatException nfe) {
				ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.invalid_amt));
				popup.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
				popup.show();
			}
		} else {
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					// In string mode, an empty entry shows the missing-code toast and leaves the
					// field open. Otherwise the (0, 18) event is posted, and the button stays
					// hidden until valKeyToEnable shows it again.
					if (stringMode) {
						String text = inputExtra.getText().toString();
						if (text.length() > 0) {
							ingenicoDevice.post(text);
							stringMode = false;
							inputExtra.setVisibility(View.GONE);
							valider.setVisibility(View.GONE);
						} else {
							ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.missing_code));
							popup.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
							popup.show();
						}
					} else {
						ingenicoDevice.post(0, 18);
						valider.setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	private void manageC3Response(JC3ApiC3Rspn c3rspn, boolean success){
		// A null response finishes at once without setting a result here, so the caller receives
		// whatever was set earlier, such as the FAIL code from onError.
		if(c3rspn == null){
			finish();
		}
		else {
			//C3 resources management
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					if (realeaseC3ResourcesAfterOp) {
						ingenicoDevice.release();
					}
					break;
			}
			//App return result management
			Pair<Integer, Integer> result = ACTION_RESULT.get(paymentDeviceAction);
			if (success && result != null) {
				setResult(result.first, getIntent().
						putExtra(RESPONSE_OPERATION_AMT, amount).
						putExtra(RESPONSE_OPERATION_CUR, c3rspn.getcCurrencyCode()).
						putExtra(RESPONSE_OPERATION_TICKETNBR, ticketNbr).
						putExtra(RESPONSE_OPERATION_UDATA1, c3rspn.getcUserData1()).
						putExtra(RESPONSE_OPERATION_UDATA2, c3rspn.getcUserData2()).
						putExtra(RESPONSE_TICKET_CUSTOMER, ticket_client).
						putExtra(RESPONSE_SIGNATURE_BIN, signatureBin));
			}
			else{
				setResult(result == null ? -1 : result.second, getIntent().
						putExtra(RESPONSE_OPERATION_AMT, amount).
						putExtra(RESPONSE_OPERATION_CUR, c3rspn.getcCurrencyCode()).
						putExtra(RESPONSE_OPERATION_TICKETNBR, ticketNbr).
						putExtra(RESPONSE_OPERATION_UDATA1, c3rspn.getcUserData1()).
						putExtra(RESPONSE_OPERATION_UDATA2, c3rspn.getcUserData2()).
						putExtra(RESPONSE_TICKET_CUSTOMER, ticket_client).
						putExtra(RESPONSE_SIGNATURE_BIN, signatureBin));
			}
			// Finishing is delayed 2000 ms on the main looper so the last device message stays
			// visible. The result is already set at this point.
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						finish();
					} catch (Exception e) {
						LMBLog.exception("Exception", e.getMessage(), e);
					}
				}
			};
			handler.postDelayed(runnable, 2000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Signature bytes are read from the "SIGNATURE" extra only when the result code is
		// RESULT_CANCELED and data is present.
		if(requestCode == ACTIVITY_SIGNATURE && resultCode == Activity.RESULT_CANCELED && data != null){
			LMBLog.d("JC3", "Got signature as SignatureActivity result data");
			signatureBin = data.getByteArrayExtra("SIGNATURE");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// popUpRunning lets the handlers' error paths know whether popups can still be shown.
		popUpRunning = true;
	}

	@Override
	public void onStop(){
		super.onStop();
		popUpRunning = false;
	}

	@Override
	public void onBackPressed() {
		// The back key goes through close, which returns ACTION_ABORTED.
		close();
	}
}
