/*
 * Shows each payment recorded on the Encaissement screen's document as a row with an amount field,
 * a label and a bin icon. The list is never copied: the count, the rows and the click handlers all
 * read encaissement.getDocument().getPayments().getPaymentsList() when they run, so the adapter
 * follows whatever the screen has changed. Editing an editable amount writes the new value back to
 * the payment and makes the screen recompute what remains to pay. The bin either removes a payment
 * after confirmation, turns a delivery-note payment into a client credit, or sends a cancellable
 * card payment to PopUpPayCard with request code 9.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Encaissement;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpPayCard;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PaymentListAdapter extends BaseAdapter{
    /**
     * Owns the document being paid, and also serves as the context for popups and activity starts.
     */
    private Encaissement encaissement;
    private LayoutInflater inflater;

    public PaymentListAdapter(Encaissement encaissement){
        this.encaissement = encaissement;
        inflater = encaissement.getLayoutInflater();
    }

    @Override
    public int getCount() {
        // The count is read live, so rows only match a changed payment list after the screen
        // refreshes the list, as it does through refreshListOfPayments after a removal.
        return this.encaissement.getDocument().getPayments().getPaymentsList().size();
    }

    /**
     * Rows are identified by position alone: no item object or stable id is exposed.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so each row gets its
        // own listeners and no watcher from another payment stays attached.
        LinearLayout view = (LinearLayout) this.inflater.inflate(R.layout.object_reglement, parent, false);
        final LMBPayMeth payMeth = this.encaissement.getDocument().getPayments().getPaymentsList().get(position);

        EditText amt = (EditText) view.findViewById(R.id.editMontant);
        // toPlainString avoids exponent notation, so an amount of 1E+1 is shown as 10.
        amt.setText(payMeth.getAmount().toPlainString());

        // Only editable payments get a watcher; the others are made unfocusable so their amount
        // cannot be typed into.
        if (payMeth.isEditableFromUI()) {
            amt.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void afterTextChanged(Editable edt)
                {
                    String amtText = edt.toString();
                    // Text that is not a number, such as an empty field or a lone minus sign,
                    // throws NumberFormatException and is ignored, so the payment keeps its last
                    // valid amount.
                    try {
                        BigDecimal amt = new BigDecimal(amtText);
                        // The comparison is numeric, so text of equal value such as 10.0 against a
                        // stored 10.00 leaves the payment untouched and skips the refresh.
                        if (amt.compareTo(payMeth.getAmount()) != 0) {
                            payMeth.setAmount(new BigDecimal(amtText));
                            PaymentListAdapter.this.encaissement.refreshToPayValue();
                        }
                    } catch (NumberFormatException ex) { }
                }
            });
        } else {
            amt.setFocusable(false);
        }


        TextView pay = (TextView) view.findViewById(R.id.texte);
        // The label is parsed as HTML after the resource string is joined with the payment method
        // name, lowercased under French rules.
        pay.setText(Html.fromHtml(CommonsCore.getResourceString(R.string.euros_by) + " " + payMeth.getPayMethName(this.encaissement).toLowerCase(Locale.FRANCE)));

        ImageView bin = (ImageView) view.findViewById(R.id.iconeCorbeille);
        // The bin is active for removable payments or cancellable card payments, tested in the
        // same order as in OnPayMethToRemove.onClick. Otherwise it is made INVISIBLE, so the row
        // keeps its layout width.
        if (payMeth.isRemovableFromPayments()) {
            bin.setOnClickListener(new OnPayMethToRemove(position));
        } else if (payMeth instanceof LMBCard && ((LMBCard) payMeth).isCancellable()) {
            bin.setOnClickListener(new OnPayMethToRemove(position));
        } else {
            bin.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Handles a bin click for one row. It keeps only the position and looks the payment up again
     * at click time, so that position must still be valid in the document's list when the click
     * happens.
     */
    private class OnPayMethToRemove implements View.OnClickListener {
        private int position;

        public OnPayMethToRemove(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            final LMBPayMeth payMeth = encaissement.getDocument().getPayments().getPaymentsList().get(position);
            if (payMeth.isRemovableFromPayments()) {
                MessagePopup popup = new MessagePopup(encaissement,
                        CommonsCore.getResourceString(R.string.pay_meth_delete),
                        CommonsCore.getResourceString(R.string.delete));
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        // The client counts as anonymous when its id_client reads -1; getData must
                        // return a non-null value because toString is called on it.
                        boolean isAnonymousCustomer =  PaymentListAdapter.this.encaissement.getDocument().getClient().getData("id_client").toString().equals(new Integer(-1).toString());
                        /**
                         * Si c'est un bon de livraison, payé directement, pour un vrai client,
                         * on suppose que c'est un avoir pour le client, qu'il réutilisera.
                         */
                        if(PaymentListAdapter.this.encaissement.getDocument() instanceof LMBBlc && !isAnonymousCustomer){

                            // Answering no closes the popup with no change, so in that case the
                            // payment is not removed.
                            YesNoPopup yesNoPopup = new YesNoPopup(encaissement, CommonsCore.getResourceString(R.string.generate_avoir_client));
                            yesNoPopup.setYesButtonText(CommonsCore.getResourceString(R.string.yes));
                            yesNoPopup.setNoButtonText(CommonsCore.getResourceString(R.string.no));
                            yesNoPopup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                                @TargetApi(Build.VERSION_CODES.ECLAIR)
                                @Override
                                public void onPopupValidated(boolean yes) {
                                    if(yes){
                                        // Answering yes cancels the delivery note and its related
                                        // order, records a credit for the removed amount, queues
                                        // updates and then opens Accueil.
                                        SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
                                        Date currentDate = Calendar.getInstance().getTime();
                                        LMBBlc blc = (LMBBlc) PaymentListAdapter.this.encaissement.getDocument();
                                        blc.setCancelled();
                                        LMBCommande commande = blc.getRelatedCDC();

                                        // The credit record takes its client, document key,
                                        // document type and label from the order, the amount of
                                        // the removed payment, status 0 and the current date in
                                        // the request format; saveInActiveDatabase returns its id.
                                        LMBClientAvoir avoir = new LMBClientAvoir();
                                        avoir.setData("id_client", commande.getClient().getKeyValue());
                                        avoir.setData("id_doc", commande.getKeyValue());
                                        avoir.setData("type_doc", commande.getDocTypeString());
                                        avoir.setData("lib_piece", commande.getNiceId());
                                        avoir.setData("montant", payMeth.getAmount().toPlainString());
                                        avoir.setData("statut", "0");
                                        avoir.setData("date", formatter.format(currentDate));
                                        long idAvoir = LMBQueryExecutor.saveInActiveDatabase(avoir);
                                        HashMap<String, Object> extras = new HashMap<>(1);
                                        extras.put("id_avoir", idAvoir);
                                        // The credit payment added to the order is the negation of
                                        // the order's paid value, not of this payment's amount: a
                                        // paid value of 30.00 gives -30.00. The saved record's id
                                        // travels in its extras under id_avoir.
                                        LMBAvoir avc = new LMBAvoir(commande.getPayments().getPaidValue(false).negate(), extras);
                                        // BigDecimal.equals also compares scale, so only a zero
                                        // with scale 0 is skipped, while 0.00 is still added.
                                        if(!avc.getAmount().equals(BigDecimal.ZERO)){
                                            commande.getPayments().addPayMeth(avc);
                                        }
                                        commande.setCancelled();

                                        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                                        // Update events for both documents are queued only when
                                        // the active profile is an LMBProfile; with any other
                                        // profile no event is queued.
                                        if(profile instanceof LMBProfile) {
                                            MetaFront.queueSaveOperation(new LMBEvent(LMBEvent.Type.UPDATE,(LMBProfile) profile, blc));
                                            MetaFront.queueSaveOperation(new LMBEvent(LMBEvent.Type.UPDATE,(LMBProfile) profile, commande));
                                        }
                                        // Accueil is started without finishing this screen.
                                        Intent intent = new Intent(encaissement, Accueil.class);
                                        encaissement.startActivity(intent);
                                    }
                                }
                            });
                            yesNoPopup.show();
                        } else {
                            // The payment is removed by position, then the list is rebuilt before
                            // the remaining amount is recomputed.
                            PaymentListAdapter.this.encaissement.getDocument().getPayments().removePayMethAtIntex(position);
                            PaymentListAdapter.this.encaissement.refreshListOfPayments();
                            PaymentListAdapter.this.encaissement.refreshToPayValue();
                        }
                    }
                });
                popup.show();
            } else if (payMeth instanceof LMBCard && ((LMBCard) payMeth).isCancellable()) {
                MessagePopup popup = new MessagePopup(encaissement,
                        CommonsCore.getResourceString(R.string.pay_meth_card_delete),
                        CommonsCore.getResourceString(R.string.pay_meth_card_delete_val));
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        // Request code 9 is passed both in the params and to
                        // startActivityForResult, so the card popup's outcome returns to
                        // Encaissement under that code.
                        Intent intent = new Intent(encaissement, PopUpPayCard.class);
                        Bundle bundle = new Bundle();
                        HashMap<String, Object> params = new HashMap<>(6);
                        params.put("requestCode", 9);
                        // The params carry the card amount as plain text, no currency, the ticket
                        // number and udata1 read from the payment's extras under ticket_ keys, and
                        // the current time in milliseconds as udata2. The whole map travels as one
                        // serializable extra named jc3_params.
                        params.put("jc3_amount", payMeth.getAmount().toPlainString());
                        params.put("jc3_currency", null);
                        params.put("jc3_ticketnbr", payMeth.getExtras().get("ticket_ticketnbr"));
                        params.put("jc3_udata1", payMeth.getExtras().get("ticket_udata1"));
                        params.put("jc3_udata2", System.currentTimeMillis());
                        bundle.putSerializable("jc3_params", params);
                        intent.putExtras(bundle);
                        PaymentListAdapter.this.encaissement.startActivityForResult(intent, 9);
                    }
                });
                popup.show();
            }
        }
    }
}
