/*
 * Renders an inequality test with !=, not NOT LIKE, against a long or a string: 7 gives "!=7" and
 * "it's" gives "!='it''s'". Unlike UniqueValuable, the string is stored raw and its quotes are
 * doubled only when the fragment is built, so getValue returns the unescaped text.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;

public class UnlikeValuable extends AbstractFilter {
    private Object mValue;
    private boolean isNumber;

    public UnlikeValuable(long value) {
        mValue = value;
        isNumber = true;
    }

    public UnlikeValuable(String value) {
        mValue = value;
        isNumber = false;
    }

    public boolean isNumber() {
        return isNumber;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public String generateSqlitePart() {
        return isNumber
                ? "!=".concat(String.valueOf(mValue))
                : "!='".concat(String.valueOf(mValue).replace("'", "''")).concat("'");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(this.mValue);
        // The flag follows the value; the Parcel constructor reads them back in this same order.
        dest.writeByte(this.isNumber ? (byte) 1 : (byte) 0);
    }

    protected UnlikeValuable(Parcel in) {
        super(in);
        this.mValue = in.readValue(Object.class.getClassLoader());
        this.isNumber = in.readByte() != 0;
    }

}
