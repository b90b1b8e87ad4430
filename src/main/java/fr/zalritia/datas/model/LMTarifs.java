/*
 * Row model for the tarifs table, keyed by id_tarif with a single label column. Construction from
 * a map, from nothing or from a Parcel, and the Parcel writing, all go to LMBMetaModel. It reports
 * ref type 22, no event model name and an empty params map, and toString shows the label.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMTarifs extends LMBMetaModel {

    public static final String SQL_TABLE = "tarifs";
    public static final String ID_TARIF     = "id_tarif";
    public static final String LIB_TARIF = "lib_tarif";

    @Override
    public String getKeyName() {
        return ID_TARIF;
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
        // Unlike the country models, this one reports a non-zero ref type.
        return 22;
    }

    @Override
    public Map<String, Object> getParams() {
        return new HashMap<>(0);
    }

    @Override
    public String[] getDBModel() {
        // Only the label is listed; the id_tarif key is not part of the column list.
        return new String[]{LIB_TARIF};
    }

    @Override
    public String toString() {
        return getDataAsString(LIB_TARIF);
    }

    public static final Parcelable.Creator<LMTarifs> CREATOR = new Parcelable.Creator<LMTarifs>() {
        @Override
        public LMTarifs createFromParcel(Parcel source) {
            return new LMTarifs(source);
        }

        @Override
        public LMTarifs[] newArray(int size) {
            return new LMTarifs[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public LMTarifs(){}

    public LMTarifs(HashMap<String, Object> params) {
        super(params);
    }


    protected LMTarifs(Parcel in){
        super(in);
    }
}
