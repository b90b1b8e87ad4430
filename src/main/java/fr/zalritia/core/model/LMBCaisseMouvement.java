/*
 * Extends the movement model with several ways to build it: from a map, empty, from a parcel, or
 * from a JSON object whose every key is copied into the data map. When it is loaded from the
 * database, it fetches the document named by its "type_doc" and "id_doc" and copies that row's
 * "id_vendeur" and "id_client" into its own data.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMCaisseMouvement;
import fr.zalritia.datas.model.document.LMDocument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBCaisseMouvement extends LMCaisseMouvement
{

	public LMBCaisseMouvement(HashMap<String, Object> hashMap)
	{
		super(hashMap);
	}

	@SuppressWarnings("unused") public LMBCaisseMouvement() {
		super();
	}

	public LMBCaisseMouvement(JSONObject jsonObject) {
		super();
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				// A key whose value cannot be read is logged and skipped, and copying goes on with
				// the remaining keys.
				setData(key, jsonObject.get(key));
			} catch (JSONException e) {
				LMBLog.exception("Exception", e.getMessage(), e);
			}
		}
	}

	@Override
	public void onLoadedFromDatabase() {
		// The blank document only supplies the class used to build the select-by-id query. When no
		// row comes back, id_vendeur and id_client are left as they were.
		LMDocument docRef = DocumentUtils.docTypeToBlankDocument(getDataAsString("type_doc"));
		LMBSelect select = new LMBSelectById(null, docRef.getClass(), getDataAsLong("id_doc"));
		Map<String, Object> results = LMBQueryExecutor.rawSelectById(select.toSqliteRequest());
		if(results != null && !results.isEmpty()){
			setData("id_vendeur", results.get("id_vendeur"));
			setData("id_client", results.get("id_client"));
		}
	}

	/* ******** PARCELABLE ******** */
	
	public static final Parcelable.Creator<LMBCaisseMouvement> CREATOR = new Parcelable.Creator<LMBCaisseMouvement>()
	{
		public LMBCaisseMouvement createFromParcel(Parcel source)
		{
			return new LMBCaisseMouvement(source);
		}
		
		public LMBCaisseMouvement[] newArray(int size)
		{
			return new LMBCaisseMouvement[size];
		}
	};
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
	}
	
	private LMBCaisseMouvement(Parcel in)
	{
		super(in);
	}

}
