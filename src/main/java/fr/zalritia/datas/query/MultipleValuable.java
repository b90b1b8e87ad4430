/*
 * Renders an SQL in list, unquoted when built from Long values and single-quoted otherwise.
 * Numbers join as "in (1,2)", while strings first pass through quoteEscaped, so {"a", "b'c"} gives
 * "in ('a','b''c')". The areNumbers flag is fixed by the constructor used and is parceled after
 * the values.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultipleValuable extends AbstractFilter {
    private Object[] mValues;

    private boolean areNumbers;

    public MultipleValuable(Long[] values) {
        mValues = values;
        areNumbers = true;
    }

    public MultipleValuable(String[] values) {
        mValues = values;
        areNumbers = false;
    }

    public MultipleValuable(List<String> values) {
        // A null list becomes a one-element array holding null; StringUtils.join renders null
        // elements as empty text, so the fragment is "in ('')".
        mValues = values != null ? values.toArray() : new Object[]{null};
        areNumbers = false;
    }

    public boolean areNumbers() {
        return areNumbers;
    }

    public Object[] getValues() {
        return mValues;
    }

    @Override
    public String generateSqlitePart() {
        // An empty array joins to empty text, giving "in ()" for numbers or "in ('')" for strings.
        return areNumbers
                ? IN.concat(" (").concat(StringUtils.join(mValues, ",")).concat(")")
                : IN.concat(" ('").concat(StringUtils.join(quoteEscaped(mValues), "','")).concat("')");
    }

    /**
     * Doubles each single quote in a new array and keeps nulls as null, so the stored values stay
     * unchanged.
     */
    private static Object[] quoteEscaped(Object[] values) {
        if (values == null) return null;
        Object[] escaped = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            escaped[i] = values[i] != null ? String.valueOf(values[i]).replace("'", "''") : null;
        }
        return escaped;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(this.mValues);
        dest.writeByte(this.areNumbers ? (byte) 1 : (byte) 0);
    }

    protected MultipleValuable(Parcel in) {
        super(in);
        this.mValues = (Object[]) in.readValue(Object[].class.getClassLoader());
        this.areNumbers = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MultipleValuable> CREATOR = new Parcelable.Creator<MultipleValuable>() {
        public MultipleValuable createFromParcel(Parcel source) {
            return new MultipleValuable(source);
        }

        public MultipleValuable[] newArray(int size) {
            return new MultipleValuable[size];
        }
    };
}
