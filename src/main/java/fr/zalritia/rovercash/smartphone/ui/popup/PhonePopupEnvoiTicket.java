/*
 * Shows a dialog from the history screen that resends a document by mail as an e-ticket, an
 * e-invoice, or both. show() inflates the layout, wires the two toggle labels, the mail field and
 * its clear cross, and prefills the field with the client's "mail" value when it is not blank. The
 * toggle listeners flip isTicketChecked and isFactureChecked and recolor their labels. The
 * validate listener requires at least one toggle and a non-empty mail before envoi() builds an
 * LMBResendMail and validateResentTickets() queues it, posts a confirmation and closes the dialog.
 * show() must run before any listener fires, because it assigns the views and alertDialog that the
 * listeners use.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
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
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.PHistorique;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class PhonePopupEnvoiTicket {

    private AlertDialog alertDialog;
    private PHistorique activity;
    private LMDocument document;
    private TextView txtTicket;
    private TextView txtFacture;
    private EditText mailInput;
    private View validate;
    /**
     * Both selection flags start unselected; each click on the matching label flips its flag, and
     * envoi() reads them to decide which mail types to request.
     */
    private boolean isTicketChecked = Boolean.FALSE;
    private boolean isFactureChecked = Boolean.FALSE;
    private View mailCross;
    private LayoutInflater inflater;

    public PhonePopupEnvoiTicket(PHistorique activity, LMDocument document) {
        this.activity = activity;
        this.document = document;
    }

    public void show() {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_popup_envoi_ticket, null, false);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);


        alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);


        txtTicket = view.findViewById(R.id.p_txt_envoi_ticket);
        txtFacture = view.findViewById(R.id.p_txt_envoi_facture);
        mailInput = view.findViewById(R.id.edit_mail);
        mailCross = view.findViewById(R.id.mail_cross);
        mailInput.addTextChangedListener(mailWatcher);
        mailCross.setOnClickListener(onClearMailInput);
        String mail = document.getClient().getDataAsString("mail");
        // Prefills only a non-blank client address, so a blank stored value leaves the field empty
        // and the cross hidden.
        if (StringUtils.isNotBlank(mail) && !isFactureChecked) {
            mailInput.setText(mail);
        }
        validate = view.findViewById(R.id.p_validate_mail);


        view.findViewById(R.id.envoyer_ticket).setOnClickListener(onClickEnvoyerTicket);
        view.findViewById(R.id.envoyer_facture).setOnClickListener(onClickEnvoyerFacture);
        validate.setOnClickListener(onClickValidate);

        alertDialog.show();
    }

    private View.OnClickListener onClickEnvoyerTicket = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The color is chosen from the state before the flip: green marks the ticket as newly
            // selected, black as deselected.
            if (!isTicketChecked) {
                txtTicket.setTextColor(ContextCompat.getColor(activity, R.color.green));
            } else {
                txtTicket.setTextColor(ContextCompat.getColor(activity, R.color.noir));
            }
            isTicketChecked = !isTicketChecked;
        }
    };

    private View.OnClickListener onClickEnvoyerFacture = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!isFactureChecked) {
                txtFacture.setTextColor(ContextCompat.getColor(activity, R.color.green));
            } else {
                txtFacture.setTextColor(ContextCompat.getColor(activity, R.color.noir));
            }
            isFactureChecked = !isFactureChecked;
        }
    };
    private View.OnClickListener onClickValidate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selection is checked before the address, so with nothing selected the user sees the
            // no-selection toast even if the field is empty. Only emptiness is tested, not the
            // address format.
            if (!isFactureChecked && !isTicketChecked) {
                Toast.makeText(activity, CommonsCore.getResourceString(R.string.histo_popup_no_selection), Toast.LENGTH_LONG).show();
            } else if (!mailInput.getText().toString().isEmpty()) {
                envoi();
            } else {
                Toast.makeText(activity, CommonsCore.getResourceString(R.string.histo_popup_no_mail), Toast.LENGTH_LONG).show();
            }
        }
    };

    private TextWatcher mailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself rather than s; the cross is shown only while the field holds
            // text.
            if (PhonePopupEnvoiTicket.this.mailInput.getText().toString().isEmpty()) {
                PhonePopupEnvoiTicket.this.mailCross.setVisibility(View.GONE);
            } else {
                PhonePopupEnvoiTicket.this.mailCross.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener onClearMailInput = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the text also fires mailWatcher, which hides the cross; hiding it here as
            // well keeps the cross hidden whatever order the calls run in.
            mailInput.setText("");
            mailCross.setVisibility(View.GONE);
        }
    };

    private void envoi() {
        //EnvoiTickets
        LMBResendMail resendMail = new LMBResendMail();
        // The document type and key identify which document the resend applies to.
        resendMail.setData("type_doc", document.getDocTypeString());
        resendMail.setData("id_doc", document.getKeyValue());

        // The single typed address goes into one array, and the same array is stored under both
        // mail keys when both types are selected.
        JSONArray array = new JSONArrayParcelable();
        array.put(mailInput.getText().toString());

        if (isTicketChecked) {
            resendMail.setData("eticket", 1);
            resendMail.setData("mails_eticket", array);

        }

        if (isFactureChecked) {
            resendMail.setData("facture", 1);
            resendMail.setData("mails_efacture", array);
        }
        validateResentTickets(resendMail);
    }

    private void validateResentTickets(LMBResendMail resendMail) {
        // The resend is queued as a custom LMBEvent only when the active profile is an LMBProfile;
        // with any other profile nothing is queued, but the confirmation check and the dismiss
        // below still run.
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, ((LMBProfile) profile), resendMail);
            MetaFront.queueSaveOperation(event);
        }
        // The confirmation is posted when either the eticket or facture value is 1, as envoi()
        // sets for each selected type.
        if (resendMail.getDataAsInt("eticket") == 1 || resendMail.getDataAsInt("facture") == 1) {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.resend_ticket_ok));
        }
        alertDialog.dismiss();
    }
}
