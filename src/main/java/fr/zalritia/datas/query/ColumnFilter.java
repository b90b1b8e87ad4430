/*
 * Pairs a column name with a value filter and renders the name, a space, then the value's
 * fragment, so ColumnFilter("age", new MoreThanValuable(18)) yields "age > 18".
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

public class ColumnFilter extends AbstractFilter {

    private String mColName;
    /**
     * Any AbstractFilter can sit here, including another ColumnFilter, and its fragment is used as
     * is.
     */
    private AbstractFilter mValueable;

    public ColumnFilter(String colName, AbstractFilter value) {
        mColName = colName;
        mValueable = value;
    }

    @Override
    public String generateSqlitePart() {
        return mColName + " " + mValueable.generateSqlitePart();
    }

    protected String getColName() {
        return mColName;
    }

    protected AbstractFilter getValuable() {
        return mValueable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColName);
        // writeParcelable records the value's concrete class, so that class needs a CREATOR field
        // for readParcelable in the Parcel constructor to rebuild it.
        dest.writeParcelable(mValueable, flags);
    }

    protected ColumnFilter(Parcel in) {
        this.mColName = in.readString();
        this.mValueable = in.readParcelable(AbstractFilter.class.getClassLoader());
    }

    public static final Parcelable.Creator<ColumnFilter> CREATOR = new Parcelable.Creator<ColumnFilter>() {
        public ColumnFilter createFromParcel(Parcel source) {
            return new ColumnFilter(source);
        }

        public ColumnFilter[] newArray(int size) {
            return new ColumnFilter[size];
        }
    };

}
