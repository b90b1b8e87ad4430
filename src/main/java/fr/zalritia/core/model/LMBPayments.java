/*
 * Keeps the payment methods attached to one sales document and links them to the rest of the app.
 * Removals, and additions made with updateAfter set, queue an update of the document through
 * MetaFront. The validation hooks pass a document to each payment. copyFor rebuilds the list for
 * another document from fresh payment objects, and fromJSON restores it from a stored JSON array.
 * getReglementsExtraGIETickets turns card receipts kept in payment extras into printable tickets.
 * Parcelling is handled entirely by the parent class.
 */
package fr.zalritia.core.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.printer.TicketWrapper;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMPayments;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qz.ImageWrapper;
import qz.LanguageType;

public class LMBPayments extends LMPayments {

    public LMBPayments(LMDocument document) {
        super(document);
    }


    /**
     * Passing false adds the payment without queuing a document update, so several additions can
     * be followed by a single queued update.
     */
    public void addPayMeth(LMBPayMethAbs mb, boolean updateAfter) {
        this.addPayMeth(mb);
        if(updateAfter)
            MetaFront.queueUpdateOperation(getDocument(), false);
    }

    @Override
    public void removePayMethAtIntex(int index) {
        // Every removal queues a document update, with no way to skip it as addPayMeth allows.
        super.removePayMethAtIntex(index);
        MetaFront.queueUpdateOperation(getDocument(), false);
    }

    public void callAllOnDocumentValidated() {
        for (LMBPayMeth item : getPaymentsList()) {
            item.onDocumentValidated(getDocument());
        }
    }

    /**
     * Each payment is recreated from its ref mode instead of being shared. The copy gets the same
     * amount, a new map holding the same extras entries, and the same caisse move id. Any other
     * state of the original payment is not carried over.
     */
    @Override
    public LMPayments copyFor(LMDocument document){
        LMBPayments newPayments = new LMBPayments(document);
        List<LMBPayMethAbs> newPayMeths = new ArrayList<>(getPaymentsList().size());
        for (int i = 0; i < getPaymentsList().size(); i++) {
            LMBPayMethAbs item = (LMBPayMethAbs) getPaymentsList().get(i);
            LMBPayMethAbs payMeth = LMBPayMethAbs.refModeToPayMeth(item.getRefPayMeth());
            payMeth.setAmount( item.getAmount());
            HashMap<String, Object> extras = new HashMap<>(item.getExtras());
            payMeth.setExtras(extras);
            payMeth.setIdCaisseMove(item.getIdCaisseMove());
            newPayMeths.add(payMeth);
        }
        newPayments.setPaymentsList(newPayMeths);
        return newPayments;
    }

    /**
     * Works like callAllOnDocumentValidated, but the caller chooses the document handed to each
     * payment instead of the one this list belongs to. The size is read once, so the list must not
     * change during the loop.
     */
    public void callAllOnDocumentCompleted(LMDocument doc) {
        List<LMBPayMethAbs> payments = getPaymentsList();
        int size = payments.size();
        for (int i = 0; i < size; i++) {
            LMBPayMeth item = (LMBPayMeth) payments.get(i);
            item.onDocumentValidated(doc);
        }
    }

    /**
     * Only payments whose ref mode matches E_CB or S_CB are used. The ref mode acts as the regex
     * and the literal as the input, so a plain ref such as E_CB matches only itself. A ticket is
     * made when the extras hold a non-blank ticket_client, and a payment of 12.50 gets the label
     * "client (montant 12.50)". The list is empty when no payment qualifies.
     */
    public List<TicketWrapper> getReglementsExtraGIETickets() {
        List<TicketWrapper> tickets = new ArrayList<>(0);
        for (int i = 0; i < getPaymentsList().size(); i++) {
            LMBPayMeth item = (LMBPayMeth) getPaymentsList().get(i);
            String refMode = item.getRefPayMeth();
            BigDecimal amt = item.getAmount();

            if ("E_CB".matches(refMode) || "S_CB".matches(refMode)) {
                Object gieClient = item.getExtras().get("ticket_client");
                Object base64ByteArraySignature = item.getExtras().get("signature");

                if (gieClient != null && StringUtils.isNotBlank(gieClient.toString())) {
                    TicketWrapper ticketWrapperClient = new TicketWrapper("client (montant " + amt.toPlainString() + ")", gieClient.toString());
                    // The signature is a Base64 string without line wraps. It is decoded to a
                    // bitmap and added as an ESC/P image after the receipt text.
                    if(base64ByteArraySignature != null){
                        byte[] byteArraySignature = Base64.decode(base64ByteArraySignature.toString(), Base64.NO_WRAP);
                        Bitmap signatureBitmap = BitmapFactory.decodeByteArray(byteArraySignature, 0, byteArraySignature.length);
                        ImageWrapper signatureWrapper = new ImageWrapper(signatureBitmap, LanguageType.ESCP);
                        ticketWrapperClient.appendImage(signatureWrapper);

                    }
                    tickets.add(ticketWrapperClient);
                }

            }
        }
        return tickets;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMBPayments(Parcel in) {
        super(in);
    }

    /**
     * Passes -1 as the caisse move id for entries that carry none.
     */
    public static LMBPayments fromJSON(LMDocument document, String jsonArray) {
        return fromJSON(document, jsonArray, -1);
    }

    /**
     * A blank string or an unparsable array gives an empty list rather than an error. Null entries
     * are skipped, and an entry missing a required value is logged and skipped while the others
     * still load. Entries are added with the one-argument addPayMeth, not the overload that can
     * queue an update.
     */
    public static LMBPayments fromJSON(LMDocument document, String jsonArray, long idCaisseMouvIfNotFound) {
        LMBPayments payments = new LMBPayments(document);
        if(!StringUtils.isBlank(jsonArray)){
            JSONArray array;
            try {
                array = new JSONArrayParcelable(jsonArray);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
                return payments;
            }
            for(int i = 0 ; i <array.length() ; i++){
                if(!array.isNull(i)){
                    try {
                        JSONObject item = array.getJSONObject(i);
                        LMBPayMethAbs payMeth = LMBPayMethAbs.fromJSON(item, idCaisseMouvIfNotFound);
                        payments.addPayMeth(payMeth);
                    } catch (JSONException e) {
                        LMBLog.e(LMBPayments.class.getSimpleName(), "Could not retrieve one mandatory JSON value when parsing payment");
                        LMBLog.exception(LMBPayments.class.getSimpleName() + ".fromJSON", e.getMessage(), e);
                    }
                }
            }
        }
        return payments;
    }

    public static final Parcelable.Creator<LMBPayments> CREATOR = new Parcelable.Creator<LMBPayments>() {
        @Override
        public LMBPayments createFromParcel(Parcel in) {
            return new LMBPayments(in);
        }

        @Override
        public LMBPayments[] newArray(int size) {
            return new LMBPayments[size];
        }
    };
}
