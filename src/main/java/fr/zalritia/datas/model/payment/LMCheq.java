/*
 * Cheque payment line: the sign of the amount picks the E_CHE or S_CHE reference and the in or out
 * reglement mode. Any extras, such as the keys declared below, are sent to the server as
 * infos_supp on top of the base JSON detail. It parcels the same three fields as the other simple
 * payment lines.
 */
package fr.zalritia.datas.model.payment;

import android.content.Context;
import android.os.Parcel;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.R;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LMCheq extends LMBPayMethAbs {

    public static final int ID_MODE_IN = 3;
    public static final int ID_MODE_OUT = 9;

    public static final String S_CHE = "S_CHE";
    public static final String E_CHE = "E_CHE";

    //Clés pointant vers les données du détail de reglement (LMBPayMethAbs)
    public static final String CHEQ_NBR = "num_cheque";
    public static final String PORTER = "porteur";
    public static final String BANK_NBR = "banque";
    public static final String DATE = "date_echeance";
    public static final String INFO_SUPP = "infos_supp";

    public static final Creator<LMCheq> CREATOR = new Creator<LMCheq>() {
        @Override
        public LMCheq createFromParcel(Parcel in) {
            return new LMCheq(in);
        }

        @Override
        public LMCheq[] newArray(int size) {
            return new LMCheq[size];
        }
    };

    /**
     * Convertit ce paiement en JSON (détail) compréhensible par le serveur
     * @return un {@link JSONObject}
     */
    @Override
    public JSONObject toJSONDetail() {
        // The extras map is sent whole only when it is not empty; a JSONException is logged and
        // the base JSON is returned as is.
        JSONObject json = super.toJSONDetail();
        if(!getExtras().isEmpty()) {
            JSONObject info_supp = new JSONObjectParcelable(getExtras());
            try {
                json.put(LMCheq.INFO_SUPP, info_supp);
            } catch (JSONException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }
        return json;
    }


    /**
     * Starts with the empty extras map from the base class, so toJSONDetail sends no infos_supp
     * until setExtras adds entries.
     */
    public LMCheq(BigDecimal amount) {
        super(amount);
    }

    public LMCheq(BigDecimal amount, HashMap<String, Object> infos) {
        super(amount, infos);
    }


    @Override
    public String getPayMethName(Context context) {
        return context.getResources().getString(R.string.pay_meth_cheq);
    }

    @Override
    public String getRefPayMeth() {
        // Strictly positive amounts map to E_CHE and mode 3; zero and negative amounts map to
        // S_CHE and mode 9, so a 0.00 cheque is sent as outgoing.
        return getAmount().doubleValue() > 0 ? E_CHE : S_CHE;
    }

    @Override
    public int getIdReglementMode() {
        return getAmount().doubleValue() > 0 ? ID_MODE_IN : ID_MODE_OUT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id_caisse_move, amount, extras must match the reads in LMCheq(Parcel),
        // which restore each field in the same sequence.
        dest.writeLong(getIdCaisseMove());
        dest.writeSerializable(getAmount());
        dest.writeSerializable(getExtras());
    }

    protected LMCheq(Parcel in) {
        setIdCaisseMove(in.readLong());
        setAmount((BigDecimal) in.readSerializable());
        setExtras((HashMap<String, Object>) in.readSerializable());
    }
}
