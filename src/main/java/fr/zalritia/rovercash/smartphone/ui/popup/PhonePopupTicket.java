/*
 * Shows a dialog for an existing sale that lets the user open the receipt screen, or choose to
 * email and/or print the receipt and then confirm. show() inflates the layout, keeps the views in
 * fields and attaches the listeners, so it must run before any listener fires. The two toggles
 * flip isSendChecked and isPrintChecked, recolour their labels and show or hide the mail block and
 * the confirm button. Confirming builds an LMBResendMail from the sale, queues printing when
 * requested, and ends in validateResentTickets, which saves a custom event for the active profile
 * and closes the dialog.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.DocumentWrapper;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.TicketWrapper;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.FicheClientActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PhoneTicketActivity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class PhonePopupTicket {

    /**
     * Host screen, used as the Context for inflating, colours, toasts and printing, and to start
     * the receipt screen.
     */
    private FicheClientActivity activity;
    private LayoutInflater inflater;
    private LMBVente vente;
    private AlertDialog alertDialog;

    private TextView txtMail, txtPrint;
    private View blockMails;
    private View separator;
    private View validate;

    private EditText mailInput;
    private View mailCross;

    /**
     * Toggle states for the two outputs; the toggle handlers keep the confirm button visible while
     * at least one of them is true and hide it once both are false.
     */
    private boolean isSendChecked = Boolean.FALSE;
    private boolean isPrintChecked = Boolean.FALSE;

    public PhonePopupTicket(FicheClientActivity activity, LMBVente vente) {
        this.activity = activity;
        this.vente = vente;
    }

    /**
     * Assigned only when printing is selected at confirm time, and handed to the printer only in
     * that same case.
     */
    private LMBPrinterQueue ticketPrinter;

    /**
     * Zero spacing in setView lets the inflated layout fill the dialog; the views are kept in
     * fields because the toggle and confirm listeners recolour, hide and read them later.
     */
    public void show() {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layoutError = (LinearLayout) inflater.inflate(R.layout.p_popup_histo, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();
        alertDialog.setView(layoutError, 0, 0, 0, 0);

        txtMail = (TextView) layoutError.findViewById(R.id.p_txt_recu_mail);
        txtPrint = (TextView) layoutError.findViewById(R.id.p_txt_recu_print);
        blockMails = layoutError.findViewById(R.id.p_write_mail);
        separator = layoutError.findViewById(R.id.p_sepator);
        validate = layoutError.findViewById(R.id.p_validate_mail);
        mailInput = (EditText) layoutError.findViewById(R.id.edit_mail);
        mailCross = layoutError.findViewById(R.id.mail_cross);

        mailInput.addTextChangedListener(mailWatcher);
        mailCross.setOnClickListener(onClearMailInput);

        layoutError.findViewById(R.id.affiche_recu).setOnClickListener(onClickAfficheRecu);
        layoutError.findViewById(R.id.envoyer_ticket).setOnClickListener(onClickEnvoyerTicket);
        layoutError.findViewById(R.id.imprimer_ticket).setOnClickListener(onClickImprimerTicket);
        validate.setOnClickListener(onClickValidate);

        alertDialog.show();
    }

    /**
     * Hands the sale to PhoneTicketActivity through the extras as a Parcelable, then closes this
     * dialog so it does not stay open behind the new screen.
     */
    private View.OnClickListener onClickAfficheRecu = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, PhoneTicketActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_doc", vente);

            intent.putExtras(bundle);
            activity.startActivity(intent);
            alertDialog.dismiss();
        }
    };

    /**
     * Turning email on shows the mail block and the confirm button and pre-fills the input from
     * the client's "mail" data; turning it off hides the block, but hides confirm only when
     * printing is also off.
     */
    private View.OnClickListener onClickEnvoyerTicket = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isSendChecked) {
                isSendChecked = isSendChecked ? false : true;
                txtMail.setTextColor(ContextCompat.getColor(activity, R.color.noir));
                blockMails.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);

                if(!isPrintChecked){
                    validate.setVisibility(View.GONE);
                }
            } else {
                isSendChecked = isSendChecked ? false : true;
                txtMail.setTextColor(ContextCompat.getColor(activity, R.color.green));
                blockMails.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                validate.setVisibility(View.VISIBLE);

                // A blank stored mail leaves the input unchanged, so an address typed before the
                // block was last hidden is kept.
                String mail = vente.getClient().getDataAsString("mail");
                if(StringUtils.isNotBlank(mail)) mailInput.setText(mail);
            }
        }
    };

    /**
     * Printing has no extra input, so toggling it only changes the label colour and, when email is
     * also off, the confirm button.
     */
    private View.OnClickListener onClickImprimerTicket = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isPrintChecked) {
                isPrintChecked = isPrintChecked ? false : true;
                txtPrint.setTextColor(ContextCompat.getColor(activity, R.color.noir));
                if(!isSendChecked){
                    validate.setVisibility(View.GONE);
                }
            } else {
                isPrintChecked = isPrintChecked ? false : true;
                txtPrint.setTextColor(ContextCompat.getColor(activity, R.color.green));
                validate.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The resend request always carries the document type and key; the e-ticket flag and the
     * address array are added only when email is on.
     */
    private View.OnClickListener onClickValidate = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(txtMail.getText().toString().isEmpty()){
                Toast.makeText(activity, CommonsCore.getResourceString(R.string.histo_popup_no_mail), Toast.LENGTH_LONG).show();

            } else {
                LMBResendMail resendMail = new LMBResendMail();

                resendMail.setData("type_doc", vente.getDocTypeString());
                resendMail.setData("id_doc", vente.getKeyValue());

                //ENVOI DU MAIL
                if(isSendChecked){
                    resendMail.setData("eticket", 1);
                    JSONArray tabMails = new JSONArrayParcelable();
                    // The input text goes in as a single address exactly as typed; no format check
                    // is made here.
                    tabMails.put(mailInput.getText().toString());
                    resendMail.setData("mails_eticket", tabMails);
                }

                if(isPrintChecked) {
                    ticketPrinter = new LMBPrinterQueue();
                    ticketPrinter = new LMBPrinterQueue();


                    // The extra payment tickets from the sale's payments are queued ahead of the
                    // sale document itself.
                    List<TicketWrapper> ticketExtraGIEList = ((LMBPayments) vente.getPayments()).getReglementsExtraGIETickets();
                    for (TicketWrapper ticketExtraGIE : ticketExtraGIEList){
                        ticketPrinter.queueTicket(ticketExtraGIE);
                    }

                    ticketPrinter.queueTicket(new DocumentWrapper(activity, vente, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE));
                }

                //ENVOI IMPRESSION
                AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();

                // Every branch ends in validateResentTickets, so the request is recorded and the
                // dialog closes whether or not a printer is configured; without one, the user only
                // gets an info message about it.
                if(printer != null && isPrintChecked) {
                    printer.print(activity, ticketPrinter, new SimplePrinterCallback());

                    validateResentTickets(resendMail);
                } else if (printer == null && isPrintChecked) {
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));

                    validateResentTickets(resendMail);
                } else {
                    validateResentTickets(resendMail);
                }
            }
        }
    };

    /**
     * Shows the clear cross only while the input holds text, whether it was typed or pre-filled
     * from the client.
     */
    private TextWatcher mailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence search, int i, int i1, int i2) {
            if(mailInput.getText().toString().isEmpty()){
                mailCross.setVisibility(View.GONE);
            } else {
                mailCross.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    /**
     * Empties the input and hides the cross right away.
     */
    private View.OnClickListener onClearMailInput = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mailInput.setText("");
            mailCross.setVisibility(View.GONE);
        }
    };

    /**
     * The request is saved as a CUSTOM event only when the active profile is an LMBProfile; any
     * other profile skips the save, but the dialog still closes. The success message depends on
     * the flags stored in the request, for example an email confirm stores eticket as 1 and so
     * posts it.
     */
    private void validateResentTickets(LMBResendMail resendMail){
        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
        if(activeProfile instanceof LMBProfile){
            LMBEvent resendTicket = new LMBEvent(LMBEvent.Type.CUSTOM, (LMBProfile) activeProfile, resendMail);
            MetaFront.queueSaveOperation(resendTicket);
        }

        if (resendMail.getDataAsInt("eticket") == 1 || resendMail.getDataAsInt("facture") == 1){
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.resend_ticket_ok));
        }

        alertDialog.dismiss();
    }
}
