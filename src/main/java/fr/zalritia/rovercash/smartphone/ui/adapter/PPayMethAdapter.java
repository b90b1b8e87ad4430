/*
 * Lists the payments recorded on a sale document, one row per payment. Each row shows the amount,
 * an icon chosen by payment type, and a cross to remove it. The payment list is fetched from the
 * document on every call, so rows follow the document once the screen is refreshed. Tapping the
 * cross asks to delete a removable payment, or asks to cancel a cancellable card payment through
 * the payment itself. On a delivery document whose client id is not -1, the deletion instead
 * offers to cancel that document and its related order and to record a client credit.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.images.LMBImageDisplayer;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMAvoir;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.model.payment.LMCard;
import fr.zalritia.datas.model.payment.LMCheq;
import fr.zalritia.datas.model.payment.LMClientAcc;
import fr.zalritia.datas.model.payment.LMEspeces;
import fr.zalritia.datas.model.payment.LMFidelity;
import fr.zalritia.datas.model.payment.LMGiftCheq;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Each row reflects the payment found at its index in the document's list when the row is built.
 */
public class PPayMethAdapter extends BaseAdapter {

    private MainPhoneFragmentActivity activity;
    private LayoutInflater inflater;
    /**
     * Source of every row; its payment list is read anew in each method rather than kept in a
     * field.
     */
    private LMDocument doc;

    public PPayMethAdapter(MainPhoneFragmentActivity activity, LayoutInflater inflater, LMDocument doc) {
        this.activity = activity;
        this.inflater = inflater;
        this.doc = doc;
    }

    @Override
    public int getCount() {
        return doc.getPayments().getPaymentsList().size();
    }

    @Override
    public Object getItem(int position) {
        return doc.getPayments().getPaymentsList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are not used: every row reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast expects every entry of the payment list to be an LMBPayMethAbs. A new row is
        // inflated on each call and convertView is ignored, so no state from another row carries
        // over.
        LMBPayMethAbs payment = (LMBPayMethAbs) doc.getPayments().getPaymentsList().get(position);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_pay_meth_line, parent, false);

        TextView amtPay = (TextView) view.findViewById(R.id.p_pay_meth_amt);
        ImageView payMeth = (ImageView) view.findViewById(R.id.p_pay_meth_icon);
        ImageView cross = (ImageView) view.findViewById(R.id.p_pay_meth_cross);

