/*
 * Renders a contains match, with percent wildcards on both sides of the value; the value and its
 * parceling come from UniqueValuable, whose string constructor has already doubled single quotes.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

public class AlikeValuable extends UniqueValuable {
    public AlikeValuable(String value) {
        super(value);
    }

    @Override
    public String generateSqlitePart() {
        // For "ab" this gives like '%ab%', with no equals sign, so ColumnFilter places it after
        // the column name and a space.
        return "like '%" + getValue() + "%'";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected AlikeValuable(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AlikeValuable> CREATOR = new Parcelable.Creator<AlikeValuable>() {
        public AlikeValuable createFromParcel(Parcel source) {
            return new AlikeValuable(source);
        }

        public AlikeValuable[] newArray(int size) {
            return new AlikeValuable[size];
        }
    };
}
