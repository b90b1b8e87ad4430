/*
 * Event model that carries the data for re-sending a document's mails. It has no SQL table and no
 * column list, and getParams alone turns its stored data into the map sent under the
 * EVT_MODEL_NAME event name. That map holds the document type and id, two int flags keyed by
 * ETICKET and FACTURE, and three mail lists, all read from the generic data store of LMBMetaModel.
 * Parcelling adds no fields, so everything travels through the parent's data.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBResendMail extends LMBMetaModel {


    /**
     * In getParams these two constants serve as keys of int entries.
     */
    public static final String FACTURE = "facture";
    public static final String ETICKET = "eticket";

    public static final String TYPE_DOC = "type_doc";
    public static final String ID_DOC = "id_doc";
    public static final String LIST_MAILS = "mails";
    public static final String ETICKET_LIST_MAILS = "mails_eticket";
    public static final String EFACTURE_LIST_MAILS = "mails_efacture";


    public static final String EVT_MODEL_NAME = "email_caisse_vente";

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

    @Override
    public Map<String, Object> getParams() {

        // Seven entries, one per put below. Each mail list passes a new empty JSONArrayParcelable
        // as the getData default, and the other values go through the typed getters.
        Map<String, Object> params = new HashMap<>(7);
        params.put(TYPE_DOC, getDataAsString(TYPE_DOC));
        params.put(ID_DOC, getDataAsLong(ID_DOC));
        params.put(ETICKET, getDataAsInt(ETICKET));
        params.put(FACTURE, getDataAsInt(FACTURE));
        params.put(LIST_MAILS, getData(LIST_MAILS, new JSONArrayParcelable()));
        params.put(ETICKET_LIST_MAILS, getData(ETICKET_LIST_MAILS, new JSONArrayParcelable()));
        params.put(EFACTURE_LIST_MAILS, getData(EFACTURE_LIST_MAILS, new JSONArrayParcelable()));

        return params;
    }

    public LMBResendMail(){
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBResendMail(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMBResendMail> CREATOR = new Parcelable.Creator<LMBResendMail>() {
        @Override
        public LMBResendMail createFromParcel(Parcel source) {
            return new LMBResendMail(source);
        }

        @Override
        public LMBResendMail[] newArray(int size) {
            return new LMBResendMail[size];
        }
    };
}
