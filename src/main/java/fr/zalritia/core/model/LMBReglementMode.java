/*
 * Describes a payment mode row of the reglements_modes table, keyed by id_reglement_mode, with its
 * values kept in the parent's data map. It sends nothing: getParams returns an empty map and the
 * event model name is null. Parcelling is left to the parent class.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBReglementMode extends LMBMetaModel implements Parcelable {

    public static final String PRIMARY = "id_reglement_mode";
    public static final String REF_REGLEMENT_MODE = "ref_reglement_mode";
    public static final String LIB = "lib";
    public static final String ABREV = "abrev";
    public static final String TYPE = "type";
    public static final String ACTIF = "actif";

    /**
     * Numeric codes for the kinds of payment mode. The values have gaps (6 and 10 to 12 are
     * absent), so code that maps them must not assume a contiguous range.
     */
    public static final int REGLEMENT_ESPECE = 1;
    public static final int REGLEMENT_CB = 2;
    public static final int REGLEMENT_CHEQ = 3;
    public static final int REGLEMENT_AVOIR = 4;
    public static final int REGLEMENT_GIFT = 5;
    public static final int RENDU_MONNAIE = 7;
    public static final int REFUND = 13;
    public static final int RETOUR_CB = 8;
    public static final int RETOUR_CHEQ = 9;

    public static final String SQL_TABLE = "reglements_modes";

    public LMBReglementMode(HashMap<String, Object> data) {
        super(data);
    }

    public LMBReglementMode() {
        super();
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getEvtModelName() {
        return null;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    /**
     * Lists the stored columns other than the primary key, which getKeyName supplies separately.
     * Adding a column to the table means adding its constant here.
     */
    @Override
    public String[] getDBModel() {
        return new String[]{REF_REGLEMENT_MODE, LIB, ABREV, TYPE, ACTIF};
    }

    /**
     * Returns a new empty map each call, so callers may fill it without affecting this model.
     */
    @Override
    public Map<String, Object> getParams() {
        return new HashMap<>(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBReglementMode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMBReglementMode> CREATOR = new Parcelable.Creator<LMBReglementMode>() {
        @Override
        public LMBReglementMode createFromParcel(Parcel in) {
            return new LMBReglementMode(in);
        }

        @Override
        public LMBReglementMode[] newArray(int size) {
            return new LMBReglementMode[size];
        }
    };
}
