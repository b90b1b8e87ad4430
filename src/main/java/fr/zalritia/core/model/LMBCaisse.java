/*
 * Maps a row of the caisses table, keyed by id_caisse, and provides one shared default register
 * built when the class loads. isCardPaymentAllowedByLMB reads the TPE column, and Parcel support
 * carries only LMBMetaModel state.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBCaisse extends LMBMetaModel {

	public static final String SQL_TABLE = "caisses";

	public static final String PRIMARY = "id_caisse";

	public static final String LIB = "lib";
	public static final String TYPE_CAISSE = "type_caisse";
	public static final String STATUT_CAISSE = "statut_caisse";
	public static final String TPE = "tpe";

	/**
	 * A single shared instance; any setData call on it changes the default for every user of the
	 * constant.
	 */
	public static final LMBCaisse CAISSE_DEFAULT = new LMBCaisse();

	static {
		// Defaults are label "Caisse principale", status "0", type "auxiliaire" and TPE 1, the
		// value isCardPaymentAllowedByLMB tests for.
		CAISSE_DEFAULT.setData(LIB, "Caisse principale");
		CAISSE_DEFAULT.setData(STATUT_CAISSE, "0");
		CAISSE_DEFAULT.setData(TYPE_CAISSE, "auxiliaire");
		CAISSE_DEFAULT.setData(TPE, 1);
	}

	@SuppressWarnings("unused")
	public LMBCaisse(HashMap<String, Object> params) {
		super(params);
	}

	@SuppressWarnings("unused")
	public LMBCaisse(){
		super();
	}

	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public Map<String, Object> getParams() {
		return new HashMap<>(0);
	}

	//-------------------- Tables

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	//-------------------- DB

	@Override
	public String getEvtModelName() {
		// Returns null, whereas the article models return an empty string.
		return null;
	}

	@Override
	public int getIdRefType() {
		return 27;
	}

	public boolean isCardPaymentAllowedByLMB(){
		// Only exactly 1 allows card payment; 0 or any other value gives false.
		return getDataAsInt(TPE) == 1;
	}

	@Override
	public String[] getDBModel() {
		return new String[]{
				LIB,
				TYPE_CAISSE,
				STATUT_CAISSE,
				TPE
		};
	}

	//-------------------- PARCELABLE

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<LMBCaisse> CREATOR = new Parcelable.Creator<LMBCaisse>() {
    	public LMBCaisse createFromParcel(Parcel source) {
    		return new LMBCaisse(source);
    	}

    	public LMBCaisse[] newArray(int size) {
    		return new LMBCaisse[size];
    	}
    };


	private LMBCaisse(Parcel in) {
		super(in);
	}
}
