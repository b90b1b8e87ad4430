/*
 * Renders a lower-bound comparison on an integer value, > when strictly is set, as the
 * one-argument constructor does, or >= otherwise. A space separates operator and number, so 18
 * gives "> 18" and 18 with strictly false gives ">= 18".
 */
package fr.zalritia.datas.query;

import android.os.Parcel;

public class MoreThanValuable extends AbstractFilter {

    /**
     * Holds the Integer boxed by either constructor; readValue restores it as that boxed type.
     */
    private Object mValue;
    private boolean strictly;

    public MoreThanValuable(int value, boolean strictly) {
        mValue = value;
        this.strictly = strictly;
    }

    public MoreThanValuable(int value) {
        mValue = value;
        strictly = true;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public String generateSqlitePart() {
        return strictly
                ? HIGHER_THAN + " " + String.valueOf(mValue)
                : HIGHER_OR_EQUALS_THAN + " " + String.valueOf(mValue);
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

    protected MoreThanValuable(Parcel in) {
        super(in);
        this.mValue = in.readValue(Object.class.getClassLoader());
    }

}
