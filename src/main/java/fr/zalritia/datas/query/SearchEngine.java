/*
 * Collects top-level filters in insertion order and joins their fragments into a where clause
 * body, with AND between them unless setSqliteSeparator chooses OR. For example,
 * ColumnFilter("name", new UniqueValuable("Bob")) and ColumnFilter("age", new
 * MoreThanValuable(18)) give "name ='Bob' and age > 18". The result carries no WHERE keyword.
 * Parceling writes the filter array, each element tagged with its class.
 */
package fr.zalritia.datas.query;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SearchEngine implements Parcelable {

    private List<AbstractFilter> whereClauseFilters;

    /**
     * Joins top-level filters only; each MultiAbstractFilter keeps its own separator for its
     * children.
     */
    private SqliteSeparator sqliteSeparator = SqliteSeparator.AND;

    public boolean isEmpty() {
        return whereClauseFilters.isEmpty();
    }

    public SearchEngine() {
        whereClauseFilters = new ArrayList<>(0);
    }

    public void setSqliteSeparator(SqliteSeparator sqliteSeparator) {
        this.sqliteSeparator = sqliteSeparator;
    }

    public SearchEngine addFilter(AbstractFilter filter) {
        whereClauseFilters.add(filter);
        return this;
    }

    public String generateWhereClause() {
        StringBuilder whereClauseBuilder = new StringBuilder();

        // A filter whose fragment is null, such as an empty MultiAbstractFilter, adds nothing.
        for (int i = 0, size = whereClauseFilters.size(); i < size; i++) {
            AbstractFilter filter = whereClauseFilters.get(i);

            String sqlitePart = filter.generateSqlitePart();

            if (sqlitePart != null) {
                whereClauseBuilder.append(sqlitePart);

                if (i < (size - 1)) {
                    whereClauseBuilder.append(' ');
                    whereClauseBuilder.append(sqliteSeparator.sep);
                    whereClauseBuilder.append(' ');
                }
            }
        }
        // With no filters the result is the empty string, and isEmpty reports true.
        return whereClauseBuilder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " : " + generateWhereClause();
    }

    protected SearchEngine(Parcel in) {
        // Elements that are not AbstractFilter instances are left out of the rebuilt list.
        Parcelable[] pFilters = in.readParcelableArray(AbstractFilter.class.getClassLoader());
        whereClauseFilters = new ArrayList<>(pFilters.length);
        for (int i=0, count = pFilters.length; i<count; ++i) {
            if (pFilters[i] instanceof AbstractFilter)
                whereClauseFilters.add((AbstractFilter) pFilters[i]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(whereClauseFilters.toArray(new AbstractFilter[whereClauseFilters.size()]), flags);
    }

    public static final Parcelable.Creator<SearchEngine> CREATOR = new Parcelable.Creator<SearchEngine>() {
        public SearchEngine createFromParcel(Parcel source) {
            return new SearchEngine(source);
        }

        public SearchEngine[] newArray(int size) {
            return new SearchEngine[size];
        }
    };

    /**
     * Maps each join mode to the lowercase keyword placed between fragments.
     */
    public enum SqliteSeparator {
        OR("or"),
        AND("and");

        public String sep;

        SqliteSeparator (String sqliteSeparator) {
            sep = sqliteSeparator;
        }
    }
}
