/*
 * Base type for pieces of a SQLite where clause: each subclass renders its own fragment through
 * generateSqlitePart, and filters nest by holding other filters whose fragments they concatenate.
 * The base keeps no state, so it writes nothing to a Parcel and its Parcel constructor reads
 * nothing, leaving each subclass to write and read its own fields in matching order.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractFilter implements Parcelable {

    protected static final String BRACKET_OPEN = "(";
    protected static final String BRACKET_CLOSE = ")";

    protected static final String JOIN = "join";
    protected static final String ON = "on";
    protected static final String EQUALS = "=";
    protected static final String LOWER_THAN = "<";
    protected static final String LOWER_OR_EQUALS_THAN = "<=";
    protected static final String HIGHER_THAN = ">";
    protected static final String HIGHER_OR_EQUALS_THAN = ">=";
    protected static final String IN = "in";
    protected static final String IS_NOT_NULL = "is not null";
    protected static final String DOT = ".";
    protected static final String SELECT = "select";
    protected static final String FROM = "from";
    protected static final String WHERE = "where";
    protected static final String AND = "and";
    protected static final String OR = "or";
    protected static final String SPACE = " ";

    /**
     * Returns this filter's fragment; an empty MultiAbstractFilter returns null, and SearchEngine
     * skips null fragments.
     */
    public abstract String generateSqlitePart();

    public String toString() {
        return getClass().getSimpleName() + " : " + generateSqlitePart();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public AbstractFilter() {

    }

    protected AbstractFilter(Parcel in) {

    }
}
