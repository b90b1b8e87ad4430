/*
 * Drives the receipt step of a sale on the phone screen, once the current document has been paid.
 * The user picks the receipt options: an e-ticket mail, an e-invoice, a printed ticket with
 * prices, one without prices, and opening the cash drawer. onCreateView reads the current document
 * from CurrentDocumentHolder. refreshRecu chooses between the "not paid" view and the options, and
 * only in the second case wires the footer button to validate. validate writes the mail choices
 * into the document, queues the tickets and then hands off to validateDocument, which records
 * stock, payments and an event, drops the current document, sends the e-ticket JSON for the Lite
 * license, and calls finishAsValidated to print and reset the screens. The check flags are shared
 * state, set by the click listeners and read by validate.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.vente;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.images.LMBImageDisplayer;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.internet.HttpPostRequest;
import fr.zalritia.core.internet.HttpRequestAsync;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.internet.utils.SimpleResponseHandler;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.DocumentWrapper;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.TicketWrapper;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMBDocLineVente;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMAvoir;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PhoneTicketActivity;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneFinishVentePopup;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRecu extends Fragment {

    /**
     * Option flags toggled by the block listeners; mail, facture and price are seeded from
     * configuration in initContent, while no-price and drawer start false for each new fragment
     * instance.
     */
    private boolean checkMail = false;
    private boolean checkFacture = false;
    private boolean checkPrice = false;
    private boolean checkNoPrice = false;
    private boolean checkOpenCasier = false;

    private MainPhoneFragmentActivity activity;
    /**
     * Rebuilt in validate and read in finishAsValidated, so finishAsValidated must only run after
     * validate has filled it.
     */
    private LMBPrinterQueue ticketPrinter;

    // block pas encore payé
    private View notPaid;
    private View recuContainer;

    // block mails
    private View blockMails;
    private View mailCross;
    private EditText mailInput;

    // autres blocks
    private View blockShowRecu;
    private View blockSendMail;
    private View blockEfacture;
    private View blockPrintPrice;
    private View blockPrintNoPrice;
    private View blockOpenCasier;

    // autres champs
    private TextView textMail;
    private TextView textFacture;
    private TextView textPrice;
    private TextView textNoPrice;
    private TextView textOpenChasier;

    private ImageView imgMail;
    private ImageView imgFacture;
    private ImageView imgPrice;
    private ImageView imgNoPrice;
    private ImageView imgOpenChasier;
    private View separator;

    private LinearLayout mainLayout;

    /**
     * Refreshed from the holder in refreshRecu and validate; the JSON builders run after
     * validateDocument drops the holder's document, so they depend on this field still pointing at
     * it.
     */
    private LMDocument doc;

    /**
     * Empties the address field and hides the clear cross itself, so the cross only shows while
     * there is text to clear.
     */
    private OnClickListener onClearMailInput = new OnClickListener(){

        @Override
        public void onClick(View v){
            mailInput.setText("");
            mailCross.setVisibility(View.GONE);
        }
    };

    /**
     * Keeps the clear cross in step with the field: hidden when the text is empty, shown
     * otherwise, including after setText from showBlockMails.
     */
    private TextWatcher mailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if(mailInput.getText().toString().isEmpty()){
                mailCross.setVisibility(View.GONE);
            }else{
                mailCross.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) { }
    };

    /**
     * Attached to the footer by refreshRecu only when the document is fully paid, so validation
     * cannot start from an unpaid state.
     */
    private OnClickListener onValidateDoc = new OnClickListener(){
        @Override
        public void onClick(View v){
            validate(true);
        }
    };

    /**
     * Flips the flag and then redraws, and the redraw also shows or hides the address block, since
     * that block depends on this flag and the facture flag.
     */
    private OnClickListener onClickMail = new OnClickListener(){
        @Override
        public void onClick(View v){
            checkMail = !checkMail;
            initMailBlock();
        }
    };

    private OnClickListener onClickFacture = new OnClickListener(){
        @Override
        public void onClick(View v){
            checkFacture = !checkFacture;
            initFactureBlock();
        }
    };

    private OnClickListener onClickPrice = new OnClickListener(){
        @Override
        public void onClick(View v){
            checkPrice = !checkPrice;
            initWithPriceBlock();
        }
    };

    /**
     * Restyles inline rather than through an init method, because this option has no effect on the
     * address block.
     */
    private OnClickListener onClickNoPrice = new OnClickListener(){
        @Override
        public void onClick(View v){
            checkNoPrice = !checkNoPrice;
            if(checkNoPrice){
                textNoPrice.setTextColor(getResources().getColor(R.color.green));
                textNoPrice.setTypeface(null, Typeface.BOLD);
                imgNoPrice.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.printer_green));
            }else{
                textNoPrice.setTextColor(getResources().getColor(R.color.noir));
                textNoPrice.setTypeface(null, Typeface.NORMAL);
                imgNoPrice.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.printer_grey));
            }
        }
    };

    /**
     * The flag is passed to each queued DocumentWrapper and, when nothing is queued, makes
     * finishAsValidated open the drawer directly.
     */
    private OnClickListener onOpenChasier = new OnClickListener(){
        @Override
        public void onClick(View view){
            checkOpenCasier = !checkOpenCasier;
            if(checkOpenCasier){
                textOpenChasier.setTextColor(getResources().getColor(R.color.green));
                textOpenChasier.setTypeface(null, Typeface.BOLD);
                imgOpenChasier.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.open_chasier_green));
            }else{
                textOpenChasier.setTextColor(getResources().getColor(R.color.noir));
                textOpenChasier.setTypeface(null, Typeface.NORMAL);
                imgOpenChasier.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.open_chasier_grey));
            }
        }
    };


    /**
     * refreshRecu runs before initContent; this works only because checkMail is still false here,
     * so showBlockMails, which needs the views bound in initContent, is skipped.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainLayout = (LinearLayout)inflater.inflate(R.layout.p_fragment_recu, null);
        // The host must be a MainPhoneFragmentActivity, otherwise this cast throws
        // ClassCastException; its footer and page methods are used throughout.
        activity = (MainPhoneFragmentActivity) getActivity();

        notPaid = mainLayout.findViewById(R.id.p_recu_empty);
        recuContainer = mainLayout.findViewById(R.id.p_recu_container);

        doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

        refreshRecu();

        initContent();

        return mainLayout;
    }

    /**
     * Binds every option view, seeds three flags from configuration, draws their states and only
     * then attaches the click listeners.
     */
    private void initContent(){
        separator = mainLayout.findViewById(R.id.p_bottom_separator);

        blockShowRecu = mainLayout.findViewById(R.id.p_recu_show);
        blockSendMail = mainLayout.findViewById(R.id.p_recu_mail);
        blockEfacture = mainLayout.findViewById(R.id.p_recu_facture);
        blockPrintPrice = mainLayout.findViewById(R.id.p_recu_price);
        blockPrintNoPrice = mainLayout.findViewById(R.id.p_recu_no_price);
        blockOpenCasier = mainLayout.findViewById(R.id.p_recu_open_chasier);

        blockMails = mainLayout.findViewById(R.id.p_recu_write_mails);
        mailInput = (EditText)mainLayout.findViewById(R.id.edit_mail);
        mailCross = mainLayout.findViewById(R.id.mail_cross);

        mailInput.addTextChangedListener(mailWatcher);
        mailCross.setOnClickListener(onClearMailInput);
        imgMail = (ImageView)mainLayout.findViewById(R.id.p_img_mail);
        imgFacture = (ImageView)mainLayout.findViewById(R.id.p_img_facture);
        imgPrice = (ImageView)mainLayout.findViewById(R.id.p_img_price);
        imgNoPrice = (ImageView)mainLayout.findViewById(R.id.p_img_no_price);
        imgOpenChasier = (ImageView)mainLayout.findViewById(R.id.p_img_open_chasier);
        textMail = (TextView)mainLayout.findViewById(R.id.p_text_mail);
        textFacture = (TextView)mainLayout.findViewById(R.id.p_text_facture);
        textPrice = (TextView)mainLayout.findViewById(R.id.p_text_price);
        textNoPrice = (TextView)mainLayout.findViewById(R.id.p_text_no_price);
        textOpenChasier = (TextView)mainLayout.findViewById(R.id.p_text_open_chasier);

        // Configuration values give the default state of the price ticket, e-ticket and e-invoice
        // options each time the view is created.
        MappingManager mappingManager = new MappingManager();

        checkPrice = mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE);
        checkMail = mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_ETICKET_ACTIVE);
        checkFacture = mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_FACTURE_ACTIVE);

        blockShowRecu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhoneTicketActivity.class);
                startActivity(intent);
            }
        });

        // The redraws must come after seeding so the initial colours match the configured flags;
        // the mail and facture redraws also fill the address field from the client.
        initWithPriceBlock();
        initMailBlock();
        initFactureBlock();

        blockSendMail.setOnClickListener(onClickMail);
        blockEfacture.setOnClickListener(onClickFacture);
        blockPrintPrice.setOnClickListener(onClickPrice);
        blockPrintNoPrice.setOnClickListener(onClickNoPrice);
        blockOpenCasier.setOnClickListener(onOpenChasier);

    }

    /**
     * Shows the options only when the document has lines, its payments report paid and it does not
     * allow partial payment; for example a paid document that can still be partially paid stays on
     * the "not paid" view with the footer hidden.
     */
    public void refreshRecu(){
        // When the mail option is on, this refills the address field from the client and replaces
        // anything typed there.
        if(checkMail){
            showBlockMails();
        }

        doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
        if (doc.isEmpty() || !doc.getPayments().isPaid() || doc.canBePartiallyPaid()){
            recuContainer.setVisibility(View.GONE);
            notPaid.setVisibility(View.VISIBLE);
            activity.hideFooter();
        }else{
            recuContainer.setVisibility(View.VISIBLE);
            notPaid.setVisibility(View.GONE);
            activity.initFooterTextAndListener(CommonsCore.getResourceString(R.string.p_end_vente), onValidateDoc);
        }
    }

    /**
     * Reads the document again from the holder so that it validates whatever is current at click
     * time, not the copy taken when the view was created.
     */
    private void validate(boolean validateLinkedDoc){
        doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

        // Stores the e-ticket flag and a one-element array holding the typed address;
        // formatEmailsDestinataires later reads the "mails_eticket" param to build the recipients.
        if(checkMail){
            doc.setData("eticket", 1);

            JSONArray array = new JSONArrayParcelable();
            array.put(mailInput.getText().toString());

            doc.setData("mails_eticket", array);
        }

        // The e-invoice address array is built from the same single input field as the e-ticket
        // one.
        if(checkFacture){
            doc.setData("facture", 1);

            JSONArray array = new JSONArrayParcelable();
            array.put(mailInput.getText().toString());

            doc.setData("mails_efacture", array);
        }

        ticketPrinter = new LMBPrinterQueue();

        ticketPrinter = new LMBPrinterQueue();
        // Extra tickets returned by the payments are queued first, so they print before the
        // document tickets.
        List<TicketWrapper> tickets = ((LMBPayments)doc.getPayments()).getReglementsExtraGIETickets();
        for(TicketWrapper ticket : tickets){
            ticketPrinter.queueTicket(ticket);
        }

        // With both price flags on, two document tickets are queued: with prices first, then
        // without.
        if(checkPrice){
            ticketPrinter.queueTicket(new DocumentWrapper(activity, doc, true, false, checkOpenCasier));
        }
        if(checkNoPrice){
            ticketPrinter.queueTicket(new DocumentWrapper(activity, doc, false, false, checkOpenCasier));
        }

        // The earlier state decides the event type later: UPDATE if already validated, CREATE
        // otherwise.
        boolean wasValidated = doc.isValidated();

        // A LMBBlc always goes through validation and is reported as a CREATE; any other document
        // is validated only once, and if it was already validated nothing further runs, so no
        // print, popup or page change happens.
        if(doc instanceof LMBBlc){
            wasValidated = false;
            validateDocument(doc, wasValidated);
        }else{
            if(!wasValidated){
                doc.setValidated();
                validateDocument(doc, wasValidated);
            }
        }


    }

    /**
     * Walks the payments: a credit payment with reference "S_AVC" creates a new client credit
     * record with status "0", the current date and the absolute amount (for example -12.50 is
     * stored as "12.50"); any other credit payment marks its existing credit record with status 1
     * and updates it.
     */
    private void saveAvoirCreated(){
        for(LMBPayMeth pay : doc.getPayments().getPaymentsList()){
            if(pay instanceof LMAvoir){
                if(pay.getRefPayMeth().equals("S_AVC")){
                    LMClient client = doc.getClient();
                    Date currentDate = Calendar.getInstance().getTime();
                    LMBClientAvoir avoir = new LMBClientAvoir();
                    avoir.setData("id_client", client.getKeyValue());
                    avoir.setData("id_doc", doc.getKeyValue());
                    avoir.setData("type_doc", doc.getDocTypeString());
                    avoir.setData("lib_piece", "");
                    avoir.setData("montant", pay.getAmount().abs().toPlainString());
                    avoir.setData("statut", "0");
                    avoir.setData("date", LMBDateFormatters.getFormatterForRequest().format(currentDate));

                    LMBQueryExecutor.saveInActiveDatabase(avoir);

                } else {
                    LMBClientAvoir avoir = (LMBClientAvoir)((LMAvoir)pay).getAvoir();
                    avoir.setData("statut", 1);
                    LMBQueryExecutor.updateInActiveDatabase(avoir, false);
                }
            }
        }
    }

    /**
     * Runs the validation side effects in order: stock, payment callbacks, database update, event,
     * dropping the current document, the message, the optional e-ticket request, then printing and
     * screen reset.
     */
    private void validateDocument(LMDocument document, boolean wasValidated) {
        if(document.updateStockOnValidationAllowed()){
            udpateDocLinesStocks(document);
        }

        ((LMBPayments) document.getPayments()).callAllOnDocumentValidated();
        MetaFront.queueUpdateOperation(document, true);

        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile instanceof LMBProfile){
            // The event is built and queued only when the active profile is a LMBProfile; its JSON
            // is generated once just for the debug log, and a JSONException there is logged
            // without stopping the save.
            LMBEvent event = new LMBEvent(wasValidated?LMBEvent.Type.UPDATE:LMBEvent.Type.CREATE, (LMBProfile)profile, document);
            try {
                LMBLog.d("Document", ""+event.generateJSONMessage());
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
            MetaFront.queueSaveOperation(event);
        }

        // After this the holder no longer returns this document; the rest of the method uses the
        // parameter and the doc field.
        CurrentDocumentHolder.getInstance().dropCurrentDocument();

        String message;
        // Quotes and orders get their own messages, and a delivery note only if it is now
        // validated; any other document gets a paid or refunded message from the sign of its TTC
        // sum, with zero counted as paid (-5.00 gives the refund message).
        if (document instanceof LMBDevis){
            message = CommonsCore.getResourceString(R.string.devis_validated);
        }else if (document instanceof LMBCommande){
            message = CommonsCore.getResourceString(R.string.cdc_validated);
        } else if (document instanceof LMBBlc && document.isValidated()){
            message = CommonsCore.getResourceString(R.string.blc_validated);
        } else {
            if (document.getTTCSumAmt(true).compareTo(BigDecimal.ZERO) >= 0){
                message = CommonsCore.getResourceString(R.string.client_has_paid);
            }
            else{
                message = CommonsCore.getResourceString(R.string.client_has_been_refund);
            }
            
            // Envoi des mails aux destinataires concernés
            if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
                try {
                    loadEticketsMailToRoverCashWebSite();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

        }

        RoverCashMessageService.getInstance().postInfo(message);

        finishAsValidated();
        KeyboardUtils.hideKeyboard(activity, mainLayout);
    }

    /**
     * Prints the whole queue when it has tickets, and the drawer opening then rides on each
     * DocumentWrapper's flag; with an empty queue it opens the drawer directly if asked; without a
     * printer it only posts a notice.
     */
    private void finishAsValidated(){
        AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
        if(printer != null){
            if(!ticketPrinter.hasEmptyQueue()) {
                printer.print(activity, ticketPrinter, new SimplePrinterCallback());
            }else if(checkOpenCasier){
                printer.openChasier();
            }
        }else{
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
        }

        PhoneFinishVentePopup popup = new PhoneFinishVentePopup(activity);
        popup.show();

        // Moves the pager to page 2 and then refreshes the payment, receipt and sale fragments so
        // that they reflect the dropped document.
        activity.goAtPage(2);
        activity.refreshFragmentPaiement();
        activity.refreshFragmentRecu();
        activity.refreshFragmentVente();
    }

    /**
     * Only standard lines touch stock; each one asks its article to decrement stock by the line
     * quantity, and the article's own rule decides whether that is allowed.
     */
    private void udpateDocLinesStocks(LMDocument doc){
        List<LMBDocLine> docLines = doc.getDocLines();
        for(int i=0, size = docLines.size(); i<size; i++){
            LMBDocLine docLine = docLines.get(i);
            if(docLine instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineStandard = ((LMBDocLineStandard) docLine);
                ((LMBArticle)docLineStandard.getArticle()).decrementStock1IfAllowedThenUpdate(docLineStandard.getQuantity());
            }
        }
    }

    /**
     * The address block shows when either the e-ticket or the e-invoice option is on; the field is
     * prefilled with the client's "mail" value, or cleared when that value is blank.
     */
    private void showBlockMails(){
        if(checkMail || checkFacture){
            blockMails.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            String mail = doc.getClient().getDataAsString("mail");
            if(StringUtils.isNotBlank(mail)) {
                mailInput.setText(mail);
            }else{
                mailInput.setText("");
            }
        }else{
            blockMails.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
    }

    /**
     * Green bold text with the green icon marks the option as on, black normal text with the grey
     * icon as off; showBlockMails follows because this flag changes the address block.
     */
    private void initMailBlock(){
        if(checkMail){
            textMail.setTextColor(getResources().getColor(R.color.green));
            textMail.setTypeface(null, Typeface.BOLD);
            imgMail.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.plane_green));
        }else{
            textMail.setTextColor(getResources().getColor(R.color.noir));
            textMail.setTypeface(null, Typeface.NORMAL);
            imgMail.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.plane_grey));
        }
        showBlockMails();
    }

    /**
     * Same styling rule as the mail block, and it also re-evaluates the address block, which
     * depends on this flag too.
     */
    private void initFactureBlock(){
        if(checkFacture){
            textFacture.setTextColor(getResources().getColor(R.color.green));
            textFacture.setTypeface(null, Typeface.BOLD);
            imgFacture.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.efacture_green));
        }else{
            textFacture.setTextColor(getResources().getColor(R.color.noir));
            textFacture.setTypeface(null, Typeface.NORMAL);
            imgFacture.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.efacture_grey));
        }
        showBlockMails();
    }

    /**
     * Styles only; the price ticket has no bearing on the address block, so showBlockMails is not
     * called.
     */
    private void initWithPriceBlock(){
        if(checkPrice){
            textPrice.setTextColor(getResources().getColor(R.color.green));
            textPrice.setTypeface(null, Typeface.BOLD);
            imgPrice.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.printer_green));
        }else{
            textPrice.setTextColor(getResources().getColor(R.color.noir));
            textPrice.setTypeface(null, Typeface.NORMAL);
            imgPrice.setImageDrawable(LMBImageDisplayer.getDrawable(getActivity(), R.drawable.printer_grey));
        }
    }

    /**
     * The request body is built synchronously before the async POST starts, while doc is still
     * set; the handler ignores the response, failures and cancellation, so the user sees no result
     * of this call.
     */
    private void loadEticketsMailToRoverCashWebSite() throws NoSuchAlgorithmException {

        SimpleResponseHandler responseHandler = new SimpleResponseHandler() {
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

        HttpPostRequest postRequest = new HttpPostRequest(
                responseHandler,
                "https://rovercash.example/services/mail/",
                "",
                constructJSONMailToApi()
        );

        HttpRequestAsync requestAsync = new HttpRequestAsync(postRequest);
        requestAsync.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    /**
     * Builds the mail service payload from a token, the device IP, a fixed licence string, a
     * template, device and company info, the full ticket, the action name and the recipients.
     */
    private String constructJSONMailToApi() throws NoSuchAlgorithmException {

        String token = constructToken("SHA-256");

        String ipAddres = HttpUtils.getIPAddress(true);

        String license = "rovercash_lite";

        // Template utilisé
        Map<String, Object> mapParams = doc.getParams();

        // The template depends on the "ticket_with_price" param: 1 selects "receipt", while any
        // other value or a missing key selects "receipt_noprice"; a value that is not an Integer
        // makes this cast throw.
        int isWithPrice = 0;
        if(mapParams.get("ticket_with_price") != null){
            isWithPrice = (Integer)mapParams.get("ticket_with_price");
        }
        String template;

        if(isWithPrice == 1){
            template = "receipt";
        } else{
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
            // A JSONException is only logged, so the keys put before the failure are still sent.
            LMBLog.e("JSONException", e.getMessage());
        }

        return toSend.toString();
    }

    /*
        Génération d'un token via l'api HASH SHA-256
        Constitué d'un secret partagé + date du jour heure actuelle.
     */
    private String constructToken (String hashMethod) throws NoSuchAlgorithmException {
        // Formats as two-digit day, two-digit month, four-digit year and 24-hour hour in the
        // device's default time zone, so the token changes once every hour.
        SimpleDateFormat date = new SimpleDateFormat("ddMMyyyyHH");
        String currentTime = "TOKEN_SECRET_PLACEHOLDER" + date.format(new Date());
        MessageDigest md = MessageDigest.getInstance(hashMethod);
        // getBytes without an argument encodes with the platform default charset.
        md.update(currentTime.getBytes());

        StringBuffer token = new StringBuffer();

        // Turns each digest byte into two hex characters: masking gives 0 to 255 and adding 0x100
        // forces three hex digits, so 0x0A becomes 266, "10a", then "0a" after dropping the first
        // char; a SHA-256 digest gives 64 characters.
        for (byte bytes : md.digest()){
            token.append(Integer.toString((bytes & 0xff) + 0x100, 16).substring(1));
        }

        return token.toString();
    }

    /**
     * Reads eight company values from configuration into the "informations" object expected by the
     * mail service.
     */
    private JSONObject getCompanyInfos(){
        JSONObject companyInfos = new JSONObject();

        MappingManager mappingManager = new MappingManager();

        String companyName = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
        String companyAddress = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
        String companyCP = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
        String companyCity = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);

        String companyEmail = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
        String companyPhone = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
        String companyWebsite = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);
        String companySiret = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_SIRET);
        // A null or empty SIRET is logged and replaced by a fixed French label, so the key is
        // never empty in the payload.
        if(companySiret == null || companySiret.isEmpty()){
            LMBLog.i("CompanySIRET", "companySiret = "+ companySiret);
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
     * Wraps each address of the "mails_eticket" param as an object with an "email" key; with no
     * such param, for instance when the e-ticket option was off, an empty array is returned.
     */
    private JSONArray formatEmailsDestinataires(){
        JSONArray destinataires = new JSONArray();
        JSONArray mails = (JSONArray)doc.getParams().get("mails_eticket");
        if (mails == null) {
            return destinataires;
        }
        try {
            for (int i = 0; i < mails.length(); i++){
                JSONObject emailObject = new JSONObject();
                emailObject.put("email", mails.get(i));
                destinataires.put(emailObject);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }

        return destinataires;
    }

    /**
     * Assumes "montant_ttc" is a BigDecimal in the params; the total is its toString plus the
     * currency symbol, such as "12.50" followed by a space and the symbol.
     */
    private JSONObject getTicketInfos(){
        Map<String, Object> mapParams = doc.getParams();

        String currentDevise = LMBPriceDisplay.getDisplayableSymboleDevise();
        BigDecimal montantTtc = (BigDecimal) mapParams.get("montant_ttc");

        String totalTicket = montantTtc.toString()+" "+currentDevise;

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
     * Groups the four ticket sections under the keys used by the mail template; each section's own
     * JSON errors are handled inside its builder.
     */
    private JSONObject getJSONTicket(){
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
     * Identifies the device as manufacturer and model joined by " - ".
     */
    private String getDeviceInfo(){
        return Build.MANUFACTURER +" - "+ Build.MODEL;
    }

    /**
     * Casts the raw line list, so every line must be a LMBDocLineVente or the loop throws
     * ClassCastException; each line reports quantity, article label and unit TTC price with the
     * currency symbol.
     */
    private JSONArray getTicketLines(){

        JSONArray ticketLines = new JSONArray();
        List<LMBDocLineVente> docsLines = (List)doc.getDocLines();

        String currentDevise = LMBPriceDisplay.getDisplayableSymboleDevise();

        for (LMBDocLineVente docLine : docsLines){
            float quantity = docLine.getQuantity();
            String lib = docLine.getArticle().toString();
            String total = docLine.getPuTtc().toString() +" "+ currentDevise;
            int tvaCode = 0;
            LMTaxe tva = docLine.getArticle().getTVA();

            // The TVA list is recomputed for each line in the same order as getTvasLines, which is
            // what lets tva_code point a line at its TVA row.
            List<LMTaxe> tvas = Maths.getTVAsAmountsForDocument(doc);

            // tva_code is the 1-based position of the matching tax, keeping the last match; taxes
            // [A, B] with an article taxed B give code 2, and no TVA or no match gives 0.
            if( tva != null) {
                int index  = -1;
                for(LMTaxe item : tvas){
                    if(item.isSameAs(tva)){
                        index = tvas.indexOf(item);
                    }
                }
                if(index != -1){
                    tvaCode = index + 1;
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
     * One row per tax of the document, coded i + 1 to match the line codes, holding the rate, the
     * HT base and the tax amount formatted with the currency.
     */
    private JSONArray getTvasLines(){
        JSONArray tvaLines = new JSONArray();
        List<LMTaxe> taxes = Maths.getTVAsAmountsForDocument(doc);
        if(taxes != null) {

            try {
                for (int i = 0; i < taxes.size(); i++) {
                    JSONObject taxObject = new JSONObject();
                    LMTaxe tax = taxes.get(i);
                    // The rate is the part of "ref_taxe" after its first three characters read as
                    // a decimal, so a suffix of "5.5" gives "5.5%"; a suffix that is not a number
                    // throws NumberFormatException, which this catch does not handle.
                    String taux_tva = new BigDecimal(tax.getDataAsString("ref_taxe").substring(3)).toPlainString();
                    String tvaRate = taux_tva + "%";
                    String baseHt = LMBPriceDisplay.getDisplayablePriceWithDevise(Maths.getBaseHtForTVA(doc, tax));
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
     * One row per payment, holding the capitalized payment method name and its amount with the
     * currency; each payment must be a LMBPayMethAbs for the casts to succeed.
     */
    private JSONArray getEncaissementLines(){
        JSONArray encaissementLines = new JSONArray();

        try {
            for (int i = 0; i < doc.getPayments().getPaymentsList().size(); i++){

                JSONObject encaissementObject = new JSONObject();

                String lib = CommonsCore.capitalize(((LMBPayMethAbs)doc.getPayments().getPaymentsList().get(i)).getPayMethName(activity.getApplicationContext()));
                String amount = LMBPriceDisplay.getDisplayablePriceWithDevise(((LMBPayMethAbs)doc.getPayments().getPaymentsList().get(i)).getAmount());

                encaissementObject.put("lib", lib);
                encaissementObject.put("montant", amount);

                encaissementLines.put(encaissementObject);
            }
        } catch (JSONException ex){
            ex.printStackTrace();
        }

        return encaissementLines;
    }

}
