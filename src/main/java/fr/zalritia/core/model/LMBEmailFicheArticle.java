/*
 * Event-only model that carries an article id and a list of mail entries. It returns no column
 * names, so its content reaches the event message only through getEvtModelName and getParams.
 * Parcel support goes through the private constructor and the parent's writeToParcel.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBEmailFicheArticle extends LMBMetaModel {

    public static final String EVT_MODEL_NAME = "email_fiche_article";

    public static final String ID_ARTICLE = "id_article";
    public static final String LIST_MAILS = "mails";

    public static final Parcelable.Creator<LMBEmailFicheArticle> CREATOR = new Parcelable.Creator<LMBEmailFicheArticle>() {
        @Override
        public LMBEmailFicheArticle createFromParcel(Parcel source) {
            return new LMBEmailFicheArticle(source);
        }

        @Override
        public LMBEmailFicheArticle[] newArray(int size) {
            return new LMBEmailFicheArticle[size];
        }
    };

    public LMBEmailFicheArticle(){
        super();
    }

    @Override
    public String getSQLTable() {
        return "";
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    @Override
    public String[] getDBModel() {
        return new String[0];
    }

    /**
     * The article id is read as a long. The mail list is fetched through getData with a fresh
     * empty JSONArrayParcelable as its default, so the mails key is put in the map on every call.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>(2);
        params.put(ID_ARTICLE, getDataAsLong(ID_ARTICLE));
        params.put(LIST_MAILS, getData(LIST_MAILS, new JSONArrayParcelable()));
        return params;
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
     * Used only by CREATOR; the parent reads the stored data back from the parcel.
     */
    private LMBEmailFicheArticle(Parcel in) {
        super(in);
    }
}
