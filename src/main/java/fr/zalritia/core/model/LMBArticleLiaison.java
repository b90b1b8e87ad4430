/*
 * Maps a row of articles_liaisons linking two article ids with a link type. It returns no event
 * model name, reference type 0 and no extra parameters, and parcels only what LMBMetaModel writes.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBArticleLiaison extends LMBMetaModel {

	public static final String SQL_TABLE = "articles_liaisons";

	public static final String ID_ARTICLE = "id_article";
	public static final String ID_ARTICLE2 = "id_article2";
	public static final String ID_ARTICLE_LIAISON_TYPE = "id_article_liaison_type";

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getEvtModelName() {
		return "";
	}

	@Override
	public int getIdRefType() {
		return 0;
	}

	@Override
	public String[] getDBModel() {
		return new String[]{
				ID_ARTICLE,
				ID_ARTICLE2,
				ID_ARTICLE_LIAISON_TYPE
		};
	}

	@Override
	public Map<String, Object> getParams() {
		return new HashMap<String, Object>(0);
	}








	//PARCELABLE
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nothing is written beyond the superclass state, which matches the constructor reading
		// only through super(in).
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<LMBArticleLiaison> CREATOR = new Parcelable.Creator<LMBArticleLiaison>() {
		@Override
		public LMBArticleLiaison createFromParcel(Parcel source) {
			return new LMBArticleLiaison(source);
		}

		@Override
		public LMBArticleLiaison[] newArray(int size) {
			return new LMBArticleLiaison[size];
		}
	};

	/**
	 * This private Parcel constructor is the only constructor, so outside code gets instances
	 * through CREATOR.
	 */
	private LMBArticleLiaison(Parcel in) {
		super(in);
	}
}
