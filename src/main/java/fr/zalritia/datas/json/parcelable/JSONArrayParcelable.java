/*
 * Lets a JSON array pass through an Android Parcel. writeToParcel writes the array as its JSON
 * text, and CREATOR rebuilds it by parsing that text again. If the text cannot be parsed, CREATOR
 * logs the error and returns an empty array.
 */
package fr.zalritia.datas.json.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class JSONArrayParcelable extends JSONArray implements Parcelable {

    public JSONArrayParcelable() {
        super();
    }

    public JSONArrayParcelable(Collection copyFrom) {
        super(copyFrom);
    }

    public JSONArrayParcelable(JSONTokener readFrom) throws JSONException {
        super(readFrom);
    }

    public JSONArrayParcelable(String json) throws JSONException {
        super(json);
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

    private JSONArrayParcelable(Parcel in) throws JSONException {
        this(in.readString());
    }

    public static final Creator<JSONArrayParcelable> CREATOR = new Creator<JSONArrayParcelable>() {
        @Override
        public JSONArrayParcelable createFromParcel(Parcel source) {
            JSONArrayParcelable retour;
            try {
                retour = new JSONArrayParcelable(source);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
                // The receiver gets an empty array rather than an exception, so a failed parse
                // shows only in the log.
                retour = new JSONArrayParcelable();
            }
            return retour;
        }

        @Override
        public JSONArrayParcelable[] newArray(int size) {
            return new JSONArrayParcelable[size];
        }
    };
}
