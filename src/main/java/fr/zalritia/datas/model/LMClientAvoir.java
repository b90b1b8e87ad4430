/*
 * Describes a client avoir row of clients_avoirs, keyed by id_client_avoir, with the client, date,
 * amount, piece label, status, and source document id and type. Like the purchase model, it sends
 * no parameters, has no event model name, reports reference type 0 and leaves Parcel reading and
 * writing to the base class.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

public class LMClientAvoir extends LMBMetaModel {

    public static final String SQL_TABLE = "clients_avoirs", PRIMARY = "id_client_avoir", ID_CLIENT = "id_client", DATE = "date", MONTANT = "montant", LIB_PIECE = "lib_piece", STATUT = "statut", ID_DOC = "id_doc", TYPE_DOC = "type_doc";

    public LMClientAvoir(HashMap<String, Object> params) {
        super(params);
    }

    public LMClientAvoir() {
    }


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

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
        // The key column id_client_avoir is not in this list, since getKeyName supplies it.
        return new String[]{ID_CLIENT, DATE, MONTANT, LIB_PIECE, STATUT, ID_DOC, TYPE_DOC};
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
     * This creator is required by Android's Parcelable contract and calls the protected Parcel
     * constructor.
     */
    public final static Creator<LMClientAvoir> CREATOR = new Creator<LMClientAvoir>() {
        @Override
        public LMClientAvoir createFromParcel(Parcel source) {
            return new LMClientAvoir(source);
        }

        @Override
        public LMClientAvoir[] newArray(int size) {
            return new LMClientAvoir[size];
        }
    };

    protected LMClientAvoir(Parcel in) {
        super(in);
    }
}
