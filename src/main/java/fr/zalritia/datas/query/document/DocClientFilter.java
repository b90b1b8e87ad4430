/*
 * Builds a SQLite condition that keeps document rows whose id_client belongs to a client matched
 * by the search term across seven text columns of clients, with the term taken either whole or as
 * separate words.
 */
package fr.zalritia.datas.query.document;

import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.QueryUtils;
import fr.zalritia.datas.query.UniqueValuable;

public class DocClientFilter extends ColumnFilter {

    private String docTableName;
    private String searchTerm;
    private boolean splitSpaces;

    public DocClientFilter(String docTableName, String searchTerm, boolean splitSpaces){
        super("id_client", new UniqueValuable(searchTerm));
        this.docTableName = docTableName;
        this.searchTerm = searchTerm;
        this.splitSpaces = splitSpaces;
    }

    @Override
    public String generateSqlitePart() {
        // With splitSpaces set, the term is cut on runs of whitespace and the array overload
        // receives each word, so "jean  dupont" becomes {"jean", "dupont"}; a leading space yields
        // an empty first element because String.split keeps it.
        return docTableName + "." + "id_client" + " " + "in" + " " +
                "(" + "select" + " " + "clients" + "." + "id_client" + " "
                + "from" + " " + "clients" + " "
                + "where" + " "
                + (splitSpaces ? QueryUtils.buildAlikeWhereClause("clients", searchTerm.split("\\s+"), "nom", "prenom", "nom_complet", "organisation_complet", "nom_organisation", "siret", "ref_interne") :
                    QueryUtils.buildAlikeWhereClause("clients", searchTerm, "nom", "prenom", "nom_complet", "organisation_complet", "nom_organisation", "siret", "ref_interne"))
            + ")";
    }
}
