/*
 * Lets a JSON object pass through an Android Parcel. writeToParcel writes the object as its JSON
 * text, and CREATOR rebuilds it by parsing that text again. If the text cannot be parsed, CREATOR
 * logs the error and returns an empty object. The extra constructors only pass their arguments on
 * to JSONObject.
 */
package fr.zalritia.datas.json.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONObjectParcelable extends JSONObject implements Parcelable {

    public JSONObjectParcelable() {
        super();
    }

    public JSONObjectParcelable(Map copyFrom) {
        super(copyFrom);
    }

    public JSONObjectParcelable(JSONTokener x) throws JSONException {
        super(x);
    }

    public JSONObjectParcelable(String json) throws JSONException {
        super(json);
    }

    public JSONObjectParcelable(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only this single string is written, so the Parcel constructor must read exactly one
        // string back.
        dest.writeString(this.toString());
    }

    private JSONObjectParcelable(Parcel in) throws JSONException {
        this(in.readString());
    }

    public static final Creator<JSONObjectParcelable> CREATOR = new Creator<JSONObjectParcelable>() {
        @Override
        public JSONObjectParcelable createFromParcel(Parcel source) {
            JSONObjectParcelable retour;
            try {
                retour = new JSONObjectParcelable(source);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
                // The receiver gets an empty object rather than an exception, so a failed parse
                // shows only in the log.
                retour = new JSONObjectParcelable();
            }
            return retour;
        }

        @Override
        public JSONObjectParcelable[] newArray(int size) {
            return new JSONObjectParcelable[size];
        }
    };
}
