/*
 * Runs a card payment on the active payment terminal as a popup screen and returns the outcome to
 * the launching screen as a result code plus intent extras. onCreate reads the jc3_params map from
 * the launching intent, prefills the amount and picks the active device; validate then starts the
 * operation. When the device reports that initialisation is needed, it first runs one through
 * InitialisationHandler, and that handler relaunches the operation with IngenicoTransactionHandler
 * attached. Both handler classes are terminal callbacks that drive the shared view fields and
 * flags (stringMode, realeaseC3ResourcesAfterOp, ticket_client, signatureBin). The transaction run
 * ends in manageC3Response, which maps the request code through ACTION_RESULT and closes the popup
 * after a delay.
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

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Once an operation has started, the validate button and the close path stop acting locally and
 * send key presses to the terminal instead.
 */
public class PopUpIngenicoCard extends Activity {

    /**
     * Maps a request code to a pair of result codes: first is set when the operation succeeds,
     * second when it fails. For example request code 10 gives 101 on success and 100 on failure; a
     * code absent from the map gives -1 in both manageC3Response and the transaction handler's
     * onError.
     */
    private static final Map<Integer, Pair<Integer, Integer>> ACTION_RESULT = new HashMap<>();
    static {
        ACTION_RESULT.put(8, new Pair<>(81, 80));
        ACTION_RESULT.put(10, new Pair<>(101, 100));
        ACTION_RESULT.put(7, new Pair<>(71, 70));
        ACTION_RESULT.put(9, new Pair<>(91, 90));
        ACTION_RESULT.put(906, new Pair<>(9061, 9060));
        ACTION_RESULT.put(791, new Pair<>(7911, 7910));
        ACTION_RESULT.put(201, new Pair<>(2011, 2010));
        ACTION_RESULT.put(808, new Pair<>(8081, 8080));
        ACTION_RESULT.put(913, new Pair<>(9131, 9130));
        ACTION_RESULT.put(86, new Pair<>(861, 860));
        ACTION_RESULT.put(42, new Pair<>(421, 420));
    }

    /**
     * Its visibility follows the terminal through valKeyToEnable, and validate hides it after each
     * key or text it sends.
     */
    Button valider;
    /**
     * input holds the amount; inputExtra is shown only while the terminal has asked for a text
     * entry through getString.
     */
    EditText input, inputExtra;
    /**
     * terminal shows the connected or disconnected status reported by the handlers' connection
     * callbacks.
     */
    TextView message, title, terminal;

