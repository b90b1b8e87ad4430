/*
 * Renders a starts-with match, with a trailing percent wildcard only, so "jo" gives like 'jo%'.
 * The quote-escaped value and all parceled state come from UniqueValuable.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

public class RightAlikeValuable extends UniqueValuable {
    public RightAlikeValuable(String value) {
        super(value);
    }

    @Override
    public String generateSqlitePart() {
        return "like '" + getValue() + "%'";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing of its own to write; the Parcel constructor likewise reads only the superclass
        // fields.
        super.writeToParcel(dest, flags);
    }

    protected RightAlikeValuable(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RightAlikeValuable> CREATOR = new Parcelable.Creator<RightAlikeValuable>() {
        public RightAlikeValuable createFromParcel(Parcel source) {
            return new RightAlikeValuable(source);
        }

        public RightAlikeValuable[] newArray(int size) {
            return new RightAlikeValuable[size];
        }
    };
}
