/*
 * Describes a civility row of the civilites table, keyed by id_civilite, with an abbreviation, a
 * label, a category and an active flag. It sends no parameters, has no event model name and
 * reports reference type 0. toString shows the label and getAbrev the abbreviation.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

public class LMCivilite extends LMBMetaModel {

    public final static String SQL_TABLE = "civilites", PRIMARY = "id_civilite", ABREV = "abrev", LIB = "lib", CATEGORIE = "categorie", ACTIF = "actif";

    public LMCivilite(HashMap<String, Object> params) {
        super(params);
    }

    public LMCivilite() {
    }


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    /**
     * Returns a fresh empty map on each call, so callers get no parameters for civilities.
     */
    @Override
    public Map<String, Object> getParams() {
        return new HashMap<>(0);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return null;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{ABREV, LIB, CATEGORIE, ACTIF};
    }


    public String getAbrev(){
        return getDataAsString(ABREV);
    }

    @Override
    public String toString() {
        return getDataAsString(LIB);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMCivilite(Parcel in) {
        super(in);
    }

    /**
     * This creator is required by Android's Parcelable contract. createFromParcel goes through the
     * protected constructor, which lets the base class read the fields back.
     */
    public final static Creator<LMCivilite> CREATOR = new Creator<LMCivilite>() {
        @Override
        public LMCivilite createFromParcel(Parcel source) {
            return new LMCivilite(source);
        }

        @Override
        public LMCivilite[] newArray(int size) {
            return new LMCivilite[size];
        }
    };
}
