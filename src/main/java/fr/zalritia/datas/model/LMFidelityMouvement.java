/*
 * Models one loyalty-points movement row of client_fidelite_mouvements: the client, the quantity
 * moved, a date, the linked document id and type, a comment and an archive_calcul column. The
 * class adds no typed accessors, so callers read and write these columns through the base class
 * using the public key constants. It provides only table, key and column metadata, and it sends
 * parcel round-trips through LMBMetaModel.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMFidelityMouvement extends LMBMetaModel {
    public static final String SQL_TABLE = "client_fidelite_mouvements";

    public static final String PRIMARY = "id_fidelite_mouv";

    public static final String ID_CLIENT = "id_client";
    public static final String QTE_MOVE = "qte_move";
    public static final String DATE = "date";
    public static final String ID_DOC = "id_doc";
    public static final String TYPE_DOC = "type_doc";
    public static final String COMMENTAIRE = "commentaire";
    public static final String ARCHIVE_CALCUL = "archive_calcul";

    public static final String EVT_MODEL_NAME = "fidelity_mouv";

    public static final Parcelable.Creator<LMFidelityMouvement> CREATOR = new Parcelable.Creator<LMFidelityMouvement>() {
        @Override
        public LMFidelityMouvement createFromParcel(Parcel in) {
            return new LMFidelityMouvement(in);
        }

        @Override
        public LMFidelityMouvement[] newArray(int size) {
            return new LMFidelityMouvement[size];
        }
    };

    public LMFidelityMouvement(HashMap<String, Object> parameters) {
        super(parameters);
    }

    public LMFidelityMouvement() {
        super();
    }



    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // Copies the base data into a fresh HashMap, so a caller that adds or removes entries in
        // the result leaves the map from getAllDatas untouched; the values themselves are shared,
        // not cloned.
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
        return 0;
    }

    @Override
    public String[] getDBModel() {
        // The key column id_fidelite_mouv is not in this list; it is exposed only through
        // getKeyName.
        return new String[]{
                ID_CLIENT,
                QTE_MOVE,
                DATE,
                ID_DOC,
                TYPE_DOC,
                COMMENTAIRE,
                ARCHIVE_CALCUL
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMFidelityMouvement(Parcel in) {
        super(in);
    }
}
