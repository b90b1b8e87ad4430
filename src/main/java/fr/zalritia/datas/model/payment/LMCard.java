/*
 * Card payment line whose extras hold terminal ticket data and a tpe_type telling which terminal
 * handled the payment. toJSONDetail copies selected ticket keys into an infos_supp object with a
 * nested ticket_gie part. tpe_type drives isRemovableFromPayments, isEditableFromUI and
 * isCancellable: only a DEFAULT-terminal card can be removed or edited directly, while other cards
 * are cancellable only from their recorded operation code. The amount sign chooses the label, the
 * reference and the reglement mode.
 */
package fr.zalritia.datas.model.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.R;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LMCard extends LMBPayMethAbs {

    /**
     * These are the values stored under TPE_TYPE in the extras; they are compared after parsing
     * the stored value's string form, so an Integer 0 and the string "0" both mean DEFAULT.
     */
    public static class TpeType {
        public static final int DEFAULT = 0;
        public static final int INGENICO = 1;
        public static final int SYLAVEX = 2;
    }

    public static final int ID_MODE_IN = 2;
    public static final int ID_MODE_OUT = 8;

    public static final String S_CB = "S_CB";
    public static final String E_CB = "E_CB";

    //Clés pointant vers les données du détail de reglement (LMBPayMethAbs)
    public static final String INFO_SUPP = "infos_supp";
    public static final String TICKET_CLIENT = "ticket_client";
    public static final String TICKET_TICKETNBR = "ticket_ticketnbr";
    public static final String TICKET_OPERATION_OK_TYPE = "ticket_operation_ok_type";
    public static final String TICKET_CANCELLATION_ID = "ticket_cancellation_id";
    public static final String TICKET_OPERATION_AMT = "ticket_operation_amt";
    public static final String TICKET_GIE = "ticket_gie";
    public static final String TICKET_CURRENCY = "ticket_currency";
    public static final String TICKET_UDATA1 = "ticket_udata1";
    public static final String TICKET_UDATA2 = "ticket_udata2";
    public static final String TICKET_SIGNATURE = "signature";
    public static final String TPE_TYPE = "tpe_type";

    public static final Creator<LMCard> CREATOR = new Creator<LMCard>() {
        @Override
        public LMCard createFromParcel(Parcel in) {
            return new LMCard(in);
        }

        @Override
        public LMCard[] newArray(int size) {
            return new LMCard[size];
        }
    };

    public LMCard(BigDecimal amount) {
        super(amount);
        // Cards built from an amount alone start with tpe_type DEFAULT, so they stay removable and
        // editable until the extras are replaced.
        HashMap<String, Object> defaultExtras = new HashMap<>(1);
        defaultExtras.put(TPE_TYPE, TpeType.DEFAULT);
        setExtras(defaultExtras);
    }

    public LMCard(BigDecimal amount, HashMap<String, Object> infos) {
        super(amount, infos);
    }


    /**
     * Convertit ce paiement en JSON (détail) compréhensible par le serveur
     * @return un {@link JSONObject}
     */
    @Override
    public JSONObject toJSONDetail() {
        // If a put fails, the JSONException is only logged and the base JSON is returned without
        // infos_supp, because the final put into result is never reached.
        JSONObject result = super.toJSONDetail();
        try {
            // ticket_client and signature are nested under ticket_gie, while the other ticket
            // fields sit directly in infos_supp.
            JSONObject ticket_gie = new JSONObjectParcelable();
            ticket_gie.put(TICKET_CLIENT, getExtras().get(TICKET_CLIENT));
            ticket_gie.put(TICKET_SIGNATURE, getExtras().get(TICKET_SIGNATURE));

            JSONObject info_supp = new JSONObjectParcelable();
            info_supp.put(TICKET_GIE, ticket_gie);
            info_supp.put(TICKET_OPERATION_AMT, getExtras().get(TICKET_OPERATION_AMT));
            info_supp.put(TICKET_TICKETNBR, getExtras().get(TICKET_TICKETNBR));
            info_supp.put(TICKET_OPERATION_OK_TYPE, getExtras().get(TICKET_OPERATION_OK_TYPE));
            info_supp.put(TICKET_CURRENCY, getExtras().get(TICKET_CURRENCY));
            info_supp.put(TICKET_UDATA1, getExtras().get(TICKET_UDATA1));
            info_supp.put(TICKET_UDATA2, getExtras().get(TICKET_UDATA2));
            info_supp.put(TICKET_CANCELLATION_ID, getExtras().get(TICKET_UDATA2));

            // tpe_type is written back so that fromJSON, which turns infos_supp into the extras
            // through FactoryUtils.jsonToMap, can restore the terminal type.
            info_supp.put(TPE_TYPE, getExtras().get(TPE_TYPE));

            result.put(INFO_SUPP, info_supp);
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return result;
    }


    @Override
    public String getPayMethName(Context context) {
        // Zero counts as positive here and shows the card label, whereas getRefPayMeth and
        // getIdReglementMode treat zero as outgoing (S_CB, mode 8).
        return getAmount().compareTo(BigDecimal.ZERO) >= 0 ?
                context.getResources().getString(R.string.pay_meth_card) :
                context.getResources().getString(R.string.pay_meth_credit);
    }

    @Override
    public String getRefPayMeth() {
        return getAmount().doubleValue() > 0 ? E_CB : S_CB;
    }

    @Override
    public int getIdReglementMode() {
        return getAmount().doubleValue() > 0 ? ID_MODE_IN : ID_MODE_OUT;
    }

    @Override
    public boolean isRemovableFromPayments() {
        Object tpe_type = getExtras().get(TPE_TYPE);
        // A missing tpe_type gives false; a value whose string form is not an integer makes
        // parseInt throw NumberFormatException.
        return null != tpe_type && Integer.parseInt(tpe_type.toString()) == TpeType.DEFAULT;
    }

    @Override
    public void actionIfNotRemovable(Activity context) {
    }

    /**
     * Returns true for DEFAULT-terminal cards. For other cards it needs TICKET_OPERATION_OK_TYPE
     * stored as an Integer equal to 101 or 31, and no TICKET_CANCELLATION_ID entry. For example,
     * extras with tpe_type 1, ticket_operation_ok_type 101 and no cancellation id give true, while
     * the same code stored as the string "101" gives false because of the instanceof check.
     */
    public boolean isCancellable() {
        boolean result = false;
        Object tpe_type = getExtras().get(TPE_TYPE);
        if (null != tpe_type && Integer.parseInt(tpe_type.toString()) == TpeType.DEFAULT) {
            result = true;
        }else {
            Object opOK = getExtras().get(TICKET_OPERATION_OK_TYPE);
            Object cancelID = getExtras().get(TICKET_CANCELLATION_ID);
            if (null != opOK && opOK instanceof Integer) {
                boolean isCode101 = 101 == Integer.parseInt(opOK.toString());
                boolean notCancelled = null == cancelID;
                if (isCode101 && notCancelled) {
                    result = true;
                }
                boolean isCode31 = 31 == Integer.parseInt(opOK.toString());
                if (isCode31 && notCancelled) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public boolean isEditableFromUI() {
        Object tpe_type = getExtras().get(TPE_TYPE);
        return null != tpe_type && Integer.parseInt(tpe_type.toString()) == TpeType.DEFAULT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out as id_caisse_move, amount, extras, and the Parcel constructor reads them
        // back in that order; the amount is the two-decimal CEILING value from getAmount().
        dest.writeLong(getIdCaisseMove());
        dest.writeSerializable(getAmount());
        dest.writeSerializable(getExtras());
    }

    protected LMCard(Parcel in) {
        setIdCaisseMove(in.readLong());
        setAmount((BigDecimal) in.readSerializable());
        setExtras((HashMap<String, Object>) in.readSerializable());
    }
}
