/*
 * Holds a search term and a space-splitting flag for a document reference search; it extends no
 * filter type and produces no SQL.
 */
package fr.zalritia.datas.query.document;

import fr.zalritia.datas.model.document.LMDevis;

public class DocRefFilter {

    private String docTableName;
    private String searchTerm;
    private boolean splitSpaces;

    public DocRefFilter(String docTableName, String searchTerm, boolean splitSpaces){
        if(docTableName.matches(LMDevis.class.toString())){

        }
        this.searchTerm = searchTerm;
        this.splitSpaces = splitSpaces;
    }

}
