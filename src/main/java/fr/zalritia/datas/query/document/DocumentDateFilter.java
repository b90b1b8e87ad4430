/*
 * Builds a SQLite condition that keeps rows of a document table whose date_saisie falls between
 * two dates, inclusive, with the table name taken from a throwaway instance of the given
 * LMDocument subclass.
 */
package fr.zalritia.datas.query.document;

import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.query.AbstractFilter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DocumentDateFilter extends AbstractFilter {

    private static final SimpleDateFormat formatter_yyyyMMdd  = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);

    private LMDocument doc;
    private String from;
    private String to;

    public DocumentDateFilter(Class<? extends LMDocument> docClass, Date from, Date to){
        // Both bounds become eight-digit yyyyMMdd strings, so a text comparison against the
        // reduced column orders them like dates.
        this.from = formatter_yyyyMMdd.format(from);
        this.to = formatter_yyyyMMdd.format(to);
        try {
            // The instance exists only to supply getSQLTable(); newInstance needs an accessible
            // no-argument constructor, and on failure doc stays null.
            doc = docClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The substr offsets 1, 6 and 9 take year, month and day from a value laid out as yyyy-MM-dd;
     * BETWEEN includes both bounds, and the null check drops rows with no date.
     */
    @Override
    public String generateSqlitePart() {
        // date_saisie is reduced to yyyyMMdd before being compared with the bounds
        return "(" +
                doc.getSQLTable() + ".date_saisie is not null and "
                + "substr(" + doc.getSQLTable() + ".date_saisie,1,4)||substr(" + doc.getSQLTable() + ".date_saisie,6,2)||substr(" + doc.getSQLTable() + ".date_saisie,9,2) between '" + from + "' and '" + to + "'"
            +")";
    }

}
