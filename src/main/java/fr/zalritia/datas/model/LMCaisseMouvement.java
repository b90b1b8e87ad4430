/*
 * A movement record stored in the caisse_mouvements table under the id_caisse_move key, with every
 * value kept in the inherited data map. It can be filled from a JSON object, a map or a Parcel.
 * getDBModel lists the columns that getContentValues writes, getParams builds typed event
 * parameters, and toJSONDetail gives a short mode, amount and quantity summary.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMCaisseMouvement extends LMBMetaModel {

    public static final String EVENT_NAME = "caisse_move";

    public static final String SQL_TABLE = "caisse_mouvements";

    public static final String PRIMARY = "id_caisse_move";
    public static final String ID_CAISSE = "id_caisse";
    public static final String DATE_MOVE = "date_move";
    public static final String ID_REGLEMENT_MODE = "id_reglement_mode";
    public static final String MONTANT = "montant";
    public static final String QUANTITY = "qte";
    public static final String ID_DEVISE = "id_devise";
    public static final String INFOS_SUPP = "infos_supp";
    public static final String DATE_TRAITEMENT = "date_traitement";
    public static final String ID_CAISSE_CONTROLE = "id_caisse_controle";
    public static final String ID_DOC = "id_doc";
    public static final String TYPE_DOC = "type_doc";

    /**
     * Copies every key of the JSON object into the data map as is; a value that cannot be read is
     * logged and skipped, and the loop goes on.
     */
    public LMCaisseMouvement(JSONObject results) {
        Iterator<String> keys = results.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                setData(key, results.get(key));
            } catch (JSONException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }

    }

    public JSONObject toJSONDetail() {
        JSONObject res = new JSONObjectParcelable();
        try {
            res.put(ID_REGLEMENT_MODE, getDataAsInt(ID_REGLEMENT_MODE));
            // getDataAsBigDecimal already returns scale 2 and falls back to 0.00 when the amount
            // is missing or unparsable.
            res.put(MONTANT, getDataAsBigDecimal(MONTANT).setScale(2, RoundingMode.HALF_UP).toPlainString());
            // getDataAsInt gives -1 for a missing or unparsable quantity, so negatives, including
            // that -1, are written as 0.
            res.put(QUANTITY, getDataAsInt(QUANTITY) < 0 ? 0 : getDataAsInt(QUANTITY));
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
        }
        return res;
    }

    public LMCaisseMouvement(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMCaisseMouvement() {}

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>(11);
        // getKeyValue reads the key through getDataAsLong, so an unset key comes out as -1; the
        // other long fields behave the same way.
        params.put(getKeyName(), getKeyValue());

        params.put(ID_CAISSE, getDataAsLong(ID_CAISSE));
        params.put(DATE_MOVE, getDataAsString(DATE_MOVE));
        params.put(ID_REGLEMENT_MODE, getDataAsLong(ID_REGLEMENT_MODE));
        params.put(MONTANT, getDataAsBigDecimal(MONTANT).setScale(2, RoundingMode.HALF_UP).toPlainString());
        params.put(ID_DEVISE, getDataAsLong(ID_DEVISE));
        try{
            // getDataAsString turns a missing, blank or "null" value into an empty string. When
            // the text does not parse as a JSON object, an empty object is put instead, so the key
            // is always present.
            JSONObject infoSupp = new JSONObjectParcelable(getDataAsString(INFOS_SUPP));
            params.put(INFOS_SUPP, infoSupp);
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
            params.put(INFOS_SUPP, new JSONObjectParcelable());
        }
        params.put(DATE_TRAITEMENT, getDataAsString(DATE_TRAITEMENT));
        params.put(ID_CAISSE_CONTROLE, getDataAsLong(ID_CAISSE_CONTROLE));
        params.put(ID_DOC, getDataAsLong(ID_DOC));
        params.put(TYPE_DOC, getDataAsString(TYPE_DOC));

        return params;
    }

    @Override
    public String getEvtModelName() {
        return EVENT_NAME;
    }

    @Override
    public int getIdRefType() {
        // Every movement reports reference type 0.
        return 0;
    }

    @Override
    public String[] getDBModel() {
        // The key column and the qte field are not listed, so getContentValues never writes them.
        return new String[]{
                ID_CAISSE,
                DATE_MOVE,
                ID_REGLEMENT_MODE,
                MONTANT,
                ID_DEVISE,
                INFOS_SUPP,
                DATE_TRAITEMENT,
                ID_CAISSE_CONTROLE,
                ID_DOC,
                TYPE_DOC
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the inherited data map; the Parcel constructor below rebuilds it
        // through LMBMetaModel.
        super.writeToParcel(dest, flags);
    }

    protected LMCaisseMouvement(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMCaisseMouvement> CREATOR = new Parcelable.Creator<LMCaisseMouvement>() {
        public LMCaisseMouvement createFromParcel(Parcel source) {
            return new LMCaisseMouvement(source);
        }

        public LMCaisseMouvement[] newArray(int size) {
            return new LMCaisseMouvement[size];
        }
    };
}
