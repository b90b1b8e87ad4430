/*
 * Describes a client purchase line of clients_achats, keyed by id_client_achat. It holds the
 * client, date, article label, quantity, unit and total prices with and without tax, and the
 * source document. It sends no parameters, has no event model name and reports reference type 0;
 * Parcel handling goes to the base class.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

public class LMClientAchat extends LMBMetaModel {

    public static final String SQL_TABLE = "clients_achats", PRIMARY = "id_client_achat", ID_CLIENT = "id_client", DATE = "date", LIB_ARTICLE = "lib_article", QTE = "qte", PU_HT = "pu_ht", PU_TTC = "pu_ttc", MONTANT_HT = "montant_ht", MONTANT_TTC = "montant_ttc", ID_DOC = "id_doc", REF_DOC_ERP = "ref_doc_erp", ID_ARTICLE = "id_article", TYPE_DOC = "type_doc";

    public LMClientAchat(HashMap<String, Object> params) {
        super(params);
    }

    public LMClientAchat() {
    }


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    /**
     * Returns a new empty map on each call, so no parameters are sent.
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
        // The key column is left out here, since getKeyName supplies it.
        return new String[]{ID_CLIENT, DATE, LIB_ARTICLE, QTE, PU_HT, PU_TTC, MONTANT_HT, MONTANT_TTC, ID_DOC, REF_DOC_ERP, ID_ARTICLE, TYPE_DOC};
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
     * This creator is required by Android's Parcelable contract; it builds purchases through the
     * protected Parcel constructor.
     */
    public final static Creator<LMClientAchat> CREATOR = new Creator<LMClientAchat>() {
        @Override
        public LMClientAchat createFromParcel(Parcel source) {
            return new LMClientAchat(source);
        }

        @Override
        public LMClientAchat[] newArray(int size) {
            return new LMClientAchat[size];
        }
    };

    protected LMClientAchat(Parcel in) {
        super(in);
    }
}
