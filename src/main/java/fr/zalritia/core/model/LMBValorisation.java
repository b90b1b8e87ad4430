/*
 * Database model for the articles_valorisation table, keyed by id_article_valorisation and
 * carrying lib and abrev columns. Its event name is empty and getParams returns an empty map, so
 * it contributes no event parameters. Parcelling relies on the parent and adds nothing of its own.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBValorisation extends LMBMetaModel implements Parcelable {

    /**
     * Same column name as ID_ARTICLE_VALORISATION. getKeyName returns it, and getDBModel lists the
     * key column itself next to lib and abrev.
     */
    public static final String PRIMARY = "id_article_valorisation";

    public static final String ID_ARTICLE_VALORISATION = "id_article_valorisation";
    public static final String LIB = "lib";
    public static final String ABREV = "abrev";
    private static final String SQL_TABLE = "articles_valorisation";

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return "";
    }

    @Override
    public int getIdRefType() {
        // Returns -1 here, while the other models in these files return 0.
        return -1;
    }

    public LMBValorisation(HashMap<String, Object> params) {
        super(params);
    }

    public LMBValorisation() {
        super();
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                ID_ARTICLE_VALORISATION
                , LIB
                , ABREV
        };
    }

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

    private LMBValorisation(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMBValorisation> CREATOR = new Parcelable.Creator<LMBValorisation>() {
        @Override
        public LMBValorisation createFromParcel(Parcel source) {
            return new LMBValorisation(source);
        }

        @Override
        public LMBValorisation[] newArray(int size) {
            return new LMBValorisation[size];
        }
    };
}
