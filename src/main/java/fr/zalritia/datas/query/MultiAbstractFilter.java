/*
 * Groups several filters into one bracketed fragment whose parts are joined by a separator, OR
 * unless setSqliteSeparator changes it. Because a group is itself an AbstractFilter, it can be
 * added to a SearchEngine or nested in another group, which gives mixed and/or logic. An empty
 * group renders null, which SearchEngine skips.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MultiAbstractFilter extends AbstractFilter {
    private List<AbstractFilter> columnFilters;


    /**
     * Applies only to joins inside this group; the enclosing SearchEngine has its own separator.
     */
    private SearchEngine.SqliteSeparator sqliteSeparator = SearchEngine.SqliteSeparator.OR;

    public MultiAbstractFilter() {
        columnFilters = new ArrayList<>(0);
    }

    public void setSqliteSeparator(SearchEngine.SqliteSeparator sqliteSeparator) {
        this.sqliteSeparator = sqliteSeparator;
    }

    public MultiAbstractFilter addFilter(AbstractFilter filter) {
        columnFilters.add(filter);
        return this;
    }

    @Override
    public String generateSqlitePart() {
        int size = columnFilters.size();
        // With no children there is nothing to wrap, so null is returned instead of empty
        // brackets.
        if (size == 0) return null;
        StringBuilder sqliteBuilder = new StringBuilder("(");

        for (int i = 0; i < size; i++) {
            sqliteBuilder.append(columnFilters.get(i).generateSqlitePart());
            // The separator goes only between parts: children a and b under OR give "(a or b)".
            if(i < (size - 1)) {
                sqliteBuilder.append(' ');
                sqliteBuilder.append(sqliteSeparator.sep);
                sqliteBuilder.append(' ');
            }
        }

        sqliteBuilder.append(")");
        return sqliteBuilder.toString();
    }

    protected MultiAbstractFilter(Parcel in) {
        super(in);
        Parcelable[] pFilters = in.readParcelableArray(AbstractFilter.class.getClassLoader());
        columnFilters = new ArrayList<>(pFilters.length);
        for (int i=0, count = pFilters.length; i<count; ++i) {
            // Entries that are not AbstractFilter instances are dropped, so the list can be
            // shorter than the array.
            if (pFilters[i] instanceof AbstractFilter)
                columnFilters.add((AbstractFilter) pFilters[i]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelableArray(columnFilters.toArray(new AbstractFilter[columnFilters.size()]), flags);
    }

    public static final Parcelable.Creator<MultiAbstractFilter> CREATOR = new Parcelable.Creator<MultiAbstractFilter>() {
        public MultiAbstractFilter createFromParcel(Parcel source) {
            return new MultiAbstractFilter(source);
        }

        public MultiAbstractFilter[] newArray(int size) {
            return new MultiAbstractFilter[size];
        }
    };
}
