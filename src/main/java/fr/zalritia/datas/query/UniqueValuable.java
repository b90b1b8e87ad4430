/*
 * Renders an equality test against one value, bare for the long constructor and single-quoted for
 * the string constructor: 42 gives "=42" and "O'Neil" gives "='O''Neil'". The LIKE subclasses
 * reuse the stored, already escaped string through getValue and render their own operators.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;

public class UniqueValuable extends AbstractFilter {
    private Object mValue;
    private boolean isNumber;

    public UniqueValuable(long value) {
        mValue = value;
        isNumber = true;
    }

    public UniqueValuable(String value) {
        // Escape single quotes for use inside an SQL string literal
        mValue = value.replace("'", "''");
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
                ? EQUALS.concat(String.valueOf(mValue))
                : EQUALS.concat("'").concat(String.valueOf(mValue)).concat("'");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The value goes before the flag, and the Parcel constructor reads them back in that
        // order; the subclasses write nothing after this.
        dest.writeValue(this.mValue);
        dest.writeByte(this.isNumber ? (byte) 1 : (byte) 0);
    }

    protected UniqueValuable(Parcel in) {
        super(in);
        this.mValue = in.readValue(Object.class.getClassLoader());
        this.isNumber = in.readByte() != 0;
    }

}
