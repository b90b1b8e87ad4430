/*
 * Represents an avoir payment line: an amount whose sign picks the in or out reglement mode and
 * reference, an optional attached LMClientAvoir, and extras that are sent under infos_supp.
 * toJSONDetail extends the base JSON detail with the extras. onDocumentValidated updates the
 * attached LMClientAvoir. The Parcel constructor reads the fields back in the exact order
 * writeToParcel writes them.
 */
package fr.zalritia.datas.model.payment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.R;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMClientAvoir;
import fr.zalritia.datas.model.document.LMDocument;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LMAvoir extends LMBPayMethAbs implements Parcelable {

    public static final int ID_MODE_IN = 4;
    public static final int ID_MODE_OUT = 10;

    public static final String S_AVC = "S_AVC";
    public static final String E_AVC = "E_AVC";

    //Clé pointant vers les exta du détail de reglement (LMBPayMethAbs)
    public static final String ID_AVOIR = "id_avoir";
    public static final String INFO_SUPP = "infos_supp";


    public static final Creator<LMAvoir> CREATOR = new Creator<LMAvoir>() {
        @Override
        public LMAvoir createFromParcel(Parcel in) {
            return new LMAvoir(in);
        }

        @Override
        public LMAvoir[] newArray(int size) {
            return new LMAvoir[size];
        }
    };

    /**
     * Null when the object is built from an amount alone or from a map of details; it is set only
     * by the constructor taking an LMClientAvoir or by setAvoir, and only then does
     * onDocumentValidated touch it.
     */
    private LMClientAvoir avoir;

    /**
     * Convertit ce paiement en JSON (détail) compréhensible par le serveur
     * @return un {@link JSONObject}
     */
    @Override
    public JSONObject toJSONDetail() {
        JSONObject json = super.toJSONDetail();
        // The whole extras map goes into infos_supp only when it has entries, so an avoir without
        // extras sends just the base fields; a JSONException is logged and the object is still
        // returned without infos_supp.
        if(!getExtras().isEmpty()) {
            JSONObject info_supp = new JSONObjectParcelable(getExtras());
            try {
                json.put(LMAvoir.INFO_SUPP, info_supp);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
        }
        return json;
    }

    public LMAvoir(BigDecimal amount) {
        super(amount);
        avoir = null;
    }

    public LMAvoir(BigDecimal amount, LMClientAvoir avoir){
        super(amount);
        this.avoir = avoir;
    }

    public LMAvoir(BigDecimal amount, HashMap<String, Object> detailsAvoir) {
        super(amount, detailsAvoir);
        avoir = null;
    }

    public LMClientAvoir getAvoir() {
        return avoir;
    }

    public void setAvoir(LMClientAvoir avoir) {
        this.avoir = avoir;
    }


    @Override
    public String getPayMethName(Context context) {
        return context.getResources().getString(R.string.pay_meth_avoir);
    }

    @Override
    public String getRefPayMeth() {
        // Strictly positive amounts give E_AVC and ID_MODE_IN; zero and negative amounts give
        // S_AVC and ID_MODE_OUT, so 0.00 is sent as S_AVC with mode 10.
        return getAmount().doubleValue() > 0 ? E_AVC : S_AVC;
    }

    @Override
    public int getIdReglementMode() {
        return getAmount().doubleValue() > 0 ? ID_MODE_IN : ID_MODE_OUT;
    }

    @Override
    public void onPayMethAddedTo(LMDocument payedDoc) {
    }

    @Override
    public void onPayMethRemovedFrom(LMDocument payedDoc) {
    }

    @Override
    public void onDocumentValidated(LMDocument payedDoc) {
        super.onDocumentValidated(payedDoc);
        // Runs the base hook first, then sets statut to "1" on the attached LMClientAvoir only
        // when one is attached and its getKeyValue() is above -1; otherwise nothing changes.
        if(avoir!=null && avoir.getKeyValue()>-1) {
            avoir.setData("statut", "1");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is avoir, id_caisse_move, amount, extras, and the Parcel constructor
        // must read them in that same order; the amount written is getAmount(), already scaled to
        // two decimals with CEILING.
        dest.writeParcelable(this.avoir, flags);
        dest.writeLong(getIdCaisseMove());
        dest.writeSerializable(getAmount());
        dest.writeSerializable(getExtras());
    }

    protected LMAvoir(Parcel in) {
        this.avoir = in.readParcelable(LMClientAvoir.class.getClassLoader());
        setIdCaisseMove(in.readLong());
        setAmount((BigDecimal) in.readSerializable());
        setExtras((HashMap<String, Object>) in.readSerializable());
    }
}
