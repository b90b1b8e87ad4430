/*
 * Renders an upper-bound comparison on an integer value, choosing < when strictly is set, as the
 * one-argument constructor does, or <= otherwise. The operator is joined to the number with no
 * space, so 5 gives "<5" and 5 with strictly false gives "<=5".
 */
package fr.zalritia.datas.query;

import android.os.Parcel;

public class LessThanValuable extends AbstractFilter{
    private Object mValue;
    private boolean strictly;

    public LessThanValuable(int value) {
        mValue = value;
        strictly = true;
    }

    public LessThanValuable(int value, boolean strictly) {
        mValue = value;
        this.strictly = strictly;
    }


    public Object getValue() {
        return mValue;
    }

    @Override
    public String generateSqlitePart() {
        return strictly
                ? LOWER_THAN.concat(String.valueOf(mValue))
                : LOWER_OR_EQUALS_THAN.concat(String.valueOf(mValue));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(this.mValue);
    }

    protected LessThanValuable(Parcel in) {
        super(in);
        this.mValue = in.readValue(Object.class.getClassLoader());
    }

}
