/*
 * Row model for the pays table, keyed by id_pays, with the ISO3 code, label and use_etats columns
 * listed in getDBModel. Storage and Parcel handling come from LMBMetaModel; this class adds only
 * the table metadata: an empty params map, no event model name and ref type 0. toString shows the
 * label.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMPays extends LMBMetaModel implements Parcelable {

    public static final String SQL_TABLE = "pays";
    public static final String PRIMARY = "id_pays";
    public static final String CODE_ISO3 = "code_iso3";
    public static final String LIB = "lib";
    public static final String USE_ETATS = "use_etats";
	
	public LMPays(HashMap<String, Object> params){
		super(params);
	}

    public LMPays(){
        super();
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
		// The key column is part of the column list here.
		return new String[]{PRIMARY, CODE_ISO3, LIB, USE_ETATS};
	}

    @Override
    public String toString() {
        // The label is what appears wherever the object is shown as text.
        return getDataAsString(LIB);
    }

    public static final Parcelable.Creator<LMPays> CREATOR = new Parcelable.Creator<LMPays>() {
		@Override
		public LMPays createFromParcel(Parcel source) {
			return new LMPays(source);
		}

		@Override
		public LMPays[] newArray(int size) {
			return new LMPays[size];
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
    
    protected LMPays(Parcel in) {
		super(in);
    }
}
