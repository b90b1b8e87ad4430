/*
 * Runs a firmware update on the active payment terminal and shows the terminal's prompts on
 * screen. onCreate reads the active device from the configuration. For an Ingenico device,
 * launchUpdate attaches a TerminalUpdateHandler and starts the update. From then on the handler
 * writes text, connection status, button visibility and text-entry requests back into this
 * activity's views and flags. validate answers the terminal with either typed text or a plain
 * post. manageC3Response ends the flow, optionally releasing the device and finishing one second
 * later. Every switch here has only an INGENICO case, so other device types get no device calls.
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

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.PaymentDeviceType;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.ingenico.IngenicoHandler;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class PopUpTerminalUpdate extends Activity {

	/**
	 * Read once in onCreate; each switch casts it to IngenicoDevice when its type is INGENICO.
	 */
	private PaymentDevice paymentDevice;

	/**
	 * Set from the handler's releaseAfterC3Operation; when true, manageC3Response releases the
	 * device before the delayed finish.
	 */
	private boolean realeaseC3ResourcesAfterOp;
	/**
	 * Becomes true after the first launchUpdate, so the update is never started twice; validate
	 * ignores clicks until then.
	 */
	private boolean processingOperation;

    /**
     * True between onStart and onStop; every branch of onError requires it, so an error arriving
     * while the activity is stopped does nothing.
     */
    private boolean popUpRunning;

	/**
	 * Set by the handler's getString; while true, validate sends the text in inputExtra instead of
	 * a plain post.
	 */
	private boolean stringMode;

	Button valider;
	TextView message, title, terminal;
	EditText inputExtra;


	/**
	 * Sends post(0, 65) to an Ingenico device, the same call onTimeout makes, then finishes
	 * whatever the device type.
	 */
	public void close() {
		switch (paymentDevice.getPaymentDeviceType()) {
			case INGENICO:
				IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
				ingenicoDevice.post(0, 65);
				break;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_pay_update);
        valider = (Button) findViewById(R.id.valider);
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
		findViewById(R.id.valider).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();
			}
		});

		// Empêcher ouverture auto du clavier
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Without an active device there is nothing to update, so the activity closes at once;
		// otherwise the terminal label starts empty until the handler reports the connection
		// state.
		paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();
		if (paymentDevice == null) {
			finish();
		} else {
			terminal.setText("");
			launchUpdate();
		}
	}

	/**
	 * Guarded by processingOperation, so the handler is attached and processFirmwareUpdate called
	 * at most once per activity instance; the handler reaches the activity only through a
	 * WeakReference.
	 */
	private void launchUpdate() {
		if (!processingOperation) {
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					ingenicoDevice.setDisplayHandler(new TerminalUpdateHandler(new WeakReference<>(this)));
					ingenicoDevice.processFirmwareUpdate();
					break;
			}
			processingOperation = true;
		}
	}

	/**
	 * In string mode a non-empty entry is posted as text and the field and button are hidden until
	 * the terminal asks again. An empty entry shows a toast at the message view's bottom-right
	 * corner and stays in string mode. Outside string mode it sends post(0, 18) and hides the
	 * button, which valKeyToEnable can show again.
	 */
	public void validate() {
		if (processingOperation) {
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					final IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					if (stringMode) {
						String str = inputExtra.getText().toString();
						if(str.length() > 0) {
							ingenicoDevice.post(str);
							stringMode = false;
							inputExtra.setVisibility(View.GONE);
							valider.setVisibility(View.GONE);
						} else {
							ToastPopup toastPopup = new ToastPopup(this, CommonsCore.getResourceString(R.string.missing_code));
							toastPopup.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
							toastPopup.show();
						}
					} else {
						ingenicoDevice.post(0, 18);
						valider.setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	/**
	 * A null response finishes immediately. Otherwise the device is released when the handler
	 * asked for it, and finish is posted to the main looper 1000 ms later, so the last text from
	 * display stays on screen for that second.
	 */
	private void manageC3Response(JC3ApiC3Rspn c3rspn, boolean success){

		if (c3rspn == null) {
			finish();
		} else {
			switch (paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					final IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
					if(realeaseC3ResourcesAfterOp) {
						ingenicoDevice.release();
					}

					break;
			}
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable  runnable = new Runnable() {

				@Override
				public void run() {
					// Any exception from finish is logged here instead of escaping the Handler
					// callback.
					try {
						finish();
					}
					catch (Exception e) {
						LMBLog.exception("Exception", e.getMessage(),e);
					}
				}

			};

			handler.postDelayed(runnable, 1000);

		}
	}

    @Override
    public void onStart() {
        super.onStart();
        popUpRunning = true;
    }


    @Override
    public void onStop() {
        super.onStop();
        popUpRunning = false;
    }

    /**
     * Receives the device's callbacks during the update; each callback calls get() on the weak
     * reference and writes directly into the activity's views and fields.
     */
    private static class TerminalUpdateHandler extends IngenicoHandler {
        private WeakReference<PopUpTerminalUpdate> popUpTerminalUpdate;

        /**
         * Set by onTimeout; onError reads it to show the timeout message when the terminal gives
         * no error text.
         */
        private boolean hasTimedOut;

        private TerminalUpdateHandler(WeakReference<PopUpTerminalUpdate> popUpReglementCB) {
            this.popUpTerminalUpdate = popUpReglementCB;
        }

		@Override
		public void gieClient(String xmlDropped) {

		}

		@Override
		public void display(String text) {
			// Blank text is ignored, so the previous message stays visible.
			if(StringUtils.isNotBlank(text)) {
				this.popUpTerminalUpdate.get().message.setText(text);
			}
		}

		@Override
		public void onTimeout() {
            hasTimedOut = true;
			// Label is the terminal header, a space, the capitalized device type name and a
			// disconnected suffix; then post(0, 65) is sent, as in close.
			popUpTerminalUpdate.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal)+" "+ CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpTerminalUpdate.get().paymentDevice.getPaymentDeviceType()))+" d\u00e9connect\u00e9");

			switch (popUpTerminalUpdate.get().paymentDevice.getPaymentDeviceType()) {
				case INGENICO:
					IngenicoDevice ingenicoDevice = (IngenicoDevice) popUpTerminalUpdate.get().paymentDevice;
					ingenicoDevice.post(0, 65);
					break;
			}
		}

		@Override
		public void onTerminaLooksConnected() {
			// Same label as onTimeout with a connected suffix; hasTimedOut is not reset here.
			popUpTerminalUpdate.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal)+" "+ CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpTerminalUpdate.get().paymentDevice.getPaymentDeviceType()))+" connect\u00e9");
		}

		@Override
		public void valKeyToEnable(boolean enabled) {
			// The terminal decides when the validate button can be pressed.
			if(enabled) {
				popUpTerminalUpdate.get().valider.setVisibility(View.VISIBLE);
			} else {
				popUpTerminalUpdate.get().valider.setVisibility(View.GONE);
			}
		}

		@Override
		public void corKeyToEnable(boolean enabled) {
		}

		@Override
		public void cancelKeyToEnable(boolean enabled) {

		}

		@Override
		public void padKeysToEnable(boolean enabled) {

		}

		@Override
		public void appelPhonie(String phone) {
			// Rien
		}

		@Override
		public void releaseAfterC3Operation(boolean release) {
			this.popUpTerminalUpdate.get().realeaseC3ResourcesAfterOp = release;
		}

		@Override
		public void getString(int maxLenght) {
			// Enters string mode and shows an emptied plain-text field; the next validate click
			// sends its content.
			popUpTerminalUpdate.get().stringMode = true;
			popUpTerminalUpdate.get().inputExtra.setVisibility(View.VISIBLE);
			popUpTerminalUpdate.get().inputExtra.setText("");
			popUpTerminalUpdate.get().inputExtra.setHint("");
			popUpTerminalUpdate.get().inputExtra.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		@Override
		public void requestSignature() {

		}

		@Override
		public void onSuccess(final JC3ApiC3Rspn c3rspn) {
			// Shows the success text, then manageC3Response finishes the activity after its delay.
			display(CommonsCore.getResourceString(R.string.update_success));
			popUpTerminalUpdate.get().manageC3Response(c3rspn, true);
		}

		@Override
		public void onError(final JC3ApiC3Rspn c3rspn, int error1, String error2) {
			display(CommonsCore.getResourceString(R.string.update_failed));
			if (hasTimedOut && StringUtils.isBlank(error2) && popUpTerminalUpdate.get().popUpRunning) {
                MessagePopup popup = new MessagePopup(popUpTerminalUpdate.get(), CommonsCore.getResourceString(R.string.tpv_timeout_disconnected), "Retour");
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        popUpTerminalUpdate.get().manageC3Response(c3rspn, false);
                    }
                });
                popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
					@Override
					public void onClose() {
						popUpTerminalUpdate.get().manageC3Response(c3rspn, false);
					}
				});
                popup.show();
            } else if (StringUtils.isNotBlank(error2) && popUpTerminalUpdate.get().popUpRunning) {
                MessagePopup popup = new MessagePopup(popUpTerminalUpdate.get(), error2, "Retour");
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        popUpTerminalUpdate.get().manageC3Response(c3rspn, false);
                    }
                });
				popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
					@Override
					public void onClose() {
						popUpTerminalUpdate.get().manageC3Response(c3rspn, false);
					}
				});

				popup.show();
            } else if (popUpTerminalUpdate.get().popUpRunning) {
				popUpTerminalUpdate.get().manageC3Response(c3rspn, true);
			}
        }
	}
}
