/*
 * Row model for the pays_etats table, keyed by id_pays_etat, holding the ISO3 code, label and the
 * id_pays of the country it belongs to. Like the country model, it relies on LMBMetaModel for
 * storage and Parcel handling, and supplies an empty params map, no event model name and ref type
 * 0.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class LMPaysEtat extends LMBMetaModel implements Parcelable {

    public static final String SQL_TABLE = "pays_etats";
    public static final String PRIMARY = "id_pays_etat";
    public static final String CODE_ISO3 = "code_iso3";
    public static final String LIB = "lib";
    public static final String ID_PAYS = "id_pays";
	
	public LMPaysEtat(HashMap<String, Object> params){
		super(params);
	}

    public LMPaysEtat(){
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
		// Lists id_pays as a column, so each row carries its parent country's key.
		return new String[]{PRIMARY, CODE_ISO3, LIB, ID_PAYS};
	}

    @Override
    public String toString() {
        // Shown by its label.
        return getDataAsString(LIB);
    }

    public static final Parcelable.Creator<LMPaysEtat> CREATOR = new Parcelable.Creator<LMPaysEtat>() {
		@Override
		public LMPaysEtat createFromParcel(Parcel source) {
			return new LMPaysEtat(source);
		}

		@Override
		public LMPaysEtat[] newArray(int size) {
			return new LMPaysEtat[size];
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
    
    protected LMPaysEtat(Parcel in) {
		super(in);
    }
}
