/*
 * Client photo model mapped to the clients_photos table. Its key column is id_client_photo and its
 * only declared data column is fichier. It sends no parameters, returns null for the event model
 * name and 0 for the reference type. Parcelling is delegated to LMBMetaModel.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBClientPhoto extends LMBMetaModel implements Parcelable {

    public final static String PRIMARY    = "id_client_photo";
    public final static String FICHIER    = "fichier";

    public final static String SQL_TABLE = "clients_photos";

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    /**
     * Always returns a fresh empty map, so this model contributes no parameters.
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

    /**
     * Lists only fichier. The key column is not listed here and is exposed separately through
     * getKeyName.
     */
    @Override
    public String[] getDBModel() {
        return new String[]{
                FICHIER
        };
    }

    /* **********************************************************************************
     * CLASS METHODS
     */

    public LMBClientPhoto(HashMap<String, Object> hashMap) { super(hashMap); }

    public LMBClientPhoto() {}

    /* **********************************************************************************
     * PARCELABLE
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBClientPhoto(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMBClientPhoto> CREATOR = new Parcelable.Creator<LMBClientPhoto>() {
        @Override
        public LMBClientPhoto createFromParcel(Parcel source) {
            return new LMBClientPhoto(source);
        }

        @Override
        public LMBClientPhoto[] newArray(int size) {
            return new LMBClientPhoto[size];
        }
    };
}
