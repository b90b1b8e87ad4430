/*
 * Models a legal form row of annuaire_formes_juridiques: a reference code, general and specific
 * labels, an abbreviation, a country id and an active flag, all stored by key in LMBMetaModel.
 * getParams yields an empty map and getEvtModelName yields null, so this model contributes no
 * parameters and no event name. toString shows only the specific label, and parcel writing and
 * reading are handed to the base class.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMFormeJuridique extends LMBMetaModel implements Parcelable {

    public static final String SQL_TABLE = "annuaire_formes_juridiques";

    public static final String PRIMARY = "id_forme_juridique";

    public static final String REF_FORME_JURIDIQUE = "ref_forme_juridique";
    public static final String LIB_GENERAL = "lib_general";
    public static final String LIB_FORME_JURIDIQUE = "lib_forme_juridique";
    public static final String ABREV = "abrev";
    public static final String ID_PAYS = "id_pays";
    public static final String ACTIF = "actif";

    public static final Creator<LMFormeJuridique> CREATOR = new Creator<LMFormeJuridique>() {
        @Override
        public LMFormeJuridique createFromParcel(Parcel in) {
            return new LMFormeJuridique(in);
        }

        @Override
        public LMFormeJuridique[] newArray(int size) {
            return new LMFormeJuridique[size];
        }
    };

    public LMFormeJuridique(HashMap<String, Object> parameters) {
        super(parameters);
    }

    public LMFormeJuridique() {
        super();
    }


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // This is always an empty map, so a caller that sends getParams for a legal form sends no
        // columns at all.
        Map<String, Object> params = new HashMap<>(0);
        return params;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        // Returns null instead of a name, so any code that uses the event model name has to cope
        // with null for this model.
        return null;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                REF_FORME_JURIDIQUE,
                LIB_GENERAL,
                LIB_FORME_JURIDIQUE,
                ABREV,
                ID_PAYS,
                ACTIF
        };
    }

    @Override
    public String toString() {
        // Shows lib_forme_juridique, not lib_general or abrev.
        return getDataAsString(LIB_FORME_JURIDIQUE);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMFormeJuridique(Parcel in) {
        super(in);
    }
}
