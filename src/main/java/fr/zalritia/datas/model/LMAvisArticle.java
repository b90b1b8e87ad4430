/*
 * Model for a customer's review of an article, kept in the keyed data map of LMBMetaModel. It
 * links a client and an article and holds a date, a title, a body and a note. The constants name
 * these fields, getDBModel lists the stored columns, and parceling is handed to the parent class.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMAvisArticle extends LMBMetaModel {

    public static final String PRIMARY = "id_avis_article";
    public static final String SQL_TABLE = "avis_articles";

    public static final String ID_CLIENT = "id_client";
    public static final String ID_ARTICLE = "id_article";
    public static final String DATE = "date";
    public static final String TITRE = "titre";
    public static final String CORPS = "corps";
    public static final String NOTE = "note";


    public static final String EVT_MODEL_NAME = "avis_article";

    public LMAvisArticle(HashMap<String, Object> params) {
        super(params);
    }

    public LMAvisArticle() {
        super();
    }


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // Copies the data into a new map, so callers can change the returned map without changing
        // this model's own data.
        Map<String, Object> params = new HashMap<>(0);
        params.putAll(getAllDatas());
        return params;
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
        // Fixed reference type for this model, unlike LMArticle, which picks its type from its
        // status.
        return 33;
    }

    @Override
    public String[] getDBModel() {
        // The primary key id_avis_article is not included among these columns.
        return new String[]{
                ID_CLIENT, ID_ARTICLE,
                DATE,
                TITRE, CORPS, NOTE
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing is added beyond the parent's data, so the Parcel constructor only calls
        // super(in).
        super.writeToParcel(dest, flags);
    }

    protected LMAvisArticle(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMAvisArticle> CREATOR = new Parcelable.Creator<LMAvisArticle>() {
        @Override
        public LMAvisArticle createFromParcel(Parcel source) {
            // Rebuilds through the protected Parcel constructor, which reads back what the
            // parent's writeToParcel wrote.
            return new LMAvisArticle(source);
        }

        @Override
        public LMAvisArticle[] newArray(int size) {
            return new LMAvisArticle[size];
        }
    };

}
