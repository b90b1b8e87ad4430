/*
 * Maps a row of articles_declinaisons_groupes, whose criteres_declinaison column holds a JSON
 * array of variant criteria. getCriteresDeclinaison turns that text into a criterion-to-values map
 * through LMBArticle. updateDeclinaison feeds each entry of a given map to addDeclinaison, which
 * looks the criterion up in a freshly built map. Parcel support adds nothing to what LMBMetaModel
 * writes.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class LMBArticleDeclinaison extends LMBMetaModel implements Parcelable {

	public static final String SQL_TABLE = "articles_declinaisons_groupes";

	public static final String ID_DECLINAISON_GROUPE = "id_declinaison_groupe";
	public static final String ID_ARTICLE_PARENT = "id_article_parent";
	public static final String CRITERES_DECLINAISON = "criteres_declinaison";

	public LMBArticleDeclinaison() {}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getKeyName() {
		return ID_DECLINAISON_GROUPE;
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
				ID_DECLINAISON_GROUPE,
				ID_ARTICLE_PARENT,
				CRITERES_DECLINAISON
		};
	}

	@Override
	public Map<String, Object> getParams() {
		return new HashMap<String, Object>(0);
	}







	//DECLINAISONS

	public Map<String, String[]> getCriteresDeclinaison() {
		Map<String, String[]> map;
		try {
			// Each call parses the stored text again and returns a new map; malformed JSON prints
			// the stack trace and gives an empty map.
			map = LMBArticle.generateMainDeclinaisonsPairsFrom(new JSONArrayParcelable(getDataAsString(CRITERES_DECLINAISON)));
		} catch (JSONException e) {
			e.printStackTrace();
			map = new HashMap<>(0);
		}
		return map;
	}

	public void updateDeclinaison(Map<String, String> map) {
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			String critere = iterator.next();
			String val = map.get(critere);

			addDeclinaison(critere, val);
		}

	}

	public void addDeclinaison(String critere, String value) {
		Map<String, String[]> declinaison = getCriteresDeclinaison();
		String[] line = declinaison.get(critere);

		// An unknown criterion gets a one-element array holding the value.
		if (line == null) {
			declinaison.put(critere, new String[]{value});

		} else {
			boolean isIn = false;
			for (String str : line) {
				// matches treats value as a regular expression that must cover the whole of str,
				// so a value such as "a.c" also matches "abc".
				if (str.matches(value)) {
					isIn = true;
				}
			}

			// When no existing value matches, the entry is replaced by a one-element array rather
			// than extended.
			if (!isIn) {
				declinaison.put(critere, new String[]{value});
			}

		}

	}












	//PARCELABLE
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Creator<LMBArticleDeclinaison> CREATOR = new Creator<LMBArticleDeclinaison>() {
		@Override
		public LMBArticleDeclinaison createFromParcel(Parcel source) {
			return new LMBArticleDeclinaison(source);
		}

		@Override
		public LMBArticleDeclinaison[] newArray(int size) {
			return new LMBArticleDeclinaison[size];
		}
	};

	private LMBArticleDeclinaison(Parcel in) {
		super(in);
	}
}