        amtPay.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(payment.getAmount()));
        // The first matching type in this chain picks the icon, and a payment of none of these
        // types keeps the layout's default image; gift cheques use the cash icon.
        if (payment instanceof LMEspeces)
            payMeth.setImageDrawable(LMBImageDisplayer.getDrawable(activity,R.drawable.p_pay_meth_esp_grey));
        else if (payment instanceof LMCard)
            payMeth.setImageDrawable(LMBImageDisplayer.getDrawable(activity,R.drawable.p_pay_meth_card_grey));
        else if (payment instanceof LMCheq)
            payMeth.setImageDrawable(LMBImageDisplayer.getDrawable(activity,R.drawable.p_pay_meth_cheq_grey));
        else if (payment instanceof LMAvoir)
            payMeth.setImageDrawable(LMBImageDisplayer.getDrawable(activity,R.drawable.p_pay_meth_avoir_grey));
        else if (payment instanceof LMFidelity)
            payMeth.setImageDrawable(LMBImageDisplayer.getDrawable(activity,R.drawable.p_pay_meth_fidelity_grey));
        else if (payment instanceof LMGiftCheq)
            payMeth.setImageDrawable(LMBImageDisplayer.getDrawable(activity,R.drawable.p_pay_meth_esp_grey));
        else if (payment instanceof LMClientAcc)
            payMeth.setImageDrawable(LMBImageDisplayer.getDrawable(activity,R.drawable.p_pay_account_grey));

        // The listener stores the index, not the payment, so it reads whatever entry sits at that
        // index when tapped; the list must not shift between binding and tap without a refresh.
        cross.setOnClickListener(new OnPayMethToRemove(position));
        return view;
    }

    private class OnPayMethToRemove implements View.OnClickListener {
        private int position;

        public OnPayMethToRemove(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Re-reads the entry at the stored index; the cast expects it to be an LMBPayMeth.
            final LMBPayMeth payMeth = (LMBPayMeth) doc.getPayments().getPaymentsList().get(position);
            // Removable payments get a delete confirmation. Otherwise only a card payment that
            // reports itself cancellable reacts, and any other payment ignores the tap.
            if (payMeth.isRemovableFromPayments()) {
            PhoneMessagePopup popup = new PhoneMessagePopup(activity, CommonsCore.getResourceString(R.string.pay_meth_delete));
            popup.setValidateText(CommonsCore.getResourceString(R.string.delete));
                popup.setOnValidateListener(new PhoneMessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        // A client id of -1 marks the anonymous customer; the ids are compared as
                        // strings, and toString is called on the stored value, so the client must
                        // have an id_client entry.
                        final boolean isAnonymousCustomer = doc.getClient().getData("id_client").toString().equals(new Integer(-1).toString());
                        // For a delivery document with a known customer the payment is not removed
                        // from the list; the user chooses whether to generate a client credit.
                        if (doc instanceof LMBBlc && !isAnonymousCustomer) {
                            YesNoPopup yesNoPopup = new YesNoPopup(activity, CommonsCore.getResourceString(R.string.generate_avoir_client));
                            yesNoPopup.setYesButtonText(CommonsCore.getResourceString(R.string.yes));
                            yesNoPopup.setNoButtonText(CommonsCore.getResourceString(R.string.no));
                            yesNoPopup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                                @TargetApi(Build.VERSION_CODES.ECLAIR)
                                @Override
                                public void onPopupValidated(boolean yes) {
                                    // Answering no changes nothing: the payment stays and no
                                    // screen is refreshed.
                                    if (yes) {
                                        SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
                                        Date currentDate = Calendar.getInstance().getTime();

                                        LMBBlc blc = (LMBBlc) doc;
                                        // The delivery document is cancelled first, then its
                                        // related order is fetched; the credit and counter-payment
                                        // below all refer to that order.
                                        blc.setCancelled();
                                        LMBCommande commande = blc.getRelatedCDC();

                                        LMBClientAvoir avoir = new LMBClientAvoir();
                                        avoir.setData("id_client", commande.getClient().getKeyValue());
                                        avoir.setData("id_doc", commande.getKeyValue());
                                        avoir.setData("type_doc", commande.getDocTypeString());
                                        avoir.setData("lib_piece", commande.getNiceId());
                                        // The credit amount is the removed payment's amount as a
                                        // plain decimal string, e.g. 12.50 and never an exponent
                                        // form.
                                        avoir.setData("montant", payMeth.getAmount().toPlainString());
                                        avoir.setData("statut", "0");
                                        avoir.setData("date", formatter.format(currentDate));
                                        // The id returned by the save links the counter-payment
                                        // below to this stored credit.
                                        long idAvoir = LMBQueryExecutor.saveInActiveDatabase(avoir);

                                        HashMap<String, Object> extras = new HashMap<>(1);
                                        extras.put("id_avoir", idAvoir);
                                        // The counter-payment is the negation of what
                                        // getPaidValue(false) returns for the order, e.g. a paid
                                        // value of 30.00 gives -30.00.
                                        LMBAvoir avc = new LMBAvoir(commande.getPayments().getPaidValue(false).negate(), extras);
                                        // BigDecimal.equals also compares scale, so a zero with
                                        // scale 2 (0.00) is not equal to BigDecimal.ZERO and is
                                        // added.
                                        if (!avc.getAmount().equals(BigDecimal.ZERO))
                                            commande.getPayments().addPayMeth(avc);
                                        commande.setCancelled();

                                        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                                        // Updates for both documents are queued only when the
                                        // active profile is an LMBProfile; with any other profile
                                        // nothing is queued here.
                                        if (profile instanceof LMBProfile) {
                                            MetaFront.queueSaveOperation(new LMBEvent(LMBEvent.Type.UPDATE, ((LMBProfile) profile), blc));
                                            MetaFront.queueSaveOperation(new LMBEvent(LMBEvent.Type.UPDATE, ((LMBProfile) profile), commande));
                                        }
                                    }
                                }
                            });
                            yesNoPopup.show();
                        } else {
                            // Plain removal drops the entry at the stored index, then rebuilds the
                            // payment screen so row positions match the list again.
                            doc.getPayments().removePayMethAtIntex(position);
                            activity.refreshFragmentPaiement();
                        }
                    }
                });
            popup.show();
            } else  if(payMeth instanceof LMBCard && ((LMBCard) payMeth).isCancellable()) {
                MessagePopup popup = new MessagePopup(activity, CommonsCore.getResourceString(R.string.pay_meth_card_delete), CommonsCore.getResourceString(R.string.pay_meth_card_delete_val));
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        // Once the user confirms, a card payment that cannot simply be removed is
                        // handed to its own action with the activity.
                        payMeth.actionIfNotRemovable(activity);
                    }
                });
                popup.show();
            }
        }
    }
}
