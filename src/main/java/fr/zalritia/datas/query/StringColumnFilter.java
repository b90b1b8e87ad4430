/*
 * Turns free text into one contains test per word on a single column, all joined by AND, so a row
 * matches only if the column contains every word: "l'eau chaude" on name gives "name like '%l%'
 * AND name like '%eau%' AND name like '%chaude%'".
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

public class StringColumnFilter extends AbstractFilter {

    private String mColName;
    private String mValueable;

    public StringColumnFilter(String colName, String value) {
        mColName = colName;

        mValueable = value;
        // The value must not be null, since replace is called on it; single quotes become spaces
        // and so also split words. The parceled string is already cleaned, so the Parcel
        // constructor skips this step.
        mValueable = mValueable.replace("'", " ");
    }

    @Override
    public String generateSqlitePart() {
        // Splitting on a single space yields empty words for doubled spaces, and each of those
        // renders like '%%'.
        String[] txt = mValueable.split(" ");
        String sqlitePart = "";
        for (int i = 0; i < txt.length; i++) {
            sqlitePart += mColName + " like '%" + txt[i] + "%'";
            if (i < txt.length - 1) {
                sqlitePart += " AND ";
            }
        }
        return sqlitePart;
    }

    protected String getColName() {
        return mColName;
    }

    protected String getValuable() {
        return mValueable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColName);
        dest.writeString(mValueable);
    }

    protected StringColumnFilter(Parcel in) {
        this.mColName = in.readString();
        this.mValueable = in.readString();
    }

    public static final Parcelable.Creator<StringColumnFilter> CREATOR = new Parcelable.Creator<StringColumnFilter>() {
        public StringColumnFilter createFromParcel(Parcel source) {
            return new StringColumnFilter(source);
        }

        public StringColumnFilter[] newArray(int size) {
            return new StringColumnFilter[size];
        }
    };

}
