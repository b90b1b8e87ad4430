/*
 * Builds a SQLite condition that keeps document rows whose ref_devis appears among the devis rows
 * selected by a QueryUtils.buildAlikeWhereClause clause on devis.ref_devis; the superclass
 * receives the column name and the search term wrapped in a UniqueValuable.
 */
package fr.zalritia.datas.query.document;

import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.QueryUtils;
import fr.zalritia.datas.query.UniqueValuable;

public class DevisRefFilter extends ColumnFilter {

    private String docTableName;
    private String searchTerm;

    public DevisRefFilter(String docTableName, String searchTerm){
        super("ref_devis", new UniqueValuable(searchTerm));
        this.docTableName = docTableName;
        this.searchTerm = searchTerm;
    }

    @Override
    public String generateSqlitePart() {
        // The match runs inside a subquery on devis, so the document table is filtered by
        // membership in that result rather than by its own column.
        return docTableName + ".ref_devis in" +
                "(select " +
                    "devis.ref_devis from devis " +
                "where " +
                    QueryUtils.buildAlikeWhereClause("devis", searchTerm, "ref_devis")  + ")";
    }
}
