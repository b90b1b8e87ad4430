/*
 * Models one client category row of the clients_categories table on top of LMBMetaModel. The base
 * class holds the column values, and the typed accessors read and write them by key. This subclass
 * supplies only metadata: the table name, the key column, the column list, an event model name and
 * a fixed reference type. Parcel writing and reading are handed entirely to the base class.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMClientCategorie extends LMBMetaModel {

    public static final String SQL_TABLE = "clients_categories";

    public static final String PRIMARY = "id_client_categorie";

    public static final String LIB = "lib";
    public static final String ABREV = "abrev";

    public static final Parcelable.Creator<LMClientCategorie> CREATOR = new Parcelable.Creator<LMClientCategorie>() {
        @Override
        public LMClientCategorie createFromParcel(Parcel in) {
            return new LMClientCategorie(in);
        }

        @Override
        public LMClientCategorie[] newArray(int size) {
            return new LMClientCategorie[size];
        }
    };
    /**
     * This is an instance field, not a static constant, so every object carries its own copy of
     * the name that getEvtModelName returns.
     */
    private String EVT_MODEL_NAME = "client_categorie";
    public LMClientCategorie(HashMap<String, Object> parameters) {
        super(parameters);
    }

    public LMClientCategorie() {
        super();
    }

    protected LMClientCategorie(Parcel in) {
        super(in);
    }


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // Returns whatever the base class exposes as its full data map, so every stored column
        // goes out, not a chosen subset.
        return this.getAllDatas();
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public int getIdRefType() {
        return 15;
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
        // The display text is the lib column alone; abrev never appears in it.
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

    /**
     * lib is the same key that toString shows, so calling setLib also changes the object's display
     * text.
     */
    public void setLib(String nom) {
        setData(LIB,nom);
    }

    public String getLib() {
        return getDataAsString(LIB);
    }
}
