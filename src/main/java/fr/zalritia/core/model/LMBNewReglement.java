/*
 * Represents a new payment entry on a document as an event model named "reglement". It holds the
 * document and the payment method used. No SQL table backs it: the table name is null and the
 * column list is empty. Its content reaches callers through getParams, which merges the document's
 * identity with the payment's JSON detail into one flat map. Parcelling writes the payment method,
 * then the document, then the shared data map, and the private constructor reads them back in that
 * order.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMeth;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBNewReglement extends LMBMetaModel {

    private static final String ID_DOC = "id_doc";
    private static final String TYPE_DOC = "type_doc";

    private static final String EVT_MODEL_NAME = "reglement";
    private LMBPayMeth payMeth;
    private LMDocument document;

    public static final Parcelable.Creator<LMBNewReglement> CREATOR = new Parcelable.Creator<LMBNewReglement>() {
        @Override
        public LMBNewReglement createFromParcel(Parcel in) {
            return new LMBNewReglement(in);
        }

        @Override
        public LMBNewReglement[] newArray(int size) {
            return new LMBNewReglement[size];
        }
    };

    public LMBNewReglement(LMDocument document, LMBPayMeth payMeth) {
        this.document = document;
        this.payMeth = payMeth;
    }

    @Override
    public String getSQLTable() {
        return null;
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
     * Document id and type are put first and every key of the payment detail follows, so a detail
     * key named id_doc or type_doc replaces the document value. A detail with two keys gives a map
     * of four entries.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        JSONObject json = payMeth.toJSONDetail();
        params.put(ID_DOC, document.getKeyValue());
        params.put(TYPE_DOC, document.getDocTypeString());

        // Flatten the payment detail into the params
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                params.put(key, json.get(key));
            } catch (JSONException e) {
                // A key whose value cannot be read is logged and left out, and the remaining keys
                // are still copied.
                LMBLog.exception(LMBNewReglement.class.getSimpleName(), e.getMessage(), e);
            }
        }

        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor relies on this exact order of payment method, document,
        // then data map.
        dest.writeParcelable(payMeth, 0);
        dest.writeParcelable(document, flags);
        dest.writeMap(getAllDatas());
    }

    private LMBNewReglement(Parcel in) {
        payMeth = in.readParcelable(LMBPayMeth.class.getClassLoader());
        document = in.readParcelable(LMDocument.class.getClassLoader());
        setDatas((HashMap) in.readSerializable());
    }
}
