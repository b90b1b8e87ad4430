/*
 * Models a supplier category row of fournisseurs_categories, with a label and an abbreviation, on
 * LMBMetaModel, which stores the values by column key. It has the same shape as LMClientCategorie,
 * but getParams returns an empty map and getEvtModelName returns null. Its columns therefore show
 * up only through the label accessors, toString and parceling.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMFournisseurCategorie extends LMBMetaModel {

    public static final String SQL_TABLE = "fournisseurs_categories";

    public static final String PRIMARY = "id_fournisseur_categorie";

    public static final String LIB = "lib";
    public static final String ABREV = "abrev";

    public static final Parcelable.Creator<LMFournisseurCategorie> CREATOR = new Parcelable.Creator<LMFournisseurCategorie>() {
        @Override
        public LMFournisseurCategorie createFromParcel(Parcel in) {
            return new LMFournisseurCategorie(in);
        }

        @Override
        public LMFournisseurCategorie[] newArray(int size) {
            return new LMFournisseurCategorie[size];
        }
    };

    public LMFournisseurCategorie(HashMap<String, Object> parameters) {
        super(parameters);
    }

    public LMFournisseurCategorie() {
        super();
    }

    protected LMFournisseurCategorie(Parcel in) {
        super(in);
    }


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // This is always empty: LMClientCategorie returns all its stored data, but nothing of this
        // model is sent through getParams.
        Map<String, Object> params = new HashMap<>(0);
        return params;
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
        return 32;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                LIB,
                ABREV
        };
    }

    @Override
    public String toString() {
        // The display text is the lib column alone; abrev is not shown.
        return this.getDataAsString(LIB);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public void setLib(String nom) {
        // lib is the same key that toString displays, so setLib also changes the object's display
        // text.
        setData(LIB,nom);
    }

    public String getLib() {
        return getDataAsString(LIB);
    }
}
