/*
 * Adds to LMTaxe one query helper: getTVAS builds a where clause matching the famille column alike
 * to "TVA" through SearchEngine, then loads the matching rows with UIFront.getListOf.
 */
package fr.zalritia.core.model;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;

import java.util.List;

public class LMBTaxe extends LMTaxe {

    public static List<LMBTaxe> getTVAS(){
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("famille", new AlikeValuable("TVA")));
        return UIFront.getListOf(new LMBSimpleSelect(LMTaxe.class, searchEngine.generateWhereClause()));
    }
}
