/*
 * Maps a row of catalogue_liaisons_types with id, label and order columns, and is Parcelable.
 * PRIMARY and ID_ARTICLE_LIAISON_TYPE hold the same text, so the key column is both the name
 * returned by getKeyName and the first entry of getDBModel.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBLinkType extends LMBMetaModel implements Parcelable {

    public static final String PRIMARY = "id_article_liaison_type";
    private static final String SQL_TABLE = "catalogue_liaisons_types";

    public static final String ID_ARTICLE_LIAISON_TYPE = "id_article_liaison_type";
    public static final String LIB = "lib";
    public static final String ORDRE = "ordre";

    /**
     * Rebuilds instances through the private Parcel constructor; all reading is done by
     * LMBMetaModel.
     */
    public static final Parcelable.Creator<LMBLinkType> CREATOR = new Parcelable.Creator<LMBLinkType>() {
        @Override
        public LMBLinkType createFromParcel(Parcel source) {
            return new LMBLinkType(source);
        }

        @Override
        public LMBLinkType[] newArray(int size) {
            return new LMBLinkType[size];
        }
    };

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    public LMBLinkType(HashMap<String, Object> params){
        super(params);
    }

    public LMBLinkType() {
        super();
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return "";
    }

    /**
     * Returns -1 as its ref type, the same fixed value LMBFavoris returns.
     */
    @Override
    public int getIdRefType() {
        return -1;
    }

    @Override
    public String[] getDBModel() {
        return new String[] {
            ID_ARTICLE_LIAISON_TYPE,
            LIB,
            ORDRE
        };
    }

    /**
     * No event parameters; a new empty map is returned on every call.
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
        // Adds no fields of its own; the parent writes all stored data.
        super.writeToParcel(dest, flags);
    }

    private LMBLinkType(Parcel in) {
        super(in);
    }
}
