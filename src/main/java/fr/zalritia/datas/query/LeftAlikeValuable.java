/*
 * Renders an ends-with match, with a leading percent wildcard and no trailing one, so "son" gives
 * like '%son'. The value, already quote-escaped by the UniqueValuable string constructor, and all
 * parceled state live in the superclass.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

public class LeftAlikeValuable extends UniqueValuable {
    public LeftAlikeValuable(String value) {
        super(value);
    }

    @Override
    public String generateSqlitePart() {
        return "like '%" + getValue() + "'";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields, so the superclass writes everything; the Parcel constructor mirrors
        // this.
        super.writeToParcel(dest, flags);
    }

    protected LeftAlikeValuable(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LeftAlikeValuable> CREATOR = new Parcelable.Creator<LeftAlikeValuable>() {
        public LeftAlikeValuable createFromParcel(Parcel source) {
            return new LeftAlikeValuable(source);
        }

        public LeftAlikeValuable[] newArray(int size) {
            return new LeftAlikeValuable[size];
        }
    };
}
