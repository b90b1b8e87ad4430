/*
 * Maps a row of articles_favoris, whose columns are the article id and its order. The key members
 * return fixed values: getKeyValue gives -1, setKeyValue gives null, and getIdRefType gives -1.
 * getParams passes on all stored data.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.Map;

public class LMBFavoris extends LMBMetaModel {

    public static final String SQL_TABLE = "articles_favoris";

    public static final String ID_ARTICLE = "id_article";
    public static final String ORDRE = "ordre";

    public static final Parcelable.Creator<LMBFavoris> CREATOR = new Parcelable.Creator<LMBFavoris>() {
        @Override
        public LMBFavoris createFromParcel(Parcel source) {
            return new LMBFavoris(source);
        }

        @Override
        public LMBFavoris[] newArray(int size) {
            return new LMBFavoris[size];
        }
    };

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return "";
    }

    /**
     * The result is -1 whatever was loaded, so every favourite reports the same key value.
     */
    @Override
    public long getKeyValue() {
        return -1;
    }

    /**
     * Returns null, not this, so nothing can be chained off the call.
     */
    @Override
    public LMBMetaModel setKeyValue(long id) {
        return null;
    }

    @Override
    public String getRefLmb() {
        return "";
    }

    @Override
    public String getEvtModelName() {
        return "";
    }

    @Override
    public int getIdRefType() {
        return -1;
    }

    @Override
    public String[] getDBModel() {
        return new String[] {
            ID_ARTICLE,
            ORDRE
        };
    }

    /**
     * getAllDatas supplies every stored field, not only the two listed columns.
     */
    @Override
    public Map<String, Object> getParams() {
        return getAllDatas();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public LMBFavoris() {
    }

    /**
     * Used only by CREATOR; all reading is done by LMBMetaModel.
     */
    private LMBFavoris(Parcel in) {
        super(in);
    }
}
