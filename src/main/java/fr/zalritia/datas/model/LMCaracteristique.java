/*
 * Describes a characteristic row of the caracs table for the LMBMetaModel base class. It names the
 * key column and the data columns, and maps its usage value to a reference type number. It can be
 * sent through an Android Parcel, with reading and writing handed to the base class.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMCaracteristique extends LMBMetaModel {

    public final static String SQL_TABLE = "caracs", ID_CARAC = "id_carac", LIBELLE = "lib", TYPE = "type", UNIT = "unit", USAGE = "usage";

    @Override
    public String getKeyName() {
        return ID_CARAC;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return null;
    }

    /**
     * Compares the usage with the two Usages constants through StringUtils.equals, which also
     * accepts null. "article" gives 10, "client" gives 34, and anything else, including a missing
     * value, gives -1.
     */
    @Override
    public int getIdRefType() {
        String usage = getDataAsString(USAGE);
        if(StringUtils.equals(usage, Usages.ARTICLE)){
            return 10;
        }else if(StringUtils.equals(usage, Usages.CLIENT)){
            return 34;
        }
        return -1;
    }

    @Override
    public Map<String, Object> getParams() {
        return new HashMap<>(0);
    }

    /**
     * The key column id_carac is left out of this list, since getKeyName supplies it separately.
     */
    @Override
    public String[] getDBModel() {
        return new String[]{LIBELLE, TYPE, UNIT, USAGE};
    }

    @Override
    public String toString() {
        return getDataAsString(LIBELLE);
    }
    private static class Usages{
        private static final String ARTICLE = "article", CLIENT = "client";
    }


    public LMCaracteristique() {
    }


    public LMCaracteristique(HashMap<String, Object> params) {
        super(params);
    }

    protected LMCaracteristique(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public final static Creator<LMCaracteristique> CREATOR = new Creator<LMCaracteristique>() {
        @Override
        public LMCaracteristique createFromParcel(Parcel source) {
            return new LMCaracteristique(source);
        }

        @Override
        public LMCaracteristique[] newArray(int size) {
            return new LMCaracteristique[size];
        }
    };
}
