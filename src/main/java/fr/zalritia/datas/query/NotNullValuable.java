/*
 * Filter that always yields the fixed SQLite fragment "IS NOT NULL", taking no value.
 */
package fr.zalritia.datas.query;

public class NotNullValuable extends AbstractFilter {
    public NotNullValuable() {

    }

    @Override
    public String generateSqlitePart() {
        return "IS NOT NULL";
    }
}