    private PaymentDevice paymentDevice;
    /**
     * amount is rewritten by validate in plain decimal form before launch; ticket_client is filled
     * by gieClient and returned in the result extras.
     */
    private String amount, currency, ticketNbr, userdata1, userdata2, ticket_client;
    private Map<String, Object> paymentDeviceParams;
    /**
     * stringMode lasts from a getString callback until validate sends non-empty text;
     * processingOperation is only ever set to true, so it stays set for the rest of the popup's
     * life; the release flag is written by releaseAfterC3Operation and read in manageC3Response.
     */
    private boolean stringMode, processingOperation, realeaseC3ResourcesAfterOp;
    /**
     * Stays -1 when requestCode is not an integer, in which case paymentDeviceUncommonAction holds
     * the raw text instead.
     */
    private Integer paymentDeviceAction = -1;
    private String paymentDeviceUncommonAction;
    /**
     * Filled by onActivityResult when SignatureActivity returns, then sent back in every result
     * that carries extras.
     */
    private byte[] signatureBin;
    /**
     * True between onStart and onStop; the error callbacks only show popups or carry on while it
     * is true.
     */
    private boolean popUpRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_pay_cb);

        valider = (Button) findViewById(R.id.valider);
        input = (EditText) findViewById(R.id.input);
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

        // The params must arrive as a Map under jc3_params; anything else ends the popup with
        // result -2.
        final Serializable sObject = getIntent().getExtras().getSerializable("jc3_params");
        if (sObject != null && sObject instanceof Map){
            paymentDeviceParams = (Map<String, Object>) sObject;

            // A non-numeric requestCode falls into the catch and is kept as text; if that text is
            // blank the popup ends at once with result -1.
            try {
                paymentDeviceAction = Integer.parseInt(paymentDeviceParams.get("requestCode").toString());
            }catch (Exception e){
                paymentDeviceUncommonAction = paymentDeviceParams.get("requestCode").toString();
                if(StringUtils.isBlank(paymentDeviceUncommonAction)){
                    setResult(-1);
                    finish();
                    return;
                }
            }

            // Missing keys default to "0" for the amount and the empty string for the others, so
            // the toString calls below always have an object.
            final Object amountParam = paymentDeviceParams.get("jc3_amount") == null ? "0" : paymentDeviceParams.get("jc3_amount");
            final Object currencyParam = paymentDeviceParams.get("jc3_currency") == null ? "" : paymentDeviceParams.get("jc3_currency");
            final Object ticketNbrParam = paymentDeviceParams.get("jc3_ticketnbr") == null ? "" : paymentDeviceParams.get("jc3_ticketnbr");
            final Object userdata1Param = paymentDeviceParams.get("jc3_udata1") == null ? "" : paymentDeviceParams.get("jc3_udata1");
            final Object userdata2Param = paymentDeviceParams.get("jc3_udata2") == null ? "" : paymentDeviceParams.get("jc3_udata2");

            amount = amountParam.toString();
            currency = currencyParam.toString();
            ticketNbr = ticketNbrParam.toString();
            userdata1 = userdata1Param.toString();
            userdata2 = userdata2Param.toString();

            input.setText(amount);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The first tap clears the prefilled amount, unless an operation is running, and then
            // removes this listener so later taps keep what was typed.
            input.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!processingOperation) input.setText("");
                    input.setOnClickListener(null);
                }
            });
            // The keyboard's action key validates the same way the button does; returning false
            // leaves the default key handling in place.
            input.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        validate();
                        return false;
                    }
                }
            );

            if(paymentDeviceAction == 9 || paymentDeviceAction == 7){ // prevent user from editing amount in cancellations and credits
                input.setFocusable(false);
                input.setEnabled(false);
                input.setCursorVisible(false);
                input.setOnClickListener(null);
            }

            // The soft keyboard starts hidden, so the prefilled amount can be validated without
            // opening it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Without an active device there is nothing to drive, so the popup ends with result
            // -1; otherwise the status label stays empty until a handler reports.
            paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();
            if(paymentDevice == null){
                setResult(-1);
                finish();
            } else {
                terminal.setText("");
            }
        }else{
            setResult(-2);
            finish();
        }
    }

    /**
     * forceNotInit true skips the initialisation check; the initialisation handler passes it once
     * initialisation ends, so the operation runs instead of starting another initialisation. Only
     * the INGENICO device type has a branch here.
     */
    private void launchPaymentOperation(final boolean forceNotInit){
        if(paymentDevice.initialisationNeeded() && !forceNotInit){
            switch (paymentDevice.getPaymentDeviceType()) {
                case INGENICO:
                    IngenicoDevice ingenicoDevice = ((IngenicoDevice) paymentDevice);
                    // The handler holds the activity through a WeakReference, so the device's
                    // reference to its callback does not keep the activity from being collected.
                    ingenicoDevice.setDisplayHandler(new InitialisationHandler(new WeakReference<>(this)));
                    title.setText("Initialisation du terminal");
                    ingenicoDevice.initialisation();
                    break;
            }
        }else {
            switch (paymentDevice.getPaymentDeviceType()){
                case INGENICO:
                    IngenicoDevice ingenicoDevice = ((IngenicoDevice) paymentDevice);
                    ingenicoDevice.setDisplayHandler(new IngenicoTransactionHandler(new WeakReference<PopUpIngenicoCard>(this)));
                    String c3operation = "";
                    // Only request codes 10, 42, 7 and 9 name an operation; any other code,
                    // including the -1 left by a non-numeric request code, leaves c3operation as
                    // the empty string.
                    switch (paymentDeviceAction){
                        case 10:
                            c3operation = "DEBIT";
                            break;
                        case 42:
                            c3operation = "DEBIT_ID";
                            break;
                        case 7:
                            c3operation = "CREDIT";
                            break;
                        case 9:
                            c3operation = "ANNULATION";
                            break;
                    }
                    // The title shows the operation name in lower case, for example "debit" for
                    // request code 10.
                    title.setText("Paiement par carte : " + c3operation.toLowerCase(Locale.FRANCE));
                    LMBLog.d(getClass().getSimpleName(), "CB : " + c3operation.toLowerCase(Locale.FRANCE)+", " + amount + ", " + currency + ", " + ticketNbr + ", " + userdata1 + ", " + userdata2);
                    ingenicoDevice.execute(c3operation, amount, currency, ticketNbr, userdata1, userdata2);
                    break;
            }
        }
        // Set after either branch, so from here on the buttons talk to the terminal even while
        // initialisation is still running.
        processingOperation = true;
    }

    /**
     * Before an operation starts, it parses the amount field as a BigDecimal and keeps its plain
     * form, so "12.50" stays "12.50" and "1E+2" becomes "100"; a non-number shows an
     * invalid-amount toast beside the message and launches nothing. Once running, it forwards the
     * typed text when the terminal asked for a string, and otherwise the validation key.
     */
    public void validate(){
        if(!processingOperation){
            try {
                BigDecimal amt = new BigDecimal(input.getText().toString());
                amount = amt.toPlainString();
                launchPaymentOperation(false);
                // Focus is dropped after launch so the amount can no longer be edited.
                input.setFocusable(false);
            }catch (NumberFormatException nfEx){
                ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.invalid_amt));
                popup.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
                popup.show();
            }
        }else{
            switch (paymentDevice.getPaymentDeviceType()) {
                case INGENICO:
                    IngenicoDevice ingenicoDevice = ((IngenicoDevice) paymentDevice);

                    // Empty text keeps string mode and the field visible, so the user can type the
                    // code and validate again.
                    if(stringMode){
                        String text = inputExtra.getText().toString();
                        if(text.length() > 0){
                            ingenicoDevice.post(text);
                            // Leaving string mode here means the next validate sends the
                            // validation key rather than text.
                            stringMode = false;
                            inputExtra.setVisibility(View.GONE);
                            valider.setVisibility(View.GONE);
                        }else{
                            ToastPopup popup = new ToastPopup(this,   CommonsCore.getResourceString(R.string.missing_code));
                            popup.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
                            popup.show();
                        }
                    }else {
                        ingenicoDevice.post(0, 18); // validation key
                        valider.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }


    /**
     * Sends the cancel key only if an operation was started; an exception from the device is
     * logged so the popup still sets -1 and finishes.
     */
    public void close() {
        try {
            if(processingOperation){
                switch (paymentDevice.getPaymentDeviceType()) {
                    case INGENICO:
                        IngenicoDevice ingenicoDevice = ((IngenicoDevice) paymentDevice);
                        ingenicoDevice.post(0, 65); // cancel key
                        break;
                }
            }
        }catch (Exception e){
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        setResult(-1);
        finish();
    }

    /**
     * Turns the terminal's final response into the activity result. A null response finishes at
     * once without setting a result here. Otherwise it releases device resources when the terminal
     * asked for it, picks the first or second code of the ACTION_RESULT pair, and attaches the
     * amount and ticket number with the currency and user data taken from the response.
     */
    private void manageC3Response(final JC3ApiC3Rspn c3rspn, boolean success) {
        if(c3rspn == null){
            finish();
            return;
        }else{
            switch (paymentDevice.getPaymentDeviceType()){
                case INGENICO:
                    IngenicoDevice ingenicoDevice = (IngenicoDevice) paymentDevice;
                    if(realeaseC3ResourcesAfterOp) ingenicoDevice.release();
                    break;
            }
            Pair<Integer, Integer> result = ACTION_RESULT.get(paymentDeviceAction);

            // A success on an unmapped request code takes the else branch and yields -1. For
            // example code 10 gives 101 on success and 100 on failure, while code 5 gives -1
            // either way.
            if(success && result != null){
                // The extras are put on the launching intent itself, and that same intent is
                // handed back as the result data.
                setResult(result.first, getIntent()
                        .putExtra("jc3_operation_amount", amount)
                        .putExtra("jc3_operation_currency", c3rspn.getcCurrencyCode())
                        .putExtra("jc3_operation_ticketnbr", ticketNbr)
                        .putExtra("jc3_operation_udata1", c3rspn.getcUserData1())
                        .putExtra("jc3_operation_udata2", c3rspn.getcUserData2())
                        .putExtra("jc3_ticket_customer", ticket_client)
                        .putExtra("jc3_signature_bin", signatureBin));
            }else {
                setResult(result == null ? -1 : result.second, getIntent()
                        .putExtra("jc3_operation_amount", amount)
                        .putExtra("jc3_operation_currency", c3rspn.getcCurrencyCode())
                        .putExtra("jc3_operation_ticketnbr", ticketNbr)
                        .putExtra("jc3_operation_udata1", c3rspn.getcUserData1())
                        .putExtra("jc3_operation_udata2", c3rspn.getcUserData2())
                        .putExtra("jc3_ticket_customer", ticket_client)
                        .putExtra("jc3_signature_bin", signatureBin));
            }

            // Finishing is posted on the main looper after 2000 ms, which leaves the last terminal
            // message on screen for two seconds; an exception while finishing is only logged.
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        PopUpIngenicoCard.this.finish();
                    } catch (Exception e) {
                        LMBLog.exception("Exception", e.getMessage(), e);
                    }
                }
            };
            handler.postDelayed(runnable, 2000);
        }
    }

    /**
     * Request code 0 is the one requestSignature uses; the signature bytes are kept only when the
     * result code is 0 and data is present, read from the SIGNATURE extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0 && resultCode == 0 && data != null){
            LMBLog.d("JC3", "Got signature as SignatureActivity result data");
            signatureBin = data.getByteArrayExtra("SIGNATURE");
        }
    }

    /**
     * Callbacks used while the terminal initialises. They mirror the terminal's messages, validate
     * key and text prompts onto the popup, and on success, or on any error while the popup is
     * running, they go on with launchPaymentOperation(true), so the payment follows initialisation
     * whatever its outcome.
     */
    private static class InitialisationHandler extends IngenicoHandler {

        /**
         * Set by onTimeout; after that the status is no longer relabelled as connected, and a
         * blank error message is reported as a timeout disconnection.
         */
        private boolean hasTimedOut;
        private WeakReference<PopUpIngenicoCard> popUpPayCard;

        private InitialisationHandler(WeakReference<PopUpIngenicoCard> popUpPayCard) {
            this.popUpPayCard = popUpPayCard;
        }

        @Override
        public void padKeysToEnable(boolean enable) {
        }

        /**
         * The validate button appears only when the terminal enables its validate key.
         */
        @Override
        public void valKeyToEnable(boolean enable) {
            if(enable){
                popUpPayCard.get().valider.setVisibility(View.VISIBLE);
            }else {
                popUpPayCard.get().valider.setVisibility(View.GONE);
            }
        }

        @Override
        public void cancelKeyToEnable(boolean enable) {
        }

        @Override
        public void corKeyToEnable(boolean enable) {
        }

        /**
         * Blank text is ignored, so the previous message stays on screen.
         */
        @Override
        public void display(String text) {
            if(StringUtils.isNotBlank(text)){
                popUpPayCard.get().message.setText(text);
            }
        }

        @Override
        public void appelPhonie(String ticket) {
        }

        /**
         * Switches the popup into string mode with an empty plain-text field; maxLenght is not
         * applied to the field.
         */
        @Override
        public void getString(int maxLenght) {
            popUpPayCard.get().stringMode = true;
            popUpPayCard.get().inputExtra.setVisibility(View.VISIBLE);
            popUpPayCard.get().inputExtra.setText("");
            popUpPayCard.get().inputExtra.setHint("");
            popUpPayCard.get().inputExtra.setInputType(InputType.TYPE_CLASS_TEXT);
        }


        /**
         * Marks the timeout, shows the terminal as disconnected and sends the cancel key, the same
         * key code close uses.
         */
        @Override
        public void onTimeout() {
            hasTimedOut = true;
            popUpPayCard.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpPayCard.get().paymentDevice.getPaymentDeviceType())) + " déconnecté");
            switch (popUpPayCard.get().paymentDevice.getPaymentDeviceType()) {
                case INGENICO:
                    IngenicoDevice ingenicoDevice = (IngenicoDevice) popUpPayCard.get().paymentDevice;
                    ingenicoDevice.post(0, 65); // send cancel key to the terminal
                    break;
            }
        }

        /**
         * Ignored once a timeout has been seen, so a late signal cannot overwrite the disconnected
         * status.
         */
        @Override
        public void onTerminaLooksConnected() {
            if(!hasTimedOut){
                popUpPayCard.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpPayCard.get().paymentDevice.getPaymentDeviceType())) + " connecté");
            }
        }

        @Override
        public void requestSignature() {
        }

        /**
         * Records the initialisation time on the device, then runs the operation with forceNotInit
         * true so no second initialisation starts.
         */
        @Override
        public void onSuccess(JC3ApiC3Rspn c3rspn) {
            popUpPayCard.get().paymentDevice.setLastInitialisationDateToNow();
            popUpPayCard.get().launchPaymentOperation(true);
        }

        /**
         * While the popup runs, a timeout with a blank message shows the timeout text and any
         * other non-blank message shows that text as is; either popup's validate or close starts
         * the operation. With no message and no timeout the operation starts directly.
         */
        @Override
        public void onError(final JC3ApiC3Rspn c3rspn, int errorCode, String errorMsg) {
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
            }else if(StringUtils.isNotBlank(errorMsg) && popUpPayCard.get().popUpRunning){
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
            }else{
                if(popUpPayCard.get().popUpRunning){
                    popUpPayCard.get().launchPaymentOperation(true);
                }
            }
        }

        @Override
        public void gieClient(String ticket) {

        }

        /**
         * Stored on the activity for manageC3Response to read once the operation ends.
         */
        @Override
        public void releaseAfterC3Operation(boolean release) {
            popUpPayCard.get().realeaseC3ResourcesAfterOp = release;
        }

    }

    /**
     * Callbacks used during the payment operation itself. Success goes straight to
     * manageC3Response; errors set a failure result first and then, while the popup runs, pass
     * through a message popup to manageC3Response with success false.
     */
    private static class IngenicoTransactionHandler extends IngenicoHandler {

        /**
         * Set by onTimeout; it changes both the connection status display and how a blank error
         * message is reported.
         */
        private boolean hasTimedOut;
        private WeakReference<PopUpIngenicoCard> popUpPayCard;

        private IngenicoTransactionHandler(WeakReference<PopUpIngenicoCard> popUpPayCard) {
            this.popUpPayCard = popUpPayCard;
        }

        @Override
        public void padKeysToEnable(boolean enable) {
        }

        /**
         * The null check skips the update when the activity behind the weak reference is no longer
         * available.
         */
        @Override
        public void valKeyToEnable(boolean enable) {
            if(popUpPayCard.get() != null){
                if(enable){
                    this.popUpPayCard.get().valider.setVisibility(View.VISIBLE);
                }else {
                    this.popUpPayCard.get().valider.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void cancelKeyToEnable(boolean enable) {
        }

        @Override
        public void corKeyToEnable(boolean enable) {
        }

        @Override
        public void display(String text) {
            if(StringUtils.isNotBlank(text) && popUpPayCard.get() != null){
                popUpPayCard.get().message.setText(text);

                // matches needs the whole text to equal the pattern, so only the exact message
                // hides the cross; the back key still reaches close.
                if(text.matches("AUTOR EN COURS")){ // hide the cancel button while authorization is in progress
                    try{
                        popUpPayCard.get().findViewById(R.id.cross).setVisibility(View.GONE);
                    }catch (Exception e){
                        LMBLog.exception("Exception", e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Shows the ticket text in a message popup built on the application context, with a
         * continue button.
         */
        @Override
        public void appelPhonie(String ticket) {
            final MessagePopup popup = new MessagePopup(popUpPayCard.get().getApplicationContext(), ticket, "Continuer");
            popup.show();
        }

        /**
         * Same string mode switch as during initialisation; validate later posts the typed text to
         * the terminal.
         */
        @Override
        public void getString(int maxLenght) {
            popUpPayCard.get().stringMode = true;
            popUpPayCard.get().inputExtra.setVisibility(View.VISIBLE);
            popUpPayCard.get().inputExtra.setText("");
            popUpPayCard.get().inputExtra.setHint("");
            popUpPayCard.get().inputExtra.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        /**
         * Marks the timeout, shows the terminal as disconnected and sends the cancel key to the
         * terminal.
         */
        @Override
        public void onTimeout() {
            hasTimedOut = true;
            popUpPayCard.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpPayCard.get().paymentDevice.getPaymentDeviceType())) + " déconnecté");
            switch (popUpPayCard.get().paymentDevice.getPaymentDeviceType()) {
                case INGENICO:
                    IngenicoDevice ingenicoDevice = (IngenicoDevice) popUpPayCard.get().paymentDevice;
                    ingenicoDevice.post(0, 65); // send cancel key to the terminal
                    break;
            }
        }

        /**
         * Ignored after a timeout so the disconnected status stays visible.
         */
        @Override
        public void onTerminaLooksConnected() {
            if(!hasTimedOut) {
                popUpPayCard.get().terminal.setText(CommonsCore.getResourceString(R.string.header_popup_reglement_cb_terminal) + " " + CommonsCore.capitalize(PaymentDeviceType.getTypeName(popUpPayCard.get().paymentDevice.getPaymentDeviceType())) + " connecté");
            }
        }

        /**
         * Opens SignatureActivity with request code 0; onActivityResult stores the returned bytes
         * in signatureBin for the result extras.
         */
        @Override
        public void requestSignature() {
            try {
                Intent customerSignatureIntent = new Intent(popUpPayCard.get(), SignatureActivity.class);
                popUpPayCard.get().startActivityForResult(customerSignatureIntent, 0);
            }catch (Exception e){
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }

        /**
         * Any exception while building the result is logged rather than thrown back into the
         * device callback.
         */
        @Override
        public void onSuccess(JC3ApiC3Rspn c3rspn) {
            try {
                popUpPayCard.get().manageC3Response(c3rspn, true);
            }catch (Exception e){
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }

        /**
         * A failure result is set first with only the customer ticket and signature extras, so it
         * stands even when the popup is not running and nothing else happens. While running, a
         * message popup leads to manageC3Response with success false, which replaces that result
         * with the full extras and schedules the finish.
         */
        @Override
        public void onError(final JC3ApiC3Rspn c3rspn, int errorCode, String errorMsg) {
            try {
                Pair<Integer, Integer> result = ACTION_RESULT.get(popUpPayCard.get().paymentDeviceAction);
                popUpPayCard.get().setResult(result == null ? -1 : result.second, popUpPayCard.get().getIntent()
                        .putExtra("jc3_ticket_customer", popUpPayCard.get().ticket_client)
                        .putExtra("jc3_signature_bin", popUpPayCard.get().signatureBin));

                if(hasTimedOut && StringUtils.isBlank(errorMsg) && popUpPayCard.get().popUpRunning){
                    final MessagePopup popup = new MessagePopup(popUpPayCard.get(), CommonsCore.getResourceString(R.string.tpv_timeout_disconnected), "Retour");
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

                }else if(StringUtils.isNotBlank(errorMsg) && popUpPayCard.get().popUpRunning){
                    // The error text is passed through IngenicoTranslator before display, unlike
                    // in the initialisation handler.
                    final String errorMsgTr = IngenicoTranslator.translate(errorMsg);
                    final MessagePopup popup = new MessagePopup(popUpPayCard.get(), errorMsgTr, "Retour");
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
                }else{
                    if(popUpPayCard.get().popUpRunning){
                        popUpPayCard.get().manageC3Response(c3rspn, false);
                    }
                }
            }catch (Exception e){
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }

        /**
         * Keeps the customer ticket text so manageC3Response can return it under
         * jc3_ticket_customer.
         */
        @Override
        public void gieClient(String ticket) {
            popUpPayCard.get().ticket_client = ticket;
        }

        /**
         * Read by manageC3Response, which releases device resources after the operation when this
         * is true.
         */
        @Override
        public void releaseAfterC3Operation(boolean release) {
            popUpPayCard.get().realeaseC3ResourcesAfterOp = release;
        }
    }

    /**
     * From here on the error callbacks may show popups and continue the flow.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.popUpRunning = true;
    }

    /**
     * While stopped, the error callbacks skip their popups and follow-up actions.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.popUpRunning = false;
    }

    /**
     * Back acts like the cross: it cancels a running operation on the terminal and ends with
     * result -1.
     */
    @Override
    public void onBackPressed() {
        close();
    }
}
