/*
 * Shows a card-payment popup that reads a request map from the launching intent, lets the cashier
 * confirm or edit an amount, and then drives the active SylavexDevice through an optional
 * initialisation followed by a debit, credit or void. The device reports back through
 * PopUpSylavexHandler, which updates the message, the buttons and the extra input field, opens
 * signature and choice dialogs, and finally calls manageSylavexResponse. validate and cancel serve
 * both the first amount confirmation and the answers to the device's prompts, and they choose
 * their branch from processingOperation and stringMode. The result code and extras set before
 * finishing depend on the request action, looked up in ACTION_RESULT.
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

import com.sylavex.mpos.model.ExtendedResult;
import com.sylavex.mpos.model.LoginResponse;
import com.sylavex.mpos.model.TransactionType;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.sylavex.AbstractSylavexHandler;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.core.ui.Selectable;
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

public class PopUpSylavexCard extends Activity {

    private static final String TAG = "PopUpSylavexCard";

    // Request action -> (success result code, failure result code)
    private static final Map<Integer, Pair<Integer, Integer>> ACTION_RESULT = new HashMap<>();
    static{
        // Example: action 105 finishes with result code 1015 on success and 1005 on failure. These
        // three actions are also the ones launchPaymentOperation maps to DEBIT, CREDIT and VOID.
        ACTION_RESULT.put(105, new Pair<>(1015, 1005));
        ACTION_RESULT.put(75, new Pair<>(715, 705));
        ACTION_RESULT.put(95, new Pair<>(915, 905));
    }

    Button valider, cancel;
    EditText input, inputExtra;
    TextView message;
    TextView title;
    TextView terminal;
    /**
     * Stays -1 unless onCreate parses a numeric requestCode. An action with no ACTION_RESULT entry
     * still runs, as a debit, in launchPaymentOperation.
     */
    private Integer paymentDeviceAction = -1;
    /**
     * Set only when requestCode does not parse as an integer, in which case paymentDeviceAction
     * keeps -1.
     */
    private String paymentDeviceUncommonAction;
    private Map<String, Object> paymentDeviceParams;
    private PaymentDevice paymentDevice;
    /**
     * Becomes true once launchPaymentOperation has started an initialisation or a transaction.
     * From then on validate forwards answers to the device instead of reading the amount, close
     * releases the device, and a tap on the amount field no longer clears it.
     */
    private boolean processingOperation;
    private String amount, currency, transacId, cancellationSrc;
    /**
     * True while the device waits for typed input after keysEntry. In that state validate and
     * cancel post the inputExtra text through keysEntryWrapper instead of a bare button label.
     */
    private boolean stringMode = false;
    /**
     * Set by keysEntry and cleared, together with stringMode, once a non-empty answer has been
     * posted.
     */
    private AbstractSylavexHandler.KeysEntryWrapper keysEntryWrapper = null;

    /**
     * Releases the SylavexDevice only if an operation has started. Any failure during release is
     * logged rather than rethrown, so the popup still finishes with RESULT_OK whatever the device
     * state.
     */
    public void close(){

        try {
            if(processingOperation) {
                switch (paymentDevice.getPaymentDeviceType()) {
                    case SYLAVEX:
                        SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
                        sylavexDevice.release();
                        break;
                }
            }
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }

        // Reached even when release throws, because the exception is caught above.
        setResult(Activity.RESULT_OK);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.popup_pay_cb_sylavex);
        // Keeps the screen on while the terminal works. onDestroy clears the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.valider = (Button) this.findViewById(R.id.valider);
        this.cancel = (Button) this.findViewById(R.id.cancel);
        this.input = (EditText) this.findViewById(R.id.input);
        this.message = (TextView) this.findViewById(R.id.message);
        this.inputExtra = (EditText) this.findViewById(R.id.input_extra);

        this.title = (TextView) this.findViewById(R.id.title);
        this.terminal = (TextView) this.findViewById(R.id.terminal);

        this.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        this.findViewById(R.id.valider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validate();
            }
        });

        this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        // The request map arrives as a Serializable extra. Anything that is not a Map ends the
        // popup with result -3.
        final Serializable serializableParams = this.getIntent().getExtras().getSerializable("sylavex_request_params");
        if(serializableParams != null && serializableParams instanceof Map){
            paymentDeviceParams = (Map<String, Object>)serializableParams;

            try {
                // A non-numeric requestCode makes parseInt throw. The catch keeps the raw text and
                // ends the popup with -2 only when that text is blank. Example: "abc" carries on
                // with action -1.
                paymentDeviceAction = Integer.parseInt(paymentDeviceParams.get("requestCode").toString());
            }catch (Exception e){
                paymentDeviceUncommonAction = paymentDeviceParams.get("requestCode").toString();
                if(StringUtils.isBlank(paymentDeviceUncommonAction)) {
                    LMBLog.e(TAG, "Fail caused by paymentDeviceUncommonAction is blank");
                    setResult(-2);
                    finish();
                    return;
                }
            }
            // Missing values become "0" or "", so every field holds a non-null String. Example:
            // with no sylavex_amount, the amount field shows "0".
            final Object amount = ((paymentDeviceParams.get("sylavex_amount") == null) ? "0" : paymentDeviceParams.get("sylavex_amount"));
            final Object currency = ((paymentDeviceParams.get("sylavex_currency") == null) ? "" : paymentDeviceParams.get("sylavex_currency"));
            final Object transacId = ((paymentDeviceParams.get("sylavex_ticketnbr") == null) ? "" : paymentDeviceParams.get("sylavex_ticketnbr"));
            final Object cancellationSrc = ((paymentDeviceParams.get("sylavex_cancellation_src") == null) ? "" : paymentDeviceParams.get("sylavex_cancellation_src"));
            this.amount = amount.toString();
            this.currency = currency.toString();
            this.transacId = transacId.toString();
            this.cancellationSrc = cancellationSrc.toString();

            this.input.setText(this.amount);
            // Offers a decimal number keyboard. validate still parses the text as a BigDecimal and
            // rejects what does not parse.
            this.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            this.input.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap clears the prefilled amount so a new one can be typed, unless
                    // an operation is already running. The listener then removes itself, so later
                    // taps keep the text.
                    if(!processingOperation) {
                        input.setText("");
                    }
                    input.setOnClickListener(null);
                }
            });
            this.input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // validate runs on any editor action. Returning false leaves the default
                    // handling of that action in place.
                    validate();
                    return false;
                }
            });
            // For actions 95 and 75 the amount from the request is fixed. The field cannot be
            // focused or edited and loses its clear-on-tap listener.
            if(paymentDeviceAction == 95 || paymentDeviceAction == 75){
                input.setFocusable(false);
                input.setEnabled(false);
                input.setCursorVisible(false);
                input.setOnClickListener(null);
            }
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            //Get the active payment device
            paymentDevice = RoverCashConfig.TPV.getActivePaymentDevice();
            if(paymentDevice == null){

                LMBLog.e(TAG, "Fail: paymentDevice is null");
                setResult(-2);
                finish();
                return;
            }
            // Stays empty until onTerminalLooksConnected fills in the terminal line.
            terminal.setText("");

        }else{
            LMBLog.e(TAG, "Operation fail in the OnCreate caused by REQUEST_PARAMS null");
            setResult(-3);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the flag added in onCreate.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Receives device callbacks and applies them to the popup through a weak reference, so the
     * handler held by the device does not by itself keep the activity alive. Each callback looks
     * the popup up again with get().
     */
    private static class PopUpSylavexHandler extends AbstractSylavexHandler {

        private WeakReference<PopUpSylavexCard> popUpSylavexCard;
        private SylavexDevice sylavexDevice;

        private PopUpSylavexHandler(final WeakReference<PopUpSylavexCard> popUpSylavexCard, final SylavexDevice sylavexDevice){
            this.popUpSylavexCard = popUpSylavexCard;
            this.sylavexDevice = sylavexDevice;
        }

        @Override
        public void onSignatureRequested() {
            try {
                final Intent customerSignatureIntent = new Intent(popUpSylavexCard.get(), SignatureActivity.class);
                // The signature comes back through onActivityResult, using
                // RESULT_SYLAVEX_SIGNATURE.
                this.popUpSylavexCard.get().startActivityForResult(customerSignatureIntent, RESULT_SYLAVEX_SIGNATURE);
            }catch (Exception e){
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }

        @Override
        public void onTransactionSuccessfull(final String customerTicket) {
            // On success manageSylavexResponse is told to use the success code, and it passes the
            // customer ticket into the result.
            popUpSylavexCard.get().manageSylavexResponse(true, customerTicket);
        }

        @Override
        public void onTransactionFailed(final ExtendedResult extendedResult, String errorName) {
            // A blank error text is replaced by the sys_refused string, so the message popup never
            // shows an empty message.
            if(errorName.equals("")){
                LMBLog.e(TAG, "Fail: sylavex send un blank message");
                errorName = CommonsCore.getResourceString(R.string.sys_refused);
            }
            // Closing the message popup and validating it both report failure. The popup therefore
            // finishes only after the error has been dismissed.
            MessagePopup messagePopup = new MessagePopup(popUpSylavexCard.get(), errorName);
            messagePopup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener(){
                @Override
                public void onClose() {
                    popUpSylavexCard.get().manageSylavexResponse(false, null);
                }
            });
            messagePopup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener(){
                @Override
                public void onValidated() {
                    popUpSylavexCard.get().manageSylavexResponse(false, null);
                }
            });
            messagePopup.show();
        }

        @Override
        public void onTerminalLooksConnected(String serialNumber, String softVersion) {
            // The terminal line is shown only when both values are present. Example: serial "123"
            // and version "4.2" give "<device name> version 4.2 n°123".
            if(StringUtils.isNotBlank(serialNumber) && StringUtils.isNotBlank(softVersion)){
                popUpSylavexCard.get().terminal.setText(sylavexDevice.getDeviceName() + " version " + softVersion + " n°" + serialNumber);
            }
        }

        @Override
        public void onTerminalLooksDisconnected() {
            LMBLog.e(TAG, "Error: Sylavex terminal out of scope");
            popUpSylavexCard.get().terminal.setText(CommonsCore.getResourceString(R.string.sylavex_cannot_connect));
        }

        @Override
        public void onLoginResultHandled(LoginResponse loginResponse, boolean accepted) {
            if(accepted) {
                // Only an accepted login records the initialisation date. Either way the operation
                // restarts with initDone true, so launchPaymentOperation goes straight to the
                // transaction instead of initialising again.
                popUpSylavexCard.get().paymentDevice.setLastInitialisationDateToNow();
            }
            popUpSylavexCard.get().launchPaymentOperation(true);
        }

        @Override
        public void displayMessage(String s) {
            // An information message only: it hides both buttons and the extra field and leaves
            // typed-input mode.
            popUpSylavexCard.get().message.setText(s);
            popUpSylavexCard.get().valider.setVisibility(View.INVISIBLE);
            popUpSylavexCard.get().cancel.setVisibility(View.INVISIBLE);
            popUpSylavexCard.get().stringMode = false;
            popUpSylavexCard.get().inputExtra.setVisibility(View.GONE);
        }

        @Override
        public void askQuestion(String s, String s1) {
            // A one-answer question: valider shows the answer label and is the only visible
            // button, and validate posts that label back to the device.
            popUpSylavexCard.get().message.setText(s);
            popUpSylavexCard.get().valider.setText(s1);
            popUpSylavexCard.get().valider.setVisibility(View.VISIBLE);
            popUpSylavexCard.get().cancel.setVisibility(View.INVISIBLE);
            popUpSylavexCard.get().stringMode = false;
            popUpSylavexCard.get().inputExtra.setVisibility(View.GONE);
        }

        @Override
        public void askQuestion(String s, String s1, String s2) {
            // A two-answer question: validate posts s1 and cancel posts s2, because each of them
            // posts its own button text.
            popUpSylavexCard.get().message.setText(s);
            popUpSylavexCard.get().valider.setText(s1);
            popUpSylavexCard.get().valider.setVisibility(View.VISIBLE);
            popUpSylavexCard.get().cancel.setText(s2);
            popUpSylavexCard.get().cancel.setVisibility(View.VISIBLE);
            popUpSylavexCard.get().stringMode = false;
            popUpSylavexCard.get().inputExtra.setVisibility(View.GONE);
        }

        @Override
        public void keysEntry(String s, KeysEntryWrapper keysEntryWrapper) {
            // Typed input: shows inputExtra and stores the wrapper. validate or cancel then posts
            // the label of the button pressed together with the typed text.
            popUpSylavexCard.get().message.setText(s);
            popUpSylavexCard.get().valider.setText(keysEntryWrapper.getLabel1());
            popUpSylavexCard.get().valider.setVisibility(View.VISIBLE);
            popUpSylavexCard.get().cancel.setText(keysEntryWrapper.getLabel2());
            popUpSylavexCard.get().cancel.setVisibility(View.VISIBLE);
            popUpSylavexCard.get().inputExtra.setVisibility(View.VISIBLE);
            popUpSylavexCard.get().stringMode = true;
            popUpSylavexCard.get().keysEntryWrapper = keysEntryWrapper;
        }

        @Override
        public void multiChoice(final String question, final String[] possibleValues) {
            // Each value becomes a selectable whose label is the value. Choosing one posts that
            // label through postUIResponse, and closing the popup posts null.
            RadioPopup radioPopup = new RadioPopup(popUpSylavexCard.get(), question);
            for(String possibleValue : possibleValues){
                radioPopup.addSelectableItem(multiChoiceValueToSelectable(possibleValue));
            }
            radioPopup.setOnCloseListener(new RadioPopup.OnPopupCancelledListener() {
                @Override
                public void onPopupCancelled() {
                    postUIResponse(null);
                }
            });
            radioPopup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
                @Override
                public void onChoiceDone(Selectable selectable) {
                    postUIResponse(selectable.getLabel());
                }
            });
            radioPopup.show();
        }

        /**
         * The id is always 0, so the items are told apart only by their label.
         */
        private static Selectable multiChoiceValueToSelectable(final String s){
            return new Selectable() {
                @Override
                public long getId() {
                    return 0;
                }

                @Override
                public String getLabel() {
                    return s;
                }
            };
        }

    }

    /**
     * Releases the device, then takes the result-code pair for the request action. It uses the
     * first code when killMePlease is true and the action is known, and the second code otherwise.
     * Both branches return the launching intent with the amount, transaction id, cancellation
     * source and any signature bytes. Only the success branch adds the customer ticket.
     */
    private void manageSylavexResponse(final boolean killMePlease, final String customerTicket) {
        switch (paymentDevice.getPaymentDeviceType()) {
            case SYLAVEX:
                SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
                sylavexDevice.release();
                break;
        }

        // Example: action 75 gives the pair (715, 705).
        final Pair<Integer, Integer> result = ACTION_RESULT.get(paymentDeviceAction);

        if(killMePlease && result != null) {
            this.setResult(result.first,
                    this.getIntent()
                            .putExtra("sylavex_operation_amount", this.amount)
                            .putExtra("sylavex_operation_currency", (String) null)
                            .putExtra("sylavex_ticket_customer", customerTicket)
                            .putExtra("sylavex_transac_id", this.transacId)
                            .putExtra("sylavex_cancellation_src", this.cancellationSrc)
                            .putExtra("sylavex_signature_bin", this.signatureBin)
            );

        }else{
            this.setResult(result.second,
                    this.getIntent()
                            .putExtra("sylavex_operation_amount", this.amount)
                            .putExtra("sylavex_operation_currency", (String) null)
                            .putExtra("sylavex_ticket_customer", (String) null)
                            .putExtra("sylavex_transac_id", this.transacId)
                            .putExtra("sylavex_cancellation_src", this.cancellationSrc)
                            .putExtra("sylavex_signature_bin", this.signatureBin)
            );
        }

        // The finish is posted on the main looper to run 2000 ms later instead of happening at
        // once. An exception thrown while finishing is logged.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    PopUpSylavexCard.this.finish();
                } catch (Exception e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    /**
     * With initDone false and the device reporting that initialisation is needed, it registers a
     * new handler and starts initialisation. onLoginResultHandled later calls back with initDone
     * true. Otherwise it runs the transaction for the request action. Either way the close cross
     * is hidden and processingOperation becomes true.
     */
    private void launchPaymentOperation(boolean initDone){
        //Prepare
        this.findViewById(R.id.cross).setVisibility(View.INVISIBLE);
        this.message.setText(CommonsCore.getResourceString(R.string.sylavex_searching_device));

        //Init or Debit/Credit/Cancel
        if(paymentDevice.initialisationNeeded() && !initDone) {

            switch (paymentDevice.getPaymentDeviceType()) {
                case SYLAVEX:
                    SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;

                    final PopUpSylavexHandler popUpSylavexHandler = new PopUpSylavexHandler(new WeakReference<>(this), sylavexDevice);
                    // The security mode is set only for credit and void. Debit and any other
                    // action keep the handler's default.
                    switch (paymentDeviceAction){
                        case 75:
                            popUpSylavexHandler.setSecurityMode(AbstractSylavexHandler.SecurityMode.CREDIT);
                            break;
                        case 95:
                            popUpSylavexHandler.setSecurityMode(AbstractSylavexHandler.SecurityMode.ANNULATION);
                            break;
                    }
                    sylavexDevice.instanciate(popUpSylavexHandler);

                    this.title.setText("Initialisation du terminal");
                    sylavexDevice.initialisation();

                    this.valider.setVisibility(View.GONE);
                    break;
            }

        }else {
            //Debit/Credit/void
            switch (paymentDevice.getPaymentDeviceType()) {
                case SYLAVEX:
                    final SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;

                    final TransactionType sylavexTransacType;
                    // Example: action 95 gives VOID and the title "Paiement par carte :
                    // Annulation". Other types get the type name lowercased with the French
                    // locale.
                    switch (paymentDeviceAction) {
                        case 105:
                            sylavexTransacType = TransactionType.DEBIT;
                            break;
                        case 75:
                            sylavexTransacType = TransactionType.CREDIT;
                            break;
                        case 95:
                            sylavexTransacType = TransactionType.VOID;
                            break;
                        default:
                            sylavexTransacType = TransactionType.DEBIT;
                    }
                    if(sylavexTransacType.toString().equals("VOID")){
                        this.title.setText("Paiement par carte : Annulation");
                    }else {
                        this.title.setText("Paiement par carte : " + sylavexTransacType.toString().toLowerCase(Locale.FRANCE));
                    }
                    // The amount is the plain string stored by validate, and the currency is
                    // passed as null.
                    sylavexDevice.execute(sylavexTransacType, this.amount, null, this.transacId);


                    this.valider.setVisibility(View.GONE);
                    break;
            }
        }
        this.processingOperation = true;
    }

    /**
     * Filled by onActivityResult. It stays null if no signature came back, and it is copied into
     * the result extras either way.
     */
    private byte[] signatureBin;
    private static final int RESULT_SYLAVEX_SIGNATURE = 484;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request 484 with result code 0, which is the value of RESULT_CANCELED, and non-null
        // data stores the SIGNATURE byte array. Any other result leaves signatureBin unchanged.
        if(requestCode == RESULT_SYLAVEX_SIGNATURE){
            if(resultCode == 0){
                if(data != null){
                    LMBLog.d("Sylavex", "Got signature as SignatureActivity result data");
                    signatureBin = data.getByteArrayExtra("SIGNATURE");
                }
            }
        }
    }

    /**
     * Works in three modes, checked in order. Before any operation it parses the amount and starts
     * the operation. In typed-input mode it posts the keyed text. Otherwise it posts the valider
     * label as the answer to the current question.
     */
    public void validate(){
        String text;

        if(!processingOperation){
            try {
                // Example: "12.50" stays "12.50", and "1e3" becomes "1000" through toPlainString.
                // "12,5" throws, which shows the invalid_amt toast and starts nothing.
                BigDecimal amt = new BigDecimal(this.input.getText().toString());
                this.amount = amt.toPlainString();
                launchPaymentOperation(false);
                this.input.setFocusable(false);
            }catch (NumberFormatException e){
                final ToastPopup toastPopup = new ToastPopup(this, CommonsCore.getResourceString(R.string.invalid_amt));
                toastPopup.setToastPosition(UiUtils.getAbsoluteRight(this.message), UiUtils.getAbsoluteBottom(this.message));
                toastPopup.show();
            }
        }else if(stringMode){
            switch (paymentDevice.getPaymentDeviceType()) {
                case SYLAVEX:
                    final SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
                    text = inputExtra.getText().toString();
                    // Empty text keeps the prompt open and shows a toast. The mode and the wrapper
                    // are reset only after a post.
                    if(text.length() > 0) {
                        sylavexDevice.post(keysEntryWrapper.injectKeyedInput(valider.getText().toString(), text).generateSylavexAwaitedResponse());
                        this.inputExtra.setVisibility(View.GONE);
                        this.cancel.setVisibility(View.GONE);
                        this.valider.setVisibility(View.GONE);
                        stringMode = false;
                        keysEntryWrapper = null;
                    }else{
                        final ToastPopup toastPopup = new ToastPopup(this, CommonsCore.getResourceString(R.string.missing_info_sylavex));
                        toastPopup.setToastPosition(UiUtils.getAbsoluteRight(this.message), UiUtils.getAbsoluteBottom(this.message));
                        toastPopup.show();
                    }
                    break;
            }
        }else {
            switch (paymentDevice.getPaymentDeviceType()) {
                case SYLAVEX:
                    final SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
                    // The button label itself is the answer the device receives.
                    sylavexDevice.post(this.valider.getText().toString());
                    this.inputExtra.setVisibility(View.GONE);
                    this.cancel.setVisibility(View.GONE);
                    this.valider.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Mirrors the answer branches of validate, using the cancel label. It has no amount branch, so
     * outside typed-input mode it always posts the cancel label to the device.
     */
    public void cancel(){
        String text;

        if(stringMode){
            switch (paymentDevice.getPaymentDeviceType()) {
                case SYLAVEX:
                    final SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
                    text = inputExtra.getText().toString();
                    if(text.length() > 0) {
                        sylavexDevice.post(keysEntryWrapper.injectKeyedInput(cancel.getText().toString(), text).generateSylavexAwaitedResponse());
                        this.inputExtra.setVisibility(View.GONE);
                        this.cancel.setVisibility(View.GONE);
                        this.valider.setVisibility(View.GONE);
                        stringMode = false;
                        keysEntryWrapper = null;
                    }else{
                        final ToastPopup toastPopup = new ToastPopup(this, CommonsCore.getResourceString(R.string.missing_info_sylavex));
                        toastPopup.setToastPosition(UiUtils.getAbsoluteRight(this.message), UiUtils.getAbsoluteBottom(this.message));
                        toastPopup.show();
                    }
                    break;
            }
        }else {
            switch (paymentDevice.getPaymentDeviceType()) {
                case SYLAVEX:
                    final SylavexDevice sylavexDevice = (SylavexDevice) paymentDevice;
                    sylavexDevice.post(this.cancel.getText().toString());
                    this.inputExtra.setVisibility(View.GONE);
                    this.cancel.setVisibility(View.GONE);
                    this.valider.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The back key does nothing, so the popup is left only through close or the device result.
     */
    @Override
    public void onBackPressed() {
    }
}
