/*
 * Builds an SQL condition that keeps articles linked to one or several category ids through the
 * articles_categories linking table. The constructor picks a multiple or a unique Valuable, and
 * that Valuable renders the operator and value text at the end of the subquery.
 */
package fr.zalritia.datas.query.articles;

import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultipleValuable;
import fr.zalritia.datas.query.UniqueValuable;

@SuppressWarnings("WeakerAccess")
public class CategoryFilter extends ColumnFilter {

    private static final String CATEGORY_LINKING_TABLE = "articles_categories";
    private static final String CATEGORY_LINKING_TABLE_CATEGORY_ID = "id_catalogue_categorie";
    private static final String CATEGORY_FILTER_COL_NAME = "articles.id_article";

    public CategoryFilter(Long[] categoryIds){
        super(CATEGORY_FILTER_COL_NAME,new MultipleValuable(categoryIds));
    }

    public CategoryFilter(Long categFilter){
        super(CATEGORY_FILTER_COL_NAME, new UniqueValuable(categFilter));
    }

    @Override
    public String generateSqlitePart() {
        // An article matches if any of its rows in the linking table has a category id accepted by
        // the Valuable's text, which is appended right after the category id column.
        return getColName()+" in (select "+CATEGORY_LINKING_TABLE+".id_article from "+CATEGORY_LINKING_TABLE+" where "+CATEGORY_LINKING_TABLE+"."+CATEGORY_LINKING_TABLE_CATEGORY_ID+" "+getValuable().generateSqlitePart()+")";
    }

}
