/*
 * Runs an initialisation of the payment device returned by
 * RoverCashConfig.TPV.getActivePaymentDevice() and shows its progress on one screen. onCreate
 * wires the buttons, then launchInit attaches a nested handler chosen by device type and starts
 * the device. The device then calls back into that handler, which updates the message, the
 * terminal label, the buttons, and the stringMode and keysEntryWrapper state that validate and
 * cancel read to decide what to post back. A run ends in manageC3Response or
 * manageSylavexResponse, which record the initialisation date on success, release resources and
 * finish the activity after a two-second delay.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.sylavex.mpos.model.ExtendedResult;
import com.sylavex.mpos.model.LoginResponse;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.PaymentDeviceType;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.ingenico.IngenicoHandler;
import fr.zalritia.core.tp.sylavex.AbstractSylavexHandler;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.core.tp.sylavex.SylavexTranslator;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity that runs terminal initialisation for the active payment device, INGENICO or SYLAVEX.
 * The device handlers hold it through a WeakReference so they do not keep it alive.
 */
public class PopUpTerminalInit extends Activity {

	/**
	 * Text field shown only while stringMode is true; validate and cancel read its text as the
	 * typed answer.
	 */
	EditText inputExtra; 
	Button valider;
	Button cancel;
	TextView message;
	/**
	 * True while the device waits for typed input, set by getString or keysEntry; it makes
	 * validate and cancel post the typed value instead of a button action or label.
	 */
	private boolean stringMode;
	/**
	 * Set when the IngenicoDevice has no last initialisation date; makes the next manageC3Response
	 * call start a firmware update instead of closing.
	 */
	private boolean updateToDo;
	TextView title;
	TextView terminal;
	private PaymentDevice paymentDevice;
	/**
	 * Written by the Ingenico handler's releaseAfterC3Operation and read by manageC3Response to
	 * decide whether to release the device when the run completes.
	 */
	private boolean realeaseC3ResourcesAfterOp;
	
	/**
	 * Indique si cette popup est active ou pas.
	 */
	private boolean popUpRunning;
	
	/**
	 * Indique si cette popup est actuellement en train d'effectuer une opération.
	 */
	private boolean processingOperation;
	/**
	 * Set only while a Sylavex key entry is pending. Cleared once the typed value has been posted.
	 */
	private AbstractSylavexHandler.KeysEntryWrapper keysEntryWrapper = null;

	/**
	 * Bound to the cross. Before finishing it stops the device: IngenicoDevice gets the same
	 * post(0, 65) that onTimeout sends, and SylavexDevice is released. Any other device type just
	 * finishes.
	 */
	public void close(){
		switch (paymentDevice.getPaymentDeviceType()) {
			case INGENICO:
				IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
				ingenicoDevice.post(0, 65);
				break;
			case SYLAVEX:
				SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
				sylavexDevice.release();
				break;
		}

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_pay_init);

		valider = (Button) findViewById(R.id.valider);
		cancel = (Button) findViewById(R.id.cancel);
		message = (TextView) findViewById(R.id.message);
		inputExtra = (EditText) findViewById(R.id.input_extra);
		title = (TextView) findViewById(R.id.title);
		terminal = (TextView) findViewById(R.id.terminal);

		findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		valider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		// Keeps the keyboard hidden on open; inputExtra only appears once the device asks for
		// text.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();
		// finish() does not end onCreate, so the else branch is what keeps launchInit and every
		// type switch from running with a null device.
		if(paymentDevice == null){
			finish();
		}else{
			// Cleared here; the handlers later fill it with the connection state or the terminal's
			// identity.
			terminal.setText("");
			launchInit();
		}
	}

	/**
	 * The Sylavex answer tied to the cancel button, which shows the second label. Ingenico ignores
	 * it.
	 */
	public void cancel(){
		// Only SylavexDevice reacts. In string mode, the answer is built from the wrapper saved by
		// keysEntry, tagged with the second button's label.
		if(stringMode){
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					break;
				case SYLAVEX:
					SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
					String value = inputExtra.getText().toString();
					// On empty input, stringMode and the wrapper stay as they are, so the user can
					// type and press again; a toast anchored at the message's bottom-right corner
					// asks for the value.
					if(value.length() > 0){
						sylavexDevice.post(keysEntryWrapper.injectKeyedInput(cancel.getText().toString(), value).generateSylavexAwaitedResponse());

						inputExtra.setVisibility(View.GONE);
						cancel.setVisibility(View.GONE);
						valider.setVisibility(View.GONE);
						stringMode = false;
						// Clearing both returns the buttons to posting their labels for the next
						// question.
						keysEntryWrapper = null;
					} else {
						ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.missing_info_sylavex));
						popup.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
						popup.show();
					}
					break;
			}
		} else {
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					break;
				case SYLAVEX:
					SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
					// Outside string mode, the second button's label is itself the answer, as set
					// by the two-label askQuestion.
					String cancelLabel = cancel.getText().toString();
					// On repost l'action annulée.
					sylavexDevice.post(cancelLabel);
					inputExtra.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					valider.setVisibility(View.GONE);
					break;

			}
		}
	}

	/**
	 * Guarded by processingOperation, which nothing in this class resets, so each activity
	 * instance starts at most one initialisation.
	 */
	private void launchInit() {
		if(!processingOperation){//si pas d'opération en cours on la lance et on passe en processingOperation, sinon on ne fait rien
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					// The handler is attached before initialisation() is called, so the run's
					// callbacks reach this activity.
					ingenicoDevice.setDisplayHandler(new IngenicoInitialisationHandler(new WeakReference<PopUpTerminalInit>(this)));
					ingenicoDevice.initialisation();
					// A null date means the terminal was never initialised; updateToDo then turns
					// the first completion into a firmware update.
					if(ingenicoDevice.getLastInitialisationDate() == null){
						updateToDo = true;
					}
					break;
				case SYLAVEX:
					SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
					sylavexDevice.instanciate(new SylavexInitialisationHandler(new WeakReference<PopUpTerminalInit>(this), sylavexDevice));
					// Shown until the handler replaces it with a connection, question or result
					// message.
					message.setText(CommonsCore.getResourceString(R.string.sylavex_searching_device));
					sylavexDevice.initialisation();
					break;
			}
			processingOperation = true;
		}
	}

	public void validate(){
		// Ignored until launchInit has marked an operation as running.
		if(processingOperation){
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					if(stringMode){
						String value = inputExtra.getText().toString();
						if(value.length() > 0){
							ingenicoDevice.post(value);
							stringMode = false;
							inputExtra.setVisibility(View.GONE);
							valider.setVisibility(View.GONE);
						} else {
							ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.missing_code));
							popup.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
							popup.show();
						}
					} else {
						// Outside string mode, IngenicoDevice gets post(0, 18) and the button
						// hides until valKeyToEnable shows it again.
						ingenicoDevice.post(0, 18);
						valider.setVisibility(View.GONE);
					}
					break;
				case SYLAVEX:
					SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
					if(stringMode){
						String value = inputExtra.getText().toString();
						if(value.length() > 0){
							// Same as the keyed answer in cancel, but tagged with the first
							// button's label, so one wrapper answers differently depending on the
							// button pressed.
							sylavexDevice.post(keysEntryWrapper.injectKeyedInput(valider.getText().toString(), value).generateSylavexAwaitedResponse());
							inputExtra.setVisibility(View.GONE);
							cancel.setVisibility(View.GONE);
							valider.setVisibility(View.GONE);
							stringMode = false;
							keysEntryWrapper = null;
						} else {
							ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.missing_info_sylavex));
							popup.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
							popup.show();
						}
					} else {
						// The visible label is the answer: after askQuestion(message, "OK"),
						// pressing the button posts "OK".
						String validateLabel = valider.getText().toString();
						sylavexDevice.post(validateLabel);
						inputExtra.setVisibility(View.GONE);
						cancel.setVisibility(View.GONE);
						valider.setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	/**
	 * Sylavex end of run: releases the device, records the date only on success, then closes.
	 */
	private void manageSylavexResponse(boolean reloadInitFromLocalDeviceIfSuccess){
		switch (paymentDevice.getPaymentDeviceType()) {
			case INGENICO:
				break;
			case SYLAVEX:
				SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
				sylavexDevice.release();
				break;
		}

		// Only a successful login or transaction updates the date; a failure keeps the previous
		// one.
		if(reloadInitFromLocalDeviceIfSuccess){
			paymentDevice.setLastInitialisationDateToNow();
		}

		// finish() runs on the main looper after 2000 ms, so the last message stays readable and
		// the activity closes on the UI thread whichever thread called back. An exception from
		// finish() is logged, not rethrown.
		Handler h = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					finish();
				}catch(Exception e){
					LMBLog.exception("Exception", e.getMessage(), e);
				}
			}
		};
		h.postDelayed(runnable, 2000);
	}

	private void manageC3Response(final JC3ApiC3Rspn c3rspn, final boolean reloadInitFromLocalDeviceIfSuccess){
		// First completion after an Ingenico launch with no recorded date: the flag is cleared
		// before processFirmwareUpdate, so the next call takes the closing branch instead of
		// starting another update, and the activity stays open meanwhile.
		if(updateToDo){
			updateToDo = !updateToDo;
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					ingenicoDevice.processFirmwareUpdate();
					break;
			}
		} else {
			// A null response closes at once, with no delay and no date recorded.
			if(c3rspn == null){
				finish();
			} else {
				//Si c'est un succès on va s'empresser d'enregistré le nouveau timestamp.
				if(reloadInitFromLocalDeviceIfSuccess){
					paymentDevice.setLastInitialisationDateToNow();
				}
				switch (paymentDevice.getPaymentDeviceType()) {
					case INGENICO:
						IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
						//Il va peut-être falloir libérer les ressources C3.
						if(realeaseC3ResourcesAfterOp){
							ingenicoDevice.release();
						}
						break;
				}
				// Same delayed close as manageSylavexResponse, two seconds on the main looper.
				Handler h = new Handler(Looper.getMainLooper());
				Runnable runnable = new Runnable() {
					public void run() {
						try {
							finish();
						}catch(Exception e){
							LMBLog.exception("Exception", e.getMessage(), e);
						}
					}
				};
				h.postDelayed(runnable, 2000);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// popUpRunning is true only between onStart and onStop; the Ingenico error path uses it to
		// avoid opening popups over a stopped activity.
		popUpRunning = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		popUpRunning = false;
	}

	/**
	 * Static, so it keeps the activity only through the WeakReference; each callback dereferences
	 * it and turns a terminal event into a widget change or a completion call.
	 */
	private static class IngenicoInitialisationHandler extends IngenicoHandler {
		private WeakReference<PopUpTerminalInit> popUpTerminalInit;
		private boolean hasTimedOut;

		@Override
		public void onSuccess(JC3ApiC3Rspn c3rspn) {
			display(CommonsCore.getResourceString(R.string.init_success));
			// Success always passes true, so the initialisation date is recorded.
			popUpTerminalInit.get().manageC3Response(c3rspn, true);
		}

		@Override
		public void onError(final JC3ApiC3Rspn c3rspn, int errorCode, String errorMsg) {
			display(CommonsCore.getResourceString(R.string.init_failed));
			// Three cases: after onTimeout with a blank errorMsg, a disconnection popup; with a
			// non-blank errorMsg, that text in a popup; otherwise a direct completion passing
			// true. Both popups complete with false whichever way they are dismissed. When
			// popUpRunning is false, no branch runs and manageC3Response is not called.
			if(hasTimedOut && StringUtils.isBlank(errorMsg) && popUpTerminalInit.get().popUpRunning){
				MessagePopup popup = new MessagePopup(popUpTerminalInit.get(), CommonsCore.getResourceString(R.string.tpv_timeout_disconnected), "Retour");
				popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {

					@Override
					public void onValidated() {
						popUpTerminalInit.get().manageC3Response(c3rspn, false);
					}
				});
				popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {

					@Override
					public void onClose() {
						popUpTerminalInit.get().manageC3Response(c3rspn, false);
					}
				});
				popup.show();
			} else if (StringUtils.isNotBlank(errorMsg) && popUpTerminalInit.get().popUpRunning) {
				MessagePopup popup = new MessagePopup(popUpTerminalInit.get(), errorMsg, "Retour");
				popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {

					@Override
					public void onValidated() {
						popUpTerminalInit.get().manageC3Response(c3rspn, false);
					}
				});
				popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {

					@Override
					public void onClose() {
						popUpTerminalInit.get().manageC3Response(c3rspn, false);
					}
				});
				popup.show();
			} else if (popUpTerminalInit.get().popUpRunning){
				popUpTerminalInit.get().manageC3Response(c3rspn, true);
			}
		}

		@Override
		public void onTimeout() {
			// Remembered so that a later onError with a blank message shows the disconnection
			// popup.
			hasTimedOut = true;
			// Label reads the header string, the capitalised device type name, then " déconnecté".
			popUpTerminalInit.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpTerminalInit.get().paymentDevice.getPaymentDeviceType())) + " déconnecté");
			 switch (popUpTerminalInit.get().paymentDevice.getPaymentDeviceType()) {
				 case INGENICO:
					 IngenicoDevice ingenicoDevice = (IngenicoDevice) popUpTerminalInit.get().paymentDevice;
					 ingenicoDevice.post(0, 65);
				 	break;
			 }
		}

		@Override
		public void onTerminaLooksConnected() {
			popUpTerminalInit.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpTerminalInit.get().paymentDevice.getPaymentDeviceType())) + " connecté");
		}

		private IngenicoInitialisationHandler(WeakReference<PopUpTerminalInit> popUpTerminalInit){
			super();
			this.popUpTerminalInit = popUpTerminalInit;
		}

		@Override
		public void display(String message) {
			// Blank messages are skipped so the previous text stays on screen.
			if (StringUtils.isNotBlank(message))
				popUpTerminalInit.get().message.setText(message);
		}

		@Override
		public void corKeyToEnable(boolean enabled) {

		}

		@Override
		public void valKeyToEnable(boolean enabled) {
			if (enabled)
				popUpTerminalInit.get().valider.setVisibility(View.VISIBLE);
			else
				popUpTerminalInit.get().valider.setVisibility(View.GONE);
		}

		@Override
		public void getString(int mode) {
			// Enters string mode with an empty plain-text field; validate then posts whatever the
			// user types.
			popUpTerminalInit.get().stringMode = true;
			popUpTerminalInit.get().inputExtra.setVisibility(View.VISIBLE);
			popUpTerminalInit.get().inputExtra.setText("");
			popUpTerminalInit.get().inputExtra.setHint("");
			popUpTerminalInit.get().inputExtra.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		@Override
		public void requestSignature() {
		}

		@Override
		public void releaseAfterC3Operation(boolean release) {
			// Only stored here; manageC3Response acts on it when the run completes.
			popUpTerminalInit.get().realeaseC3ResourcesAfterOp = release;
		}

		@Override
		public void padKeysToEnable(boolean enabled) {

		}

		@Override
		public void appelPhonie(String message) {
		}

		@Override
		public void cancelKeyToEnable(boolean enabled) {

		}

		@Override
		public void gieClient(String hexString) {
		}
	}

	/**
	 * Maps terminal callbacks onto the popup: questions and key entries set the button labels and
	 * state that validate and cancel post back, while the login result or a transaction result
	 * ends the run through manageSylavexResponse.
	 */
	private static class SylavexInitialisationHandler extends AbstractSylavexHandler {
		private WeakReference<PopUpTerminalInit> popUpTerminalInit;
		private SylavexDevice sylavexDevice;

		@Override
		public void onSignatureRequested() {
			// C'est une initialisation, il n'y aura donc jamais de signature à demander.
		}

		@Override
		public void onTransactionSuccessfull(String customerTicket) {
			popUpTerminalInit.get().manageSylavexResponse(true);
		}

		@Override
		public void onTransactionFailed(ExtendedResult extendedResult, String errorName) {
			// Either dismissal of this popup ends the run without recording the date.
			MessagePopup popup = new MessagePopup(popUpTerminalInit.get(), "Erreur : " + errorName);
			popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
				@Override
				public void onClose() {
					popUpTerminalInit.get().manageSylavexResponse(false);
				}
			});
			popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
				@Override
				public void onValidated() {
					popUpTerminalInit.get().manageSylavexResponse(false);
				}
			});
			popup.show();
		}

		@Override
		public void onTerminalLooksConnected(String serialNumber, String paymentAppVersion) {
			// Updated only when both values are present; device name "X", version "2.1" and serial
			// "123" give "X v2.1 n°123".
			if(StringUtils.isNotBlank(serialNumber) && StringUtils.isNotBlank(paymentAppVersion)){
				popUpTerminalInit.get().terminal.setText(sylavexDevice.getDeviceName() + " v" + paymentAppVersion + " n°" + serialNumber);
			}
		}

		@Override
		public void onTerminalLooksDisconnected() {
			popUpTerminalInit.get().terminal.setText(CommonsCore.getResourceString(R.string.sylavex_cannot_connect));
		}

		@Override
		public void onLoginResultHandled(LoginResponse loginResponse, boolean loginSuccessInfo) {
			// On failure the text is init_failed, the translated extended result code and the raw
			// code in parentheses; the success flag then decides whether the date is recorded.
			displayMessage(loginSuccessInfo ? CommonsCore.getResourceString(R.string.init_success) : CommonsCore.getResourceString(R.string.init_failed) + " : " + SylavexTranslator.translate(loginResponse.getExtendedResultCode()) + " (" + loginResponse.getExtendedResultCode() + ")");
			popUpTerminalInit.get().manageSylavexResponse(loginSuccessInfo);
		}

		@Override
		public void displayMessage(String message) {
			popUpTerminalInit.get().message.setText(message);
			// INVISIBLE keeps the buttons' space in the layout while hiding them, and string mode
			// is left so no typed answer is expected.
			popUpTerminalInit.get().valider.setVisibility(View.INVISIBLE);
			popUpTerminalInit.get().cancel.setVisibility(View.INVISIBLE);
			popUpTerminalInit.get().stringMode = false;
			popUpTerminalInit.get().inputExtra.setVisibility(View.GONE);
		}

		@Override
		public void askQuestion(String message, String answerLabel) {
			popUpTerminalInit.get().message.setText(message);
			// Single-answer question: only the first button shows, labelled with the answer that
			// validate posts.
			popUpTerminalInit.get().valider.setText(answerLabel);
			popUpTerminalInit.get().valider.setVisibility(View.VISIBLE);
			popUpTerminalInit.get().cancel.setVisibility(View.INVISIBLE);
			popUpTerminalInit.get().stringMode = false;
			popUpTerminalInit.get().inputExtra.setVisibility(View.GONE);
		}

		@Override
		public void askQuestion(String message, String answerLabel1, String answerLabel2) {
			// Two answers: each button carries one label, and validate or cancel posts it.
			popUpTerminalInit.get().message.setText(message);
			popUpTerminalInit.get().valider.setText(answerLabel1);
			popUpTerminalInit.get().valider.setVisibility(View.VISIBLE);
			popUpTerminalInit.get().cancel.setText(answerLabel2);
			popUpTerminalInit.get().cancel.setVisibility(View.VISIBLE);
			popUpTerminalInit.get().stringMode = false;
			popUpTerminalInit.get().inputExtra.setVisibility(View.GONE);
		}

		@Override
		public void keysEntry(String message, AbstractSylavexHandler.KeysEntryWrapper keysEntry) {
			// Stores the wrapper and enters string mode; either button then posts the typed value
			// tagged with its own label.
			popUpTerminalInit.get().message.setText(message);
			popUpTerminalInit.get().valider.setText(keysEntry.getLabel1());
			popUpTerminalInit.get().valider.setVisibility(View.VISIBLE);
			popUpTerminalInit.get().cancel.setText(keysEntry.getLabel2());
			popUpTerminalInit.get().cancel.setVisibility(View.VISIBLE);
			popUpTerminalInit.get().stringMode = true;
			popUpTerminalInit.get().keysEntryWrapper = keysEntry;
			popUpTerminalInit.get().inputExtra.setVisibility(View.VISIBLE);
		}

		@Override
		public void multiChoice(String message, String[] accepted) {
			// One radio item per accepted value; the chosen label is posted back, and cancelling
			// posts null.
			RadioPopup popup = new RadioPopup(popUpTerminalInit.get(), message);
			for(String val : accepted){
				popup.addSelectableItem(multiChoiceValueToSelectable(val));
			}
			popup.setOnCloseListener(new RadioPopup.OnPopupCancelledListener() {
				@Override
				public void onPopupCancelled() {
					postUIResponse(null);
				}
			});
			popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
				@Override
				public void onChoiceDone(Selectable item) {
					postUIResponse(item.getLabel());
				}
			});
			popup.show();
		}

		/**
		 * Every item has id 0, so only the label tells the choices apart.
		 */
		private static Selectable multiChoiceValueToSelectable(final String value) {
			return new Selectable() {
				@Override
				public long getId() {
					return 0L;
				}

				@Override
				public String getLabel() {
					return value;
				}
			};
		}

		/**
		 * Built only by launchInit; the device is kept for its name in onTerminalLooksConnected.
		 */
		private SylavexInitialisationHandler(WeakReference<PopUpTerminalInit> popUpTerminalInit, SylavexDevice sylavexDevice){
			super();
			this.popUpTerminalInit = popUpTerminalInit;
			this.sylavexDevice = sylavexDevice;
		}
	}

}
