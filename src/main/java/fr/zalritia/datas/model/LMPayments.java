/*
 * Tracks the payment methods recorded against one document and compares their sum with the
 * document's tax-inclusive total from getTTCSumAmt(true). From that it gives the amount still due,
 * the amount paid and a payment state. Methods added with addPayMeth or removed with
 * removePayMethAtIntex are told about the document through their hooks. Sums are built through
 * doubles and then rounded half-up to two decimals. The payments can be exported as JSON detail
 * arrays and written to a Parcel; the Parcel carries only the payments, so setDocument must be
 * called after unparcelling before any amount is read.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.model.payment.LMClientAcc;
import fr.zalritia.datas.model.payment.LMEspeces;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMPayments implements Parcelable {
    /**
     * Kept in insertion order; removePayMethAtIntex and the JSON exports rely on that order.
     */
    private List<LMBPayMethAbs> payments;
    /**
     * The document whose total is the target amount; it is null after the Parcel constructor until
     * setDocument is called.
     */
    private LMDocument document;

    public LMPayments(LMDocument document) {
        this.document = document;
        this.payments = new ArrayList<>(0);
    }

    /**
     * Magnitude of the remaining amount, so an overpayment of 7.50 (to pay -7.50) gives 7.50.
     */
    public BigDecimal getAbsoluteToPayValue() {
        return new BigDecimal(Math.abs(getToPayValue().doubleValue())).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Adds every payment amount, skipping LMClientAcc entries when applyClientAcc is false; for
     * example cash 10.00 plus client account 5.00 gives 10.00 when the flag is false.
     */
    public BigDecimal getPaidValue(boolean applyClientAcc) {
        BigDecimal sum = BigDecimal.ZERO;
        for (LMBPayMeth paiement : payments) {
            if(!applyClientAcc && paiement instanceof LMClientAcc){
                continue;
            }
            // Adding through doubles can leave binary fractions such as 0.30000000000000004; the
            // final setScale(2, HALF_UP) rounds them away.
            sum = new BigDecimal(sum.doubleValue() + paiement.getAmount().doubleValue());
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * An exact zero also counts as positive here.
     */
    public boolean toPayValueIsPositive(){
        return getToPayValue().doubleValue() >= 0d;
    }

    public boolean isPaid() {
        return getToPayValue().compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Document total minus every payment, client-account entries included; for example a total of
     * 50.00 with payments of 20.00 and 30.50 gives -0.50, meaning overpaid.
     */
    public BigDecimal getToPayValue() {
        BigDecimal totalProg = BigDecimal.ZERO;
        for (LMBPayMeth meth : payments) {
            totalProg = new BigDecimal(totalProg.doubleValue() + meth.getAmount().doubleValue());
        }
        BigDecimal restant = new BigDecimal(document.getTTCSumAmt(true).doubleValue() - totalProg.doubleValue());
        return restant.setScale(2, RoundingMode.HALF_UP);
    }

    protected LMDocument getDocument() {
        return document;
    }

    public void addPayMeth(LMBPayMethAbs m) {
        // The hook runs before the list changes, so if it throws, the method is not added.
        m.onPayMethAddedTo(document);
        payments.add(m);
    }

    /**
     * An index outside the list is ignored without error.
     */
    public void removePayMethAtIntex(int intex) {
        if (intex >= 0 && intex < payments.size()) {
            // The hook is called while the entry is still in the list, and the entry is removed
            // afterwards.
            payments.get(intex).onPayMethRemovedFrom(document);
            payments.remove(intex);
        }
    }

    public void setDocument(LMDocument document) {
        this.document = document;
    }

    public List<LMBPayMethAbs> getPaymentsList() {
        // Returns the live list, so changes made through it bypass the add and remove hooks.
        return payments;
    }

    public void setPaymentsList(List<LMBPayMethAbs> payMeths) {
        // Replaces the list without calling any hooks; copyFor relies on this to attach copies
        // without running onPayMethAddedTo.
        payments = payMeths;
    }

    public static enum PAYMENT_STATE {
        PAID, NOT_ENOUGHT_PAID, TOO_MUCH_PAID, REFUNDED, TO_BE_REFUNDED, TOO_MUCH_REFUNDED
    }

    /**
     * @return {@link PAYMENT_STATE paye, surpaye, sousPaye, rembourse, surRemboursee, souRemboursee}
     */
    public final PAYMENT_STATE getVentePaymentState() {
        // A total of zero or more is treated as a sale and a negative total as a refund. In the
        // refund branch a positive remainder means too much was refunded: a total of -20 with -25
        // paid leaves 5, giving TOO_MUCH_REFUNDED, while -15 paid leaves -5, giving
        // TO_BE_REFUNDED.
        if (document.getTTCSumAmt(true).compareTo(BigDecimal.ZERO) >= 0) {
            if (getToPayValue().compareTo(BigDecimal.ZERO) == 0) {
                return PAYMENT_STATE.PAID;
            } else if (getToPayValue().compareTo(BigDecimal.ZERO) > 0) {
                return PAYMENT_STATE.NOT_ENOUGHT_PAID;
            } else {
                return PAYMENT_STATE.TOO_MUCH_PAID;
            }
        } else {
            if (getToPayValue().compareTo(BigDecimal.ZERO) == 0) {
                return PAYMENT_STATE.REFUNDED;
            } else if (getToPayValue().compareTo(BigDecimal.ZERO) > 0) {
                return PAYMENT_STATE.TOO_MUCH_REFUNDED;
            } else {
                return PAYMENT_STATE.TO_BE_REFUNDED;
            }
        }
    }

    /**
     * Gives one detail object per payment in list order, leaving out client-account entries unless
     * clientAccAccepted is true.
     */
    public JSONArray getJSONDetailReglements(boolean clientAccAccepted) {
        JSONArray detailReglements = new JSONArrayParcelable();
        for (int i = 0; i < payments.size(); i++) {
            LMBPayMeth payMeth = payments.get(i);
            if(!(payMeth instanceof LMClientAcc)  || clientAccAccepted) {
                detailReglements.put(payMeth.toJSONDetail());
            }
        }
        return detailReglements;
    }

    public JSONArray getJSONDetailReglementsAggregated(boolean clientAccAccepted) {
        // Works on a copy, so merging cash amounts below changes only the copied methods.
        LMPayments paymentCloned = copyFor(getDocument());
        JSONArray detailReglements = new JSONArrayParcelable();
        LMEspeces especes = null;
        LMBPayMeth payMeth;
        for (int i = 0; i < paymentCloned.getPaymentsList().size(); i++) {
            payMeth = paymentCloned.getPaymentsList().get(i);
            if(!(payMeth instanceof LMClientAcc)  || clientAccAccepted) {
                // All LMEspeces entries are merged into one entry that goes last; for example cash
                // 10.00, card 20.00, cash 5.00 export as card 20.00, then cash 15.00.
                if (payMeth instanceof LMEspeces) {
                    if (especes == null) {
                        // The first cash entry becomes the accumulator for the later ones.
                        especes = (LMEspeces) payMeth;
                    } else {
                        especes.setAmount(especes.getAmount().add(payMeth.getAmount()).setScale(2, RoundingMode.HALF_UP));
                    }
                } else {
                    detailReglements.put(payMeth.toJSONDetail());
                }
            }
        }
        if(especes != null) {
            detailReglements.put(especes.toJSONDetail());
        }
        return detailReglements;
    }

    public static final Creator<LMPayments> CREATOR = new Creator<LMPayments>() {
        @Override
        public LMPayments createFromParcel(Parcel in) {
            return new LMPayments(in);
        }

        @Override
        public LMPayments[] newArray(int size) {
            return new LMPayments[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the payments are written; the document is not written.
        dest.writeParcelableArray(payments.toArray(new LMBPayMethAbs[payments.size()]), flags);
    }

    protected LMPayments(Parcel in) {
        // Uses the LMBPayMethAbs class loader so the concrete payment subclasses can be loaded.
        Parcelable[] reglementUntyped = in.readParcelableArray(LMBPayMethAbs.class.getClassLoader());
        payments = parcelableArrayToPayMethAbsTypedList(reglementUntyped);
    }

    /**
     * Null or empty input gives an empty list, and elements that are not LMBPayMethAbs are
     * dropped.
     */
    protected static List<LMBPayMethAbs> parcelableArrayToPayMethAbsTypedList(Parcelable[] values) {
        if (values == null || values.length == 0) {
            return new ArrayList<>(0);
        }
        List<LMBPayMethAbs> liaisons = new ArrayList<>(values.length);

        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof LMBPayMethAbs) {
                liaisons.add((LMBPayMethAbs) values[i]);
            }
        }

        return liaisons;
    }

    /**
     * Each copy is rebuilt from the payment's reference by refModeToPayMeth and given the amount,
     * idCaisseMove and a new map of the extras, whose values are shared with the source. No add
     * hooks run on the target document.
     */
    public LMPayments copyFor(LMDocument document) {
        LMPayments newPayments = new LMPayments(document);
        List<LMBPayMethAbs> newPayMeths = new ArrayList<>(getPaymentsList().size());
        for (int i = 0; i < getPaymentsList().size(); i++) {
            LMBPayMethAbs payment = getPaymentsList().get(i);
            LMBPayMethAbs payMeth = LMBPayMethAbs.refModeToPayMeth(payment.getRefPayMeth());
            payMeth.setAmount(payment.getAmount());
            HashMap<String, Object> extras = new HashMap<>(payment.getExtras());
            payMeth.setExtras(extras);
            payMeth.setIdCaisseMove(payment.getIdCaisseMove());
            newPayMeths.add(payMeth);
        }
        newPayments.setPaymentsList(newPayMeths);
        return newPayments;
    }

    public static LMPayments fromJSON(LMDocument document, String jsonString) {
        // Passes -1 as idDocCaiMovToRenamInIfNotFound.
        return fromJSON(document, jsonString, -1);
    }

    /**
     * A blank string gives an empty result, and a malformed array is logged and gives an empty
     * result. A failing element is logged and skipped while the rest are still read. Payments are
     * attached through addPayMeth, so their hooks run against the document.
     */
    public static LMPayments fromJSON(LMDocument document, String jsonString, long idDocCaiMovToRenamInIfNotFound) {
        LMPayments payments = new LMPayments(document);
        if (!StringUtils.isBlank(jsonString)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArrayParcelable(jsonString);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
                return payments;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                if(!jsonArray.isNull(i)) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        LMBPayMethAbs payment = LMBPayMethAbs.fromJSON(jsonObject, idDocCaiMovToRenamInIfNotFound);
                        payments.addPayMeth(payment);
                    } catch (JSONException e) {
                        LMBLog.e("LMBPayments", "Could not retrieve one mandatory JSON value when parsing payment");
                        LMBLog.exception("LMBPayments.fromJSON", e.getMessage(), e);
                    }
                }
            }
        }
        return payments;
    }
}
