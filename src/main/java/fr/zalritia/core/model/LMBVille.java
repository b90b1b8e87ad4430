/*
 * Database model for the villes table, keyed by id_ville, whose getDBModel lists id_pays,
 * code_postal and lib. It sends no event parameters, since getParams is empty and the event name
 * is null. toString returns the lib value, so a string conversion of a record shows that value.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBVille extends LMBMetaModel {

    public static final String PRIMARY = "id_ville";

    public static final String ID_PAYS = "id_pays";
    public static final String CODE_POSTAL = "code_postal";
    public static final String LIB = "lib";
    public static final String SQL_TABLE = "villes";

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    public LMBVille(HashMap<String, Object> params) {
        super(params);
    }

    public LMBVille() {
        super();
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

    public String toString() {
        return this.getDataAsString(LIB);
    }

    @Override
    public String[] getDBModel() {
        // Unlike LMBValorisation, the key column is not part of this list.
        return new String[]{
                ID_PAYS
                , CODE_POSTAL
                , LIB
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

    private LMBVille(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds each record through the private Parcel constructor, which reads back only what the
     * parent wrote.
     */
    public static final Parcelable.Creator<LMBVille> CREATOR = new Parcelable.Creator<LMBVille>() {
        @Override
        public LMBVille createFromParcel(Parcel source) {
            return new LMBVille(source);
        }

        @Override
        public LMBVille[] newArray(int size) {
            return new LMBVille[size];
        }
    };
}
