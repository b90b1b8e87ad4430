/*
 * Shows a preview of a sales document and lets the user choose how to deliver it: e-ticket mails,
 * e-invoice mails, or printed copies with or without prices. Depending on the intent action, it
 * then validates the document, resends it, or applies a chosen action to it. onCreate takes the
 * document from the intent extra, or else from the current-document holder, and builds the preview
 * and option widgets. The validate button routes to resentTickets or validate; validate may open
 * popups whose callbacks call it again with its flags cleared, and ends in validateDocument, which
 * saves the document and closes with result 999. Printed copies go into one shared printer queue,
 * after the extra payment tickets queued at setup. A handler registered with the message service
 * in onCreate, and unregistered in onDestroy, slides info messages in and out.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSInfoHandler;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.internet.HttpPostRequest;
import fr.zalritia.core.internet.HttpRequestAsync;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.internet.utils.SimpleResponseHandler;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.DocumentWrapper;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.PrinterBluetoothService;
import fr.zalritia.core.printer.TicketWrapper;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.ui.MinMaxInputFilter;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.core.ui.view.LockableScrollView;
import fr.zalritia.core.ui.view.SignatureView;
import fr.zalritia.core.ui.view.TicketGieView;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMPayments;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMBDocLineVente;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.roverCashUtils.RCTicketPreview;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.RadioPopup;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketActivity extends Activity {

    private TextView docViewTitle;
    private TextView docViewState;
    private TextView docViewRefs;
    private RadioButton radioWithPrice;
    private TextView activePrinterState;
    private TextView messageInfo;
    private LockableScrollView scrollview;
    private View signatureLabel;
    private SignatureView signatureView;
    private View clearSignature;
    private Spinner activePrinter;
    private CheckBox eticket;
    private LinearLayout eticketMailsContainer;
    private LinearLayout ticketExtrasContainer;
    private CheckBox ticket;
    private RadioGroup ticketRadios;
    private LinearLayout efactureMailsContainer;
    private CheckBox efacture;
    private EditText nbTicket;
    /**
     * Holds every e-ticket address input, in the order added to eticketMailsContainer; the first
     * is created in initMailsContainer and the rest by the focus listener, so the list and the
     * container stay in step.
     */
    private List<EditText> eticketMails = new ArrayList<>(0);
    private List<EditText> efactureMails = new ArrayList<>(0);
    private Button validate;
    /**
     * Print queue shared by the resend and validation paths; setup queues the payments' extra
     * tickets first, so any print run outputs them before the document copies.
     */
    private LMBPrinterQueue ticketPrinter;
    private LMDocument document;
    private OnMailInputClickedListener eticketsMailInputClickedListener;
    private OnMailInputClickedListener efacturesMailInputClickedListener;
    /**
     * Printer devices in the same order as the spinner's entries shifted by one, because spinner
     * position 0 is the prompt/unselect entry.
     */
    private List<AbstractPrinter> printers;
    private RadioGroup actionsRadiogroup;
    /**
     * Actions offered for the document, used to build the radio buttons; it stays null when the
     * action container is not initialised, as with the resend action.
     */
    private List<Selectable> actions;

    /**
     * Each info message slides messageInfo in from one view-height above, over 500 ms. After
     * durationMillisec on the main looper it slides down by one height and clears the text once
     * that animation ends, so the next message starts from an empty view.
     */
    private final MSHandler mRCInfoHandler = new MSInfoHandler() {
        @Override
        public void handle(String info, int durationMillisec) {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            anim.setDuration(500);
            messageInfo.startAnimation(anim);
            messageInfo.setText(String.valueOf(info));

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            messageInfo.setText("");
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    anim.setDuration(500);
                    messageInfo.startAnimation(anim);
                }
            }, durationMillisec);
        }
    };
    private final View.OnClickListener clearSignatureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Erases the drawn signature, so hasBitmap() no longer leads validation or resend to
            // attach it.
            signatureView.ClearCanvas();
        }
    };
    /**
     * While the finger is on the signature pad, the surrounding scroll view is locked so strokes
     * draw instead of scrolling the page; it is unlocked when the touch ends.
     */
    private final SignatureView.OnSignatureEventListener onSignatureEventListener = new SignatureView.OnSignatureEventListener() {
        @Override
        public void onTouchStarted() {
            scrollview.setScrollingEnabled(false);
        }

        @Override
        public void onTouchEnded() {
            scrollview.setScrollingEnabled(true);
        }
    };
    /**
     * Dispatches on the intent action. Edition forces the printed-ticket box on and resends;
     * reprint and resend only resend; validation runs the full validation and, for a BLC, also
     * applies the radio-selected action. The document action posts the document through the
     * message service, applies the selected action and finishes as action done. An action not
     * listed does nothing.
     */
    private final View.OnClickListener validateDocumentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String action = getIntent().getAction();
            // Edition is not part of the else-if chain below, so after this block the chain finds
            // no match and nothing runs twice.
            if (StringUtils.equalsIgnoreCase(action, "RoverCashDocEdition")) {
                ticket.setChecked(true);
                resentTickets(true);
            }
            if (StringUtils.equalsIgnoreCase(action, "RoverCashDocReprint") || StringUtils.equalsIgnoreCase(action, "RoverCashDocResend")) {
                resentTickets(true);
            } else if (StringUtils.equalsIgnoreCase(action, "RoverCashDocValidation")) {
                // Both flags true: check for matching stored clients and, for a BLC, offer to
                // validate its related order.
                validate(true, true);

                if (document instanceof LMBBlc) {
                    DocumentUtils.applyActionForDocument(TicketActivity.this, document, actionsRadiogroup.getCheckedRadioButtonId());
                }
            } else if (StringUtils.equalsIgnoreCase(action, "RoverCashDocAction")) {
                int actionId = actionsRadiogroup.getCheckedRadioButtonId();
                // Message with what 32, arg1 2, arg2 -1 and the document as obj, bound to a
                // main-looper handler; it is read before applying the action so any listener sees
                // the document state prior to the change.
                Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 32, 2, -1, document);
                RoverCashMessageService.getInstance().post(msg);

                DocumentUtils.applyActionForDocument(TicketActivity.this, document, actionId);
                resentTickets(false);
            }

        }
    };

    /**
     * Any edit in any mail input asks both mail lists whether they need a fresh empty field;
     * passing a null view is allowed because the listener ignores its arguments.
     */
    private final TextWatcher onTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            eticketsMailInputClickedListener.onFocusChange(null, false);
            efacturesMailInputClickedListener.onFocusChange(null, false);
        }
    };
    /**
     * The IME Done key triggers the same empty-field check as a text change and reports the action
     * consumed; other editor actions are left to the default handling.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean actionConsumed = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                eticketsMailInputClickedListener.onFocusChange(null, false);
                efacturesMailInputClickedListener.onFocusChange(null, false);

                actionConsumed = true;
            }

            return actionConsumed;
        }
    };

    /**
     * Position 0 means no printer: the current active device is disconnected and unselected. Any
     * other position maps to printers.get(position - 1), so position 2 selects the second printer.
     * It becomes the active device and reconnects unless it is already active, connected and
     * persistently connected.
     */
    private final AdapterView.OnItemSelectedListener activePrinterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position > 0) {
                AbstractPrinter printer = printers.get(position - 1);

                if (!printer.isActive() || !printer.isConnected(TicketActivity.this) || !printer.isConnectionPersistent(TicketActivity.this)) {
                    activePrinterState.setText(CommonsCore.getResourceString(R.string.connecting));
                    RoverCashConfig.Printer.setActivePrinterDevice(printer);
                    printer.connect(TicketActivity.this, onBTConnectedListener);
                }
            } else {
                AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
                if (printer != null) {
                    printer.disconnect(TicketActivity.this);
                }
                RoverCashConfig.Printer.unselectActivePrinterDevice();
                activePrinterState.setText("");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Mirrors each connection stage of the chosen printer in activePrinterState after letting the
     * base callback run its own handling.
     */
    private final PrinterConnectionCallback onBTConnectedListener = new PrinterConnectionCallback() {
        @Override
        public void onConnecting(String mDeviceName) {
            super.onConnecting(mDeviceName);
            activePrinterState.setText(CommonsCore.getResourceString(R.string.connecting));
        }

        @Override
        public void onConnected(String mDeviceName) {
            super.onConnected(mDeviceName);
            activePrinterState.setText(CommonsCore.getResourceString(R.string.connected));
        }

        @Override
        public void onDisconnected(String mDeviceName) {
            super.onDisconnected(mDeviceName);
            activePrinterState.setText(CommonsCore.getResourceString(R.string.disconnected));
        }

        @Override
        public void onConnectionFailed(String mDeviceName) {
            super.onConnectionFailed(mDeviceName);
            activePrinterState.setText(CommonsCore.getResourceString(R.string.printer_cannot_connect_lt));
        }
    };
    /**
     * Identifier of the popup choice that marks the related order accepted; the popup handler
     * compares the chosen items by reference, not by this id.
     */
    private final long VALIDATE_COMMAND_ID = 223;
    private final Selectable VALIDATE_COMMAND = new Selectable() {
        @Override
        public long getId() {
            return VALIDATE_COMMAND_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.validate_cdc_on_blc_validation);
        }
    };
    /**
     * Identifier of the popup choice that keeps the related order open and only records the
     * quantities this BLC delivered.
     */
    private final long NO_VALIDATE_COMMAND_ID = 456;
    private final Selectable NO_VALIDATE_COMMAND = new Selectable() {
        @Override
        public long getId() {
            return NO_VALIDATE_COMMAND_ID;
        }

        @Override
        public String getLabel() {
            return CommonsCore.getResourceString(R.string.no_validate_cdc_on_blc_validation);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: the widgets are looked up and their defaults are set from
        // config in initEditionContainer before the action-specific checkbox overrides and
        // initLabelsAndOptions run.
        setContentView(R.layout.activity_terminate_vente);

        // The intent extra takes precedence; the holder's current document is the fallback, and
        // the code after this assumes one of them is non-null.
        document = (LMDocument) getIntent().getParcelableExtra("param_document");
        if (document == null) {
            document = CurrentDocumentHolder.getInstance().getCurrentDocument();
        }

        // Registered before any UI work so info posted during setup or auto-validation is shown;
        // it is unregistered in onDestroy.
        RoverCashMessageService.getInstance().register(mRCInfoHandler);

        LinearLayout ticketContainer = (LinearLayout) findViewById(R.id.ticket_container);

        RCTicketPreview mRCTicketPreview = new RCTicketPreview(
                this,
                document,
                ticketContainer
        );

        mRCTicketPreview.generateTicketPreview();

        findViewById(R.id.leave_ticket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scrollview = (LockableScrollView) findViewById(R.id.scroll_container);
        signatureLabel = findViewById(R.id.signature_label);
        signatureView = (SignatureView) findViewById(R.id.signature);
        clearSignature = findViewById(R.id.signature_clear);
        messageInfo = (TextView) findViewById(R.id.message_info);
        docViewTitle = (TextView) findViewById(R.id.doc_view_title);
        docViewState = (TextView) findViewById(R.id.doc_view_state);
        docViewRefs = (TextView) findViewById(R.id.doc_view_refs);

        // Builds e.g. "Ref : <nice id>" and appends " - Ref externe : <reference>" only when the
        // external reference is not blank; the labels come from string resources.
        String refs = CommonsCore.getResourceString(R.string.ref) + " : " + document.getNiceId();
        if (StringUtils.isNotBlank(document.getLMBReference())) {
            refs += " - " + CommonsCore.getResourceString(R.string.ref_externe) + " : " + document.getLMBReference();
        }
        docViewRefs.setText(refs);

        validate = (Button) findViewById(R.id.validate);
        validate.setOnClickListener(validateDocumentListener);
        signatureView.setOnSignatureEventListener(onSignatureEventListener);
        clearSignature.setOnClickListener(clearSignatureListener);

        initMoreLessListener();
        initEditionContainer();

        //Le container d'actions n'est visible que pour une action ou un BLC
        if (!StringUtils.equals(getIntent().getAction(), "RoverCashDocAction")
                && !(document instanceof LMBBlc)) {
            findViewById(R.id.actions_container).setVisibility(View.GONE);
        }

        // These overrides come after initCheckboxes, so reprint always starts with the printed
        // ticket checked and resend with the e-ticket checked, whatever the config defaults.
        if (StringUtils.equals(getIntent().getAction(), "RoverCashDocReprint")) {
            ticket.setChecked(true);
        }
        if (StringUtils.equals(getIntent().getAction(), "RoverCashDocResend")) {
            eticket.setChecked(true);
        } else {
            // The resend action skips the action radios, so actionsRadiogroup stays null there;
            // the validate listener reads it only for the validation and document-action cases.
            initActionContainer();
        }

        initLabelsAndOptions();

        if (!document.canAttachSignature()) {
            signatureLabel.setVisibility(View.GONE);
            signatureView.setVisibility(View.GONE);
            clearSignature.setVisibility(View.GONE);
        } else {
            // The pad's height depends on its measured width, which is known only after layout.
            // The listener removes itself on first call, using the API 16+ method when available,
            // so the resize and the signature restore run once.
            signatureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        signatureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    } else {
                        signatureView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    int viewWidht = signatureView.getMeasuredWidth();

                    // Keeps a 4:3 pad: a measured width of 800 px gives a height of 600 px (800 ×
                    // 3 / 4, integer division).
                    signatureView.getLayoutParams().height = (viewWidht * 3) / 4;
                    signatureView.requestLayout();

                    if (document.hasAttachedSignature()) {
                        signatureView.setImageBitmap(document.getAttachedSignature());
                    }
                }
            });
        }

        // Each payment extra ticket is appended under the preview, after a gray 250 dp × 2 dp
        // separator with a 20 dp top margin; entries with a blank ticket text are skipped here as
        // well.
        List<Pair<String, String>> ticketsGie = getReglementsExtraGIETickets(document.getPayments());

        for (int i = 0, size = ticketsGie.size(); i < size; i++) {
            if (StringUtils.isNotBlank(ticketsGie.get(i).first)) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(250, this), (int) DisplayUtils.convertDpToPixel(2, this));
                params.setMargins(0, (int) DisplayUtils.convertDpToPixel(20, this), 0, 0);
                View SEPARATOR = new View(this);
                SEPARATOR.setLayoutParams(params);
                SEPARATOR.setBackgroundColor(Color.GRAY);

                ticketContainer.addView(SEPARATOR);
                ticketContainer.addView(TicketGieView.generateTicketGieView(this, ticketContainer, ticketsGie.get(i).first, ticketsGie.get(i).second));
            }
        }

        // Auto-validation simulates a click on the validate button once the screen is fully built,
        // so the same path runs as when the user taps it.
        if (StringUtils.equals(getIntent().getAction(), "RoverCashDocValidation") && getIntent().getBooleanExtra("param_auto_validation", false)) {
            validateDocumentListener.onClick(validate);
        }
    }

    /**
     * The minus button floors the count at 0 and turns a blank field into "0"; the plus button
     * turns a blank field into "1", so "3" becomes "2" and "4" respectively.
     */
    private void initMoreLessListener() {
        findViewById(R.id.less).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nb = nbTicket.getText().toString();
                if (StringUtils.isBlank(nb)) {
                    nbTicket.setText("0");
                } else {
                    int n = Integer.parseInt(nb);
                    nbTicket.setText("" + Math.max(0, n - 1));
                }
            }
        });

        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nb = nbTicket.getText().toString();
                if (StringUtils.isBlank(nb)) {
                    nbTicket.setText("1");
                } else {
                    int n = Integer.parseInt(nb);
                    nbTicket.setText("" + (n + 1));
                }
            }
        });
    }

    private void initEditionContainer() {
        ticketRadios = (RadioGroup) findViewById(R.id.ticket_radios);
        eticket = (CheckBox) findViewById(R.id.eticket_checkbox);
        ticket = (CheckBox) findViewById(R.id.ticket_checkbox);
        efacture = (CheckBox) findViewById(R.id.efacture_checkbox);
        eticketMailsContainer = (LinearLayout) findViewById(R.id.eticket_mails_container);
        ticketExtrasContainer = (LinearLayout) findViewById(R.id.ticket_extras_container);
        efactureMailsContainer = (LinearLayout) findViewById(R.id.efacture_mails_container);
        nbTicket = (EditText) findViewById(R.id.nb_tickets);
        activePrinter = (Spinner) findViewById(R.id.active_printer);
        activePrinterState = (TextView) findViewById(R.id.active_printer_state);
        radioWithPrice = (RadioButton) findViewById(R.id.ticket_with_price);

        // The lite license never offers e-invoices, so both the checkbox and its mail inputs are
        // hidden.
        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            efacture.setVisibility(View.GONE);
            efactureMailsContainer.setVisibility(View.GONE);
        }

        ticketPrinter = new LMBPrinterQueue();

        // These extra tickets are queued before any document copy, so they lead each print run
        // this activity starts.
        List<TicketWrapper> tickets = ((LMBPayments)document.getPayments()).getReglementsExtraGIETickets();
        for (TicketWrapper ticket : tickets) {
            ticketPrinter.queueTicket(ticket);
        }

        // Restricts the typed count to 0 through Integer.MAX_VALUE - 1; the default count is taken
        // from the configured print default, converted to text.
        nbTicket.setFilters(new InputFilter[]{new MinMaxInputFilter(0, Integer.MAX_VALUE - 1)});
        nbTicket.setText(new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINT_DEFAUT_NB) + "");

        eticketsMailInputClickedListener = new OnMailInputClickedListener(eticketMailsContainer, eticketMails);
        efacturesMailInputClickedListener = new OnMailInputClickedListener(efactureMailsContainer, efactureMails);

        // The client's stored mail pre-fills the first input of each list only for a client whose
        // key is not -1 and whose mail is not blank.
        String defaultMail = "";
        if (document.getClient().getKeyValue() != -1 && StringUtils.isNotBlank(document.getClient().getDataAsString("mail"))) {
            defaultMail = document.getClient().getDataAsString("mail");
        }

        // Each checkbox expands or collapses its own panel whenever its state changes; this is
        // attached before initCheckboxes, so config-driven changes also show or hide the panels.
        eticket.setOnCheckedChangeListener(new OnTicketCheckChangedListener(eticketMailsContainer));
        ticket.setOnCheckedChangeListener(new OnTicketCheckChangedListener(ticketExtrasContainer));
        efacture.setOnCheckedChangeListener(new OnTicketCheckChangedListener(efactureMailsContainer));

        initMailsContainer(defaultMail);
        initCheckboxes();
        initPrinterSpinner();
    }

    private void initActionContainer() {
        actionsRadiogroup = (RadioGroup) findViewById(R.id.actions_radiogroup);

        initRadioActions();
    }

    /**
     * Builds one radio button per action, with the button id set to the action id cast to int,
     * since the listeners later pass getCheckedRadioButtonId() back to DocumentUtils. Selection is
     * cleared and then the first child is checked, so one action is always preselected when any
     * exist. A null action list hides the whole container.
     */
    private void initRadioActions() {
        actions = DocumentUtils.getActionsForDocument(document);
        if (actions != null) {
            for (int i = 0, size = actions.size(); i < size; i++) {
                Selectable action = actions.get(i);
                RadioButton button = RadioPopup.addSelectableLine(this, action);
                button.setId((int) action.getId());
                actionsRadiogroup.addView(button);
            }

            actionsRadiogroup.clearCheck();
            if (actionsRadiogroup.getChildCount() > 0 && actionsRadiogroup.getChildAt(0) instanceof RadioButton) {
                ((RadioButton) actionsRadiogroup.getChildAt(0)).setChecked(true);
            }
        } else {
            findViewById(R.id.actions_container).setVisibility(View.GONE);
        }
    }

    /**
     * Only sales (LMBVente) keep the with/without-price radios; other documents show their status
     * line instead. Quotes and BLCs hide the e-invoice option, and an order hides it while it is
     * unpaid but has at least one payment. Demo mode hides every e-mail option.
     */
    private void initLabelsAndOptions() {
        if (!(document instanceof LMBVente)) {
            ticketRadios.setVisibility(View.GONE);
            docViewState.setText(CommonsCore.getResourceString(R.string.doc_state) + " " + document.getDisplayableStatus(this));
        } else {
            docViewState.setVisibility(View.GONE);
        }

        if (document instanceof LMBDevis) {
            docViewTitle.setText(CommonsCore.getResourceString(R.string.val_devis));
            eticket.setText(CommonsCore.getResourceString(R.string.val_justi_edevis_full));
            ticket.setText(CommonsCore.getResourceString(R.string.val_justi_devis_full));
            efacture.setVisibility(View.GONE);
        } else if (document instanceof LMBCommande) {
            docViewTitle.setText(CommonsCore.getResourceString(R.string.val_commande));
            eticket.setText(CommonsCore.getResourceString(R.string.val_justi_ecommande_full));
            ticket.setText(CommonsCore.getResourceString(R.string.val_justi_commande_full));

            if (!document.getPayments().isPaid() && !document.getPayments().getPaymentsList().isEmpty()) {
                efacture.setVisibility(View.GONE);
            }

        } else if (document instanceof LMBBlc) {
            docViewTitle.setText(CommonsCore.getResourceString(R.string.val_blc));
            eticket.setText(CommonsCore.getResourceString(R.string.val_justi_eblc_full));
            ticket.setText(CommonsCore.getResourceString(R.string.val_justi_blc_full));
            efacture.setVisibility(View.GONE);
        }

        if (RoverCashConfig.isDemoModeActivated()) {
            eticket.setVisibility(View.GONE);
            eticketMailsContainer.setVisibility(View.GONE);
            efacture.setVisibility(View.GONE);
            efactureMailsContainer.setVisibility(View.GONE);
        }
    }

    private void initCheckboxes() {
        MappingManager mappingManager = new MappingManager();
        // Each config value is cast to Boolean and unboxed into setChecked, so these variables
        // must hold non-null Booleans.
        Boolean eticketActive = (Boolean) mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_ETICKET_ACTIVE);
        Boolean ticketActive = (Boolean) mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE);
        Boolean factureActive = (Boolean) mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_FACTURE_ACTIVE);

        eticket.setChecked(eticketActive);
        ticket.setChecked(ticketActive);
        efacture.setChecked(factureActive);
    }

    /**
     * Creates the first input of each mail list, optionally pre-filled, and gives it the focus,
     * Done and text listeners that spawn further inputs; without this first input the lists would
     * stay empty and the listeners would never fire.
     */
    private void initMailsContainer(String defaultMail) {
        Pair<LinearLayout, EditText> firstEticketMailSet = generateMailInputLayout(eticketMailsContainer);
        eticketMailsContainer.addView(firstEticketMailSet.first);

        if (StringUtils.isNotBlank(defaultMail)) {
            firstEticketMailSet.second.setText(defaultMail);
        }

        firstEticketMailSet.second.setOnFocusChangeListener(eticketsMailInputClickedListener);
        firstEticketMailSet.second.setOnEditorActionListener(onEditorActionListener);
        firstEticketMailSet.second.addTextChangedListener(onTextChangedListener);
        eticketMails.add(firstEticketMailSet.second);

        Pair<LinearLayout, EditText> firstEfactureMailSet = generateMailInputLayout(efactureMailsContainer);
        efactureMailsContainer.addView(firstEfactureMailSet.first);

        if (StringUtils.isNotBlank(defaultMail)) {
            firstEfactureMailSet.second.setText(defaultMail);
        }

        firstEfactureMailSet.second.setOnFocusChangeListener(efacturesMailInputClickedListener);
        firstEfactureMailSet.second.setOnEditorActionListener(onEditorActionListener);
        firstEfactureMailSet.second.addTextChangedListener(onTextChangedListener);
        efactureMails.add(firstEfactureMailSet.second);
    }

    @Override
    public void onBackPressed() {
        // Result 31 returns the possibly modified document under "activity_doc_result_document"
        // without validating it.
        setResult(31, getIntent().putExtra("activity_doc_result_document", document));
        finish();
        overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
    }

    /**
     * Finds the active printer (the last active one if several are marked active) and selects it
     * at index + 1 to skip the prompt entry. For example, with printers [A, B] and B active,
     * selection becomes 2. The item listener is set only afterwards, so this initial selection
     * does not depend on the listener.
     */
    private void initPrinterSpinner() {
        printers = RoverCashConfig.Printer.getPrinterDevices();
        AbstractPrinter activePrinter = null;

        for (AbstractPrinter printer : printers) {
            if (printer.isActive()) {
                activePrinter = printer;
            }
        }

        String prompter = CommonsCore.getResourceString(R.string.printer);
        this.activePrinter.setPrompt(prompter);
        this.activePrinter.setAdapter(new LMBAdvancedSpinnerAdapter(prompter, CommonsCore.getResourceString(R.string.unselect), printers));

        if (activePrinter != null) {
            this.activePrinter.setSelection(printers.indexOf(activePrinter) + 1);

            // The shown state comes from the Bluetooth service's connection flag, not from the
            // selected printer itself.
            if (PrinterBluetoothService.getInstance().isConnected()) {
                activePrinterState.setText(CommonsCore.getResourceString(R.string.connected));
            } else {
                activePrinterState.setText(CommonsCore.getResourceString(R.string.disconnected));
            }
        }

        this.activePrinter.setOnItemSelectedListener(activePrinterSelectedListener);
    }

    /**
     * Collects the non-blank e-ticket addresses as typed, in input order; blank inputs, such as
     * the trailing empty one, are skipped, so the result can be empty.
     */
    private List<String> getEticketMailsAsList() {
        List<String> mails = new ArrayList<>(0);

        for (EditText editText : eticketMails) {
            if (StringUtils.isNotBlank(editText.getText().toString())) {
                mails.add(editText.getText().toString());
            }
        }

        return mails;
    }

    /**
     * Same filtering as for e-tickets, applied to the e-invoice inputs.
     */
    private List<String> getEfactureMailsAsList() {
        List<String> mails = new ArrayList<>(0);

        for (EditText editText : efactureMails) {
            if (StringUtils.isNotBlank(editText.getText().toString())) {
                mails.add(editText.getText().toString());
            }
        }

        return mails;
    }

    /**
     * Resends an existing document without validating it. A checked printed ticket with a blank
     * count stops here with a popup, and nothing is sent or queued. Otherwise it attaches any
     * drawn signature, records the resend request (document type, id, and the mail flags and
     * lists), queues the copies, prints when a printer is active, and always ends in
     * validateResentTickets.
     */
    private void resentTickets(boolean finishAsResent) {
        if (ticket.isChecked() && StringUtils.isBlank(nbTicket.getText().toString())) {
            MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.please_key_nb_ticket));
            popup.show();
        } else {
            if (signatureView.hasBitmap()) {
                document.attachSignature(signatureView.getBitmap());
            }

            LMBResendMail resendMail = new LMBResendMail();
            resendMail.setData("type_doc", document.getDocTypeString());
            resendMail.setData("id_doc", document.getKeyValue());

            if (eticket.isChecked()) {
                resendMail.setData("eticket", 1);
                JSONArray array = new JSONArrayParcelable();
                for (String mail : getEticketMailsAsList()) {
                    array.put(mail);
                }
                resendMail.setData("mails_eticket", array);
            }
            if (efacture.isChecked()) {
                resendMail.setData("facture", 1);
                JSONArray array = new JSONArrayParcelable();
                for (String mail : getEfactureMailsAsList()) {
                    array.put(mail);
                }
                resendMail.setData("mails_efacture", array);
            }

            if (ticket.isChecked() && StringUtils.isNotBlank(nbTicket.getText().toString())) {
                int nb = Integer.parseInt(nbTicket.getText().toString());
                // Each copy is its own wrapper; with a count of 2 and one extra payment ticket
                // already queued, the queue holds 3 items when printing starts.
                for (int i = 0; i < nb; i++) {
                    ticketPrinter.queueTicket(new DocumentWrapper(this, document, radioWithPrice.isChecked()));
                }
            }

            // The printer is looked up at click time, so a selection changed in the spinner during
            // this screen is honoured; with no printer a notice is posted but the resend still
            // completes.
            AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
            if (printer != null && ticket.isChecked() && StringUtils.isNotBlank(nbTicket.getText().toString())) {
                printer.print(this, ticketPrinter, new SimplePrinterCallback());
                validateResentTickets(resendMail, finishAsResent);
            } else if (printer == null && ticket.isChecked() && StringUtils.isNotBlank(nbTicket.getText().toString())) {
                RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
                validateResentTickets(resendMail, finishAsResent);
            } else {
                validateResentTickets(resendMail, finishAsResent);

            }
        }
    }

    /**
     * Saves the resend request as a custom event when the active profile is an LMBProfile, then
     * hides the keyboard. It confirms the send only if an e-ticket or invoice was flagged, and
     * finishes with result 691 for a resend or 384 for a document action.
     */
    private void validateResentTickets(LMBResendMail resendMail, boolean finishAsResent) {
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, (LMBProfile) profile, resendMail);
            MetaFront.queueSaveOperation(event);
        }

        KeyboardUtils.hideKeyboard(this, nbTicket);
        if (resendMail.getDataAsInt("eticket") == 1 || resendMail.getDataAsInt("facture") == 1) {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.resend_ticket_ok));
        }
        if (finishAsResent) {
            finishAsResent();
        } else {
            finishAsActionDone();
        }
    }

    /**
     * Result 384 with the document attached; the document search screen is closed first so the
     * caller returns past it.
     */
    private void finishAsActionDone() {
        closeDocumentSearch();
        setResult(384, getIntent().putExtra("activity_doc_result_document", document));
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * Result 691 with the document attached, after closing the document search screen.
     */
    private void finishAsResent() {
        closeDocumentSearch();
        setResult(691, getIntent().putExtra("activity_doc_result_document", document));
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * Result 999 with the document attached, after closing the document search screen; only
     * validateDocument reaches it.
     */
    private void finishAsValidated() {
        closeDocumentSearch();
        setResult(999, getIntent().putExtra("activity_doc_result_document", document));
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * Builds a SQL condition matching stored clients whose mail contains any typed address, with
     * single quotes doubled. For example, e-tickets ["a@x"] and e-invoices ["o'n@y"] give "
     * clients.mail LIKE '%a@x%'  OR  clients.mail LIKE '%o''n@y%' ". No addresses give an empty
     * string.
     */
    private String getRelatedClientsWhereClause() {
        StringBuilder builder = new StringBuilder("");

        List<String> eticketMails = getEticketMailsAsList();
        List<String> efactureMails = getEfactureMailsAsList();

        for (int i = 0; i < eticketMails.size(); i++) {
            String eticketMail = eticketMails.get(i);
            if (!StringUtils.isBlank(eticketMail)) {
                if (i > 0) {
                    builder.append(" OR ");
                }
                builder.append(" clients.mail LIKE '%").append(eticketMail.replace("'", "''")).append("%' ");
            }
        }

        for (int i = 0; i < efactureMails.size(); i++) {
            String efactureMail = efactureMails.get(i);
            if (!StringUtils.isBlank(efactureMail)) {
                // The first e-invoice clause needs " OR " when at least one e-ticket clause was
                // written; later ones always need it.
                if (!eticketMails.isEmpty() || i > 0) {
                    builder.append(" OR ");
                }
                builder.append(" clients.mail LIKE '%").append(efactureMail.replace("'", "''")).append("%' ");
            }
        }

        return builder.toString();
    }

    /**
     * Looks up stored clients matching the typed addresses. An error or no match validates
     * directly with both flags off. Any match opens a popup to attach one of them, and that popup
     * then validates with the linked-document flag on.
     */
    private void checkForRelatedClients() {
        String relatedClientsWhereClause = getRelatedClientsWhereClause();

        MetaFront.getListOf(new LMBRequestListCallback<LMBClient>() {
            @Override
            public void onError() {
                validate(false, false);
            }

            @Override
            public void onNothingFound() {
                validate(false, false);
            }

            @Override
            public void callback(List<LMBClient> result) {
                suggestAttachRelatedClientToVente(result);
            }
        }, LMBClient.class, relatedClientsWhereClause);
    }

    /**
     * Offers each typed address (e-tickets first, then e-invoices) as a new client. Picking one
     * saves a client whose full name and mail are both that address and attaches it to the
     * document; cancelling validates unchanged. Both paths call validate with both flags off.
     */
    private void suggestClientCreationFromEmails() {
        List<String> eticketMailsList = getEticketMailsAsList();
        List<String> efactureMailsList = getEfactureMailsAsList();

        RadioPopup popup = new RadioPopup(this, CommonsCore.getResourceString(R.string.suggest_client_creation_from_keyed_emails));

        for (String eticketMail : eticketMailsList) {
            popup.addSelectableItem(emailToSelectableItem(eticketMail));
        }

        for (String efactureMail : efactureMailsList) {
            popup.addSelectableItem(emailToSelectableItem(efactureMail));
        }

        popup.setOnCloseListener(new RadioPopup.OnPopupCancelledListener() {
            @Override
            public void onPopupCancelled() {
                validate(false, false);
            }
        });

        popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {
                String email = item.getLabel();

                LMBClient client = new LMBClient();
                client.setData("nom_complet", email);
                client.setData("mail", email);

                LMBQueryExecutor.saveInActiveDatabase(client);

                document.setClient(client);
                validate(false, false);
            }
        });

        popup.show();
    }

    /**
     * The id is the string's hash code, so two equal addresses typed in both lists produce two
     * items with the same id.
     */
    private static Selectable emailToSelectableItem(final String email) {
        return new Selectable() {
            @Override
            public long getId() {
                return email.hashCode();
            }

            @Override
            public String getLabel() {
                return email;
            }
        };
    }

    /**
     * Id is the client's key and label its full name, so selectableItemToLMBClient can map a
     * choice back by key.
     */
    private static Selectable clientToSelectableItem(final LMBClient client) {
        return new Selectable() {
            @Override
            public long getId() {
                return client.getKeyValue();
            }

            @Override
            public String getLabel() {
                return client.getDataAsString("nom_complet");
            }
        };
    }

    /**
     * Returns the first client whose key equals the item id, or null when none matches.
     */
    private static LMBClient selectableItemToLMBClient(List<LMBClient> clients, Selectable item) {
        for (LMBClient client : clients) {
            if (client.getKeyValue() == item.getId()) {
                return client;
            }
        }
        return null;
    }

    /**
     * Lists the matching clients; choosing one attaches it to the document, and cancelling keeps
     * the current client. Either way validate runs again with the client check off, so the lookup
     * is not repeated.
     */
    private void suggestAttachRelatedClientToVente(final List<LMBClient> relatedClients) {
        RadioPopup popup = new RadioPopup(this, CommonsCore.getResourceString(R.string.suggest_attach_related_client));

        for (LMBClient client : relatedClients) {
            popup.addSelectableItem(clientToSelectableItem(client));
        }

        popup.setOnCloseListener(new RadioPopup.OnPopupCancelledListener() {
            @Override
            public void onPopupCancelled() {
                validate(false, true);
            }
        });

        popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {
                LMBClient client = selectableItemToLMBClient(relatedClients, item);
                if (client != null) {
                    document.setClient(client);
                }

                validate(false, true);
            }
        });

        popup.show();
    }

    /**
     * Entry point of validation; the flags control the optional detours. For a BLC whose related
     * order exists and is not yet accepted, and only when validateLinkedDoc is true, it settles
     * the order first and returns; every branch there calls validate(false, false) again, so it
     * cannot loop. Next, when checkForRelatedClients is true, the document has no client (key -1)
     * and a checked mail option has addresses, it hands off to the client lookup, which calls back
     * here with the check off.
     */
    private void validate(final boolean checkForRelatedClients, final boolean validateLinkedDoc) {
        if (document instanceof LMBBlc) {
            final LMBBlc blc = (LMBBlc) document;
            final LMBCommande cdc = blc.getRelatedCDC();
            if (cdc != null && !cdc.isAccepted() && validateLinkedDoc) {
                // A full delivery, or one that completes the order, accepts it silently; only a
                // partial delivery asks the user.
                if (blc.isFullDeliverOfRelatedCommand()) {
                    cdc.setAccepted();
                    MetaFront.queueUpdateOperation(cdc, false);
                    validate(false, false);
                } else if (blc.completesDeliverOfRelatedCommand()) {
                    cdc.setAccepted();
                    MetaFront.queueUpdateOperation(cdc, false);
                    validate(false, false);
                } else {
                    RadioPopup popup = new RadioPopup(this, CommonsCore.getResourceString(R.string.valid_related_cdc));
                    popup.addSelectableItem(NO_VALIDATE_COMMAND);
                    popup.addSelectableItem(VALIDATE_COMMAND);
                    popup.setFirstItemSelected(true);
                    popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
                        @Override
                        public void onChoiceDone(Selectable item) {
                            if (item == VALIDATE_COMMAND) {
                                cdc.setAccepted();
                                MetaFront.queueUpdateOperation(cdc, false);
                                validate(false, false);
                            } else if (item == NO_VALIDATE_COMMAND) {
                                cdc.updateDeliveredQuantitiesWith(blc);
                                // Declining records only the delivered quantities on the order;
                                // the second argument differs from the accept path (true here,
                                // false there).
                                MetaFront.queueUpdateOperation(cdc, true);
                                validate(false, false);
                            }
                        }
                    });
                    popup.show();
                }

                return;
            }
        }

        List<String> eticketMailsList = getEticketMailsAsList();
        List<String> efactureMailsList = getEfactureMailsAsList();

        if (checkForRelatedClients && document.getClient().getKeyValue() == -1 && ((eticket.isChecked() && !eticketMailsList.isEmpty()) || (efacture.isChecked() && !efactureMailsList.isEmpty()))) {
            checkForRelatedClients();
        } else {
            if (signatureView.hasBitmap()) {
                document.attachSignature(signatureView.getBitmap());
            }

            // A stored client without a mail gets the first typed address, e-tickets before
            // e-invoices. For example, e-tickets [] and e-invoices ["b@y"] store "b@y". A client
            // that already has a mail is left as is.
            if (((eticket.isChecked() && !eticketMailsList.isEmpty()) || (efacture.isChecked() && !efactureMailsList.isEmpty())) && document.getClient().getKeyValue() != -1) {
                if (StringUtils.isBlank(document.getClient().getDataAsString("mail"))) {
                    List<String> mails = new ArrayList<>(eticketMailsList);
                    mails.addAll(efactureMailsList);

                    LMClient client = document.getClient();
                    client.setData("mail", mails.get(0));
                    LMBQueryExecutor.updateInActiveDatabase(client, false);
                }
            }

            // A checked printed ticket with a blank count stops validation with a popup. The
            // signature and client mail steps above have already run, so they persist even though
            // the document is not validated.
            if (ticket.isChecked() && StringUtils.isBlank(nbTicket.getText().toString())) {
                MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.please_key_nb_ticket));
                popup.show();
            } else {
                // These params are written before validateDocument, which, for lite licenses,
                // reads "mails_eticket" and "ticket_with_price" to build the e-mail request.
                if (eticket.isChecked()) {
                    document.setData("eticket", 1);
                    JSONArray array = new JSONArrayParcelable();
                    for (String mail : eticketMailsList) {
                        array.put(mail);
                    }
                    document.setData("mails_eticket", array);
                }

                if (efacture.isChecked()) {
                    document.setData("facture", 1);
                    JSONArray array = new JSONArrayParcelable();
                    for (String mail : efactureMailsList) {
                        array.put(mail);
                    }
                    document.setData("mails_efacture", array);
                }

                if (ticket.isChecked() && StringUtils.isNotBlank(nbTicket.getText().toString())) {
                    int nb = Integer.parseInt(nbTicket.getText().toString());
                    for (int i = 0; i < nb; i++) {
                        ticketPrinter.queueTicket(new DocumentWrapper(this, document, radioWithPrice.isChecked()));
                    }
                }

                document.setData("ticket_with_price", radioWithPrice.isChecked() ? 1 : 0);

                // A BLC is always passed on as not previously validated, producing a CREATE event
                // each time. Another document is validated only if it was not already; otherwise
                // validateDocument is skipped, and the screen neither shows a validation message
                // nor finishes.
                boolean wasValidated = document.isValidated();
                if (document instanceof LMBBlc) {
                    wasValidated = false;
                    validateDocument(document, wasValidated);
                } else if (!wasValidated) {
                    document.setValidated();
                    validateDocument(document, wasValidated);
                }

                // Printing runs after validateDocument has already called finish(), using the same
                // queue that holds the extra payment tickets and the copies queued above.
                AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
                if (printer != null && ticket.isChecked() && StringUtils.isNotBlank(nbTicket.getText().toString())) {
                    printer.print(this, ticketPrinter, new SimplePrinterCallback());
                } else if (printer == null && ticket.isChecked() && StringUtils.isNotBlank(nbTicket.getText().toString())) {
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
                }
            }
        }
    }

    /**
     * Expands its panel to wrap-content height when the box is checked and collapses it when
     * unchecked, so each option's inputs are visible only while that option is on.
     */
    private class OnTicketCheckChangedListener implements CompoundButton.OnCheckedChangeListener {
        private View associatedLayout;

        private OnTicketCheckChangedListener(View associatedLayout) {
            this.associatedLayout = associatedLayout;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                UiUtils.expand(associatedLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                UiUtils.collapse(associatedLayout);
            }
        }
    }

    /**
     * Keeps exactly one spare empty address input per list. Whenever it is asked and no input in
     * its list is blank, it appends a new zero-height input, animates it open, and wires it with
     * the same listeners, so filling the last field spawns the next one.
     */
    private class OnMailInputClickedListener implements View.OnFocusChangeListener {
        private LinearLayout rootLayout;
        private List<EditText> editTexts;

        private OnMailInputClickedListener(LinearLayout rootLayout, List<EditText> editTexts) {
            this.rootLayout = rootLayout;
            this.editTexts = editTexts;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (needAnotherEditText()) {
                Pair<LinearLayout, EditText> newMailInput = generateMailInputLayout(rootLayout, true);
                LinearLayout layout = newMailInput.first;
                EditText editText = newMailInput.second;

                rootLayout.addView(layout);
                rootLayout.requestLayout();
                UiUtils.expand(layout, ViewGroup.LayoutParams.WRAP_CONTENT);
                editTexts.add(editText);
                editText.setOnFocusChangeListener(this);
                editText.setOnEditorActionListener(onEditorActionListener);
                editText.addTextChangedListener(onTextChangedListener);
            }
        }

        /**
         * Counts blank inputs and returns true only when there are none: with inputs ["a@x"] it
         * returns true and one field is added; with ["a@x", ""] it returns false.
         */
        private boolean needAnotherEditText() {
            int voidInput = 0;
            for (EditText editText : editTexts) {
                if (StringUtils.isBlank(editText.getText().toString())) {
                    voidInput++;
                }
            }
            return voidInput == 0;
        }
    }

    /**
     * Hashes a fixed prefix plus the current time to the hour ("ddMMyyyyHH", default time zone),
     * so the token changes every hour. Each digest byte becomes two lowercase hex digits: 0x0a
     * gives 0x10a, i.e. "10a", and substring(1) keeps "0a". With SHA-256 the token is 64
     * characters.
     */
    private String constructToken(String hmac) throws NoSuchAlgorithmException {
        SimpleDateFormat date = new SimpleDateFormat("ddMMyyyyHH");
        String currentTime = "<token-salt>" + date.format(new Date());
        MessageDigest md = MessageDigest.getInstance(hmac);
        md.update(currentTime.getBytes());
        StringBuffer token = new StringBuffer();

        for (byte bytes : md.digest()) {
            token.append(Integer.toString((bytes & 0xff) + 0x100, 16).substring(1));
        }

        return token.toString();
    }

    /**
     * Collects the company identity from config into the JSON keys the mail request uses; an empty
     * or null SIRET is logged and replaced by a fixed label.
     */
    private JSONObject getCompanyInfos() {
        JSONObject companyInfos = new JSONObject();
        MappingManager mappingManager = new MappingManager();
        String companyName = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
        String companyAddress = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
        String companyCP = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
        String companyCity = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
        String companyEmail = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
        String companyPhone = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
        String companyWebsite = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);
        String companySiret = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_SIRET);
        if (companySiret == null || companySiret.isEmpty()) {
            LMBLog.i("CompanySIRET", "companySiret = " + companySiret);
            companySiret = "En cours de création";
        }

        try {
            companyInfos.put("lib", companyName);
            companyInfos.put("adresse", companyAddress);
            companyInfos.put("cp", companyCP);
            companyInfos.put("ville", companyCity);
            companyInfos.put("email", companyEmail);
            companyInfos.put("tel", companyPhone);
            companyInfos.put("site_internet", companyWebsite);
            companyInfos.put("siret", companySiret);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return companyInfos;
    }

    /**
     * Turns each address stored in the document's "mails_eticket" param into an object {"email":
     * address}, in order; this relies on validate having stored that array.
     */
    private JSONArray formatEmailsDestinataires() {
        JSONArray destinataires = new JSONArray();
        JSONArray mails = (JSONArray) document.getParams().get("mails_eticket");

        try {
            for (int i = 0; i < mails.length(); i++) {
                JSONObject emailObject = new JSONObject();
                emailObject.put("email", mails.get(i));
                destinataires.put(emailObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return destinataires;
    }

    /**
     * Builds the ticket header from the document params: its ticket reference, validation date,
     * TTC total as text followed by a space and the currency symbol (e.g. "12.50" then the
     * symbol), and a thank-you footer.
     */
    private JSONObject getTicketInfos() {
        Map<JSONObject, Object> mapParams = document.getParams();
        String currentDevise = LMBPriceDisplay.getDisplayableSymboleDevise();
        BigDecimal montantTtc = (BigDecimal) mapParams.get("montant_ttc");
        String totalTicket = montantTtc.toString() + " " + currentDevise;
        JSONObject ticketInfos = new JSONObject();

        try {
            ticketInfos.put("id_ticket", mapParams.get("ref_ticket"));
            ticketInfos.put("date_heure", mapParams.get("date_validation"));
            ticketInfos.put("total_ticket_ttc", totalTicket);
            ticketInfos.put("message_footer", CommonsCore.getResourceString(R.string.thx_for_visit));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ticketInfos;
    }

    /**
     * One entry per tax amount of the document. tva_code is the 1-based position, matched by
     * getTicketLines. The rate is the tax ref with its first three characters dropped, parsed as a
     * decimal and shown with "%"; a ref whose remaining text is "5.50" gives "5.50%", as
     * toPlainString keeps the scale. Base and total are formatted with the currency.
     */
    private JSONArray getTvasLines() {
        JSONArray tvaLines = new JSONArray();
        List<LMTaxe> taxes = Maths.getTVAsAmountsForDocument(document);
        if (taxes != null) {
            try {
                for (int i = 0; i < taxes.size(); i++) {
                    JSONObject taxObject = new JSONObject();
                    LMTaxe tax = taxes.get(i);
                    String tvaRate = new BigDecimal(tax.getDataAsString("ref_taxe").substring(3)).toPlainString() + "%";
                    String baseHt = LMBPriceDisplay.getDisplayablePriceWithDevise(Maths.getBaseHtForTVA(document, tax));
                    String totalTva = LMBPriceDisplay.getDisplayablePriceWithDevise(tax.getDataAsBigDecimal("mt_taxe"));

                    taxObject.put("tva_code", i + 1);
                    taxObject.put("taux_tva", tvaRate);
                    taxObject.put("base_ht", baseHt);
                    taxObject.put("tva_total", totalTva);

                    tvaLines.put(taxObject);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return tvaLines;
    }

    /**
     * One entry per payment, in list order, giving the capitalised method name and the amount
     * formatted with the currency.
     */
    private JSONArray getEncaissementLines() {
        JSONArray encaissementLines = new JSONArray();

        try {
            for (int i = 0; i < document.getPayments().getPaymentsList().size(); i++) {
                JSONObject encaissementObject = new JSONObject();
                String lib = CommonsCore.capitalize(((LMBPayMethAbs) document.getPayments().getPaymentsList().get(i)).getPayMethName(getApplicationContext()));
                String amount = LMBPriceDisplay.getDisplayablePriceWithDevise(((LMBPayMethAbs) document.getPayments().getPaymentsList().get(i)).getAmount());

                encaissementObject.put("lib", lib);
                encaissementObject.put("montant", amount);

                encaissementLines.put(encaissementObject);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return encaissementLines;
    }

    /**
     * One entry per document line with quantity, article text, unit TTC price with the currency
     * symbol, and a tax code. The code is the 1-based position of the matching tax in the same
     * list getTvasLines numbers, so a line at the second listed rate gets 2. It is 0 when the
     * article has no tax or no match; if several match, the last wins.
     */
    private JSONArray getTicketLines() {
        JSONArray ticketLines = new JSONArray();
        List<LMBDocLineVente> docsLines = document.getDocLines();
        String currentDevise = LMBPriceDisplay.getDisplayableSymboleDevise();

        for (LMBDocLineVente docLine : docsLines) {
            float quantity = docLine.getQuantity();
            String lib = docLine.getArticle().toString();
            String total = docLine.getPuTtc().toString() + " " + currentDevise;
            int tvaCode = 0;
            LMTaxe tva = docLine.getArticle().getTVA();
            List<LMTaxe> tvas = Maths.getTVAsAmountsForDocument(document);
            if (tva != null) {
                int index = -1;
                for (LMTaxe item : tvas) {
                    if (item.isSameAs(tva)) {
                        index = tvas.indexOf(item);
                    }
                }

                if (index != -1) {
                    tvaCode = ++index;
                }
            }

            JSONObject lineArticle = new JSONObject();
            try {
                lineArticle.put("qte", quantity);
                lineArticle.put("lib", lib);
                lineArticle.put("total", total);
                lineArticle.put("tva_code", tvaCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ticketLines.put(lineArticle);
        }
        return ticketLines;
    }

    /**
     * Assembles header, article lines, tax lines and payment lines under the keys the mail
     * template expects.
     */
    private JSONObject getJSONTicket() {
        JSONObject ticket = new JSONObject();

        try {
            ticket.put("information_ticket", getTicketInfos());
            ticket.put("ligne_ticket", getTicketLines());
            ticket.put("ligne_tva", getTvasLines());
            ticket.put("ligne_encaissement", getEncaissementLines());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ticket;
    }

    /**
     * Returns e.g. "<manufacturer> - <model>" from the build constants.
     */
    private String getDeviceInfo() {
        String infoTablette = Build.MANUFACTURER + " - " + Build.MODEL;
        return infoTablette;
    }

    /**
     * Builds the e-mail request body: hourly SHA-256 token, device IP, fixed license name, device
     * info, company data, the ticket JSON, the action and the recipients. The "receipt" template
     * is used when "ticket_with_price" is 1 and "receipt_noprice" otherwise; unboxing requires
     * validate to have set that param.
     */
    private String constructJSONMailToApi() throws NoSuchAlgorithmException {
        String token;
        String ipAddres;
        String license = "rovercash_lite";
        String template;
        int isWithPrice = (Integer) document.getParams().get("ticket_with_price");

        token = constructToken("SHA-256");
        ipAddres = HttpUtils.getIPAddress(true);

        if (isWithPrice == 1) {
            template = "receipt";
        } else {
            template = "receipt_noprice";
        }

        JSONObject toSend = new JSONObject();

        try {
            toSend.put("token", token);
            toSend.put("ip", ipAddres);
            toSend.put("licence", license);
            toSend.put("template", template);
            toSend.put("info_tablette", getDeviceInfo());
            toSend.put("informations", getCompanyInfos());
            toSend.put("ticket", getJSONTicket());
            toSend.put("action", "send_email");
            toSend.put("destinataires", formatEmailsDestinataires());
        } catch (JSONException e) {
            LMBLog.e("JSONException", e.getMessage());
        }
        return toSend.toString();
    }

    /**
     * Sends the e-ticket request asynchronously on the shared executor to a fixed mailer endpoint;
     * the response handler ignores success, failure and cancellation, so nothing on screen
     * reflects the outcome.
     */
    private void loadEticketsMailToRoverCashWebSite() throws NoSuchAlgorithmException {

        final SimpleResponseHandler mmHandler = new SimpleResponseHandler() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onResponseRead(String response) {

            }

            @Override
            public void onFailed(int httpCode) {
            }

            @Override
            public void onCancel() {
            }
        };

        HttpPostRequest postRequest = new HttpPostRequest(mmHandler, "https://mailer.example/services/mail/", "", constructJSONMailToApi());
        HttpRequestAsync requestAsync = new HttpRequestAsync(postRequest);
        requestAsync.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    private Pair<LinearLayout, EditText> generateMailInputLayout(ViewGroup root) {
        return generateMailInputLayout(root, false);
    }

    /**
     * Inflates one address input without attaching it, since the caller adds it. A zero starting
     * height lets UiUtils.expand animate it open; the 5 px margins are raw pixels, and the input
     * gets an e-mail keyboard and hint.
     */
    private Pair<LinearLayout, EditText> generateMailInputLayout(ViewGroup root, boolean heightToZero) {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.object_input, root, false);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightToZero ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) layout.getLayoutParams()).setMargins(5, 5, 5, 5);

        EditText input = (EditText) layout.findViewById(R.id.input);
        input.setHint(R.string.hint_email);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        return new Pair<>(layout, input);
    }

    /**
     * Every finish, including the result paths, applies the fade transition; callers that call
     * overridePendingTransition again afterwards pass their own animation pair.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * Finishes the document search screen through its static instance, if one is set, so the user
     * returns past it; any exception from that call is swallowed.
     */
    private void closeDocumentSearch() {
        //La documentSearch est à fermer seulement après la finalisation de la validation

        if (DocumentSearchActivity.instanceOfDocumentSearch != null) {
            try {
                DocumentSearchActivity.instanceOfDocumentSearch.finish();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Decrements the first stock of each standard line's article by the line quantity, delegating
     * the permission check and the save to the article; other line types are skipped.
     */
    private void udpateDocLinesStocks(LMDocument document) {
        List<LMBDocLine> docLines = document.getDocLines();
        for (int i = 0, size = docLines.size(); i < size; i++) {
            LMBDocLine docLine = docLines.get(i);
            if (docLine instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
                ((LMBArticle)docLineStandard.getArticle()).decrementStock1IfAllowedThenUpdate(docLineStandard.getQuantity());
            }
        }
    }

    /**
     * Finalises a document. It updates stock when allowed, notifies every payment of the
     * validation, queues the document update and a CREATE or UPDATE event (when the profile is an
     * LMBProfile), and drops it as current document. It then posts a result message and closes the
     * screen with result 999. For sales and unvalidated BLCs under a lite license, it also sends
     * the e-ticket mail.
     */
    private void validateDocument(LMDocument document, boolean wasValidated) {
        if (document.updateStockOnValidationAllowed()) {
            udpateDocLinesStocks(document);
        }

        ((LMBPayments) document.getPayments()).callAllOnDocumentValidated();

        MetaFront.queueUpdateOperation(document, true);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(wasValidated ? LMBEvent.Type.UPDATE : LMBEvent.Type.CREATE, (LMBProfile) profile, document);
            try {
                LMBLog.d("Document", event.generateJSONMessage() + "");
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
            MetaFront.queueSaveOperation(event);
        }

        CurrentDocumentHolder.getInstance().dropCurrentDocument();

        String message;
        if (document instanceof LMBDevis) {
            message = CommonsCore.getResourceString(R.string.devis_validated);
        } else if (document instanceof LMBCommande) {
            message = CommonsCore.getResourceString(R.string.cdc_validated);
        } else if (document instanceof LMBBlc && document.isValidated()) {
            message = CommonsCore.getResourceString(R.string.blc_validated);
        } else {
            // The message depends on the sign of the TTC total: 0 or more, e.g. 0.00, counts as
            // paid; a negative total, e.g. -5.00, counts as a refund.
            if (document.getTTCSumAmt(true).compareTo(BigDecimal.ZERO) >= 0) {
                message = CommonsCore.getResourceString(R.string.client_has_paid);
            } else {
                message = CommonsCore.getResourceString(R.string.client_has_been_refund);
            }
            if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                try {
                	loadEticketsMailToRoverCashWebSite();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }

        RoverCashMessageService.getInstance().postInfo(message);

        finishAsValidated();

        KeyboardUtils.hideKeyboard(this, nbTicket);
    }

    /**
     * Collects, for payments whose method ref matches "E_CB" or "S_CB", the client ticket text
     * from the extras paired with the signature as text, or null. Payments without that ticket
     * text or with a blank one are skipped. Static, so it needs no activity state.
     */
    public static List<Pair<String, String>> getReglementsExtraGIETickets(LMPayments payments) {
        List<Pair<String, String>> tickets = new ArrayList<>(0);
        for (int i = 0, size = payments.getPaymentsList().size(); i < size; i++) {
            LMBPayMeth payMeth = (LMBPayMeth) payments.getPaymentsList().get(i);
            String refMode = payMeth.getRefPayMeth();
            if ("E_CB".matches(refMode) || "S_CB".matches(refMode)) {
                Object gieClient = payMeth.getExtras().get("ticket_client");
                Object base64ByteArraySignature = payMeth.getExtras().get("signature");
                if (gieClient != null && StringUtils.isNotBlank(gieClient.toString())) {
                    tickets.add(new Pair<>(gieClient.toString(), base64ByteArraySignature == null ? null : base64ByteArraySignature.toString()));
                }
            }
        }

        return tickets;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the message service no longer calls a handler
        // that touches this destroyed screen's views.
        RoverCashMessageService.getInstance().unregister(mRCInfoHandler);
    }
}
