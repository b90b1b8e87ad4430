/*
 * Builds raw LIKE conditions across table columns without the filter classes.
 */
package fr.zalritia.datas.query;

public class QueryUtils {
    /**
     * Each value becomes a bracketed OR group over all columns, and the groups are joined with
     * AND, so every value must match some column: values {"a","b"} on t.x and t.y give two such
     * groups joined by AND.
     */
    public static String buildAlikeWhereClause(String table, String[] values, String... columns) {
        StringBuilder whereClause = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            whereClause.append('(');
            whereClause.append(buildAlikeWhereClause(table, values[i], columns));
            whereClause.append(')');

            if (i < (values.length - 1))
                whereClause.append(" AND ");
        }

        return whereClause.toString();
    }

    public static String buildAlikeWhereClause(String table, String value, String... columns) {
        StringBuilder builder = new StringBuilder();
        int size = columns.length;
        for (int i = 0; i < size; i++) {
            // Quotes are doubled; a null value appends the text null, as StringBuilder does for a
            // null String.
            builder.append(table)
                    .append('.')
                    .append(columns[i])
                    .append(" LIKE '%")
                    .append(value != null ? value.replace("'", "''") : null)
                    .append("%'");
            if (i < (size - 1))
                builder.append(" OR ");
        }
        return builder.toString();
    }
}
