/*
 * Models one brand row of the catalogue_marques table, with a label and an active flag, on
 * LMBMetaModel, which stores the column values by key. Its event reference type and model name are
 * private constants returned by the metadata getters. The Parcelable creator and writeToParcel
 * pass all state through the base class's parcel code, so a brand crosses a Parcel only in the
 * form the base class defines.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMConstructeur extends LMBMetaModel {

    public static final String SQL_TABLE = "catalogue_marques";

    public static final String PRIMARY = "id_marque";

    public static final String LIB_MARQUE = "lib_marque";
    public static final String ACTIF = "actif";

    private static final int EVT_REF_TYPE = 13;
    private static final String EVT_MODEL_NAME = "constructeur";

    public static final Parcelable.Creator<LMConstructeur> CREATOR = new Parcelable.Creator<LMConstructeur>() {
        @Override
        public LMConstructeur createFromParcel(Parcel in) {
            return new LMConstructeur(in);
        }

        @Override
        public LMConstructeur[] newArray(int size) {
            return new LMConstructeur[size];
        }
    };

    public LMConstructeur() {
        super();
    }

    public LMConstructeur(HashMap<String, Object> parameters) {
        super(parameters);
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
        return EVT_MODEL_NAME;
    }

    @Override
    public int getIdRefType() {
        return EVT_REF_TYPE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                LIB_MARQUE,
                ACTIF
        };
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();

        params.put(LIB_MARQUE, "" + getLibelle());
        params.put(ACTIF, getDataAsBoolean(ACTIF));

        // The value returned is the base class's full data map, holding every stored column
        // exactly as it is stored.
        return this.getAllDatas();
    }

    @Override
    public String toString() {
        return getDataAsString(LIB_MARQUE);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMConstructeur(Parcel in) {
        super(in);
    }

    /**
     * setLibelle and getLibelle use the same lib_marque key that toString displays, so renaming
     * the brand changes its display text at once.
     */
    public void setLibelle(String nomCompletPi) {
        this.setData(LIB_MARQUE, nomCompletPi);
    }

    public String getLibelle() {
        return getDataAsString(LIB_MARQUE);
    }

}
