/*
 * Builds an SQL where-clause fragment on the articles table that selects the articles tied to one
 * article. These are the other variants in its variant group, the linked ids listed in
 * id_article2s, and its components. Each part is built from the article's data. Only the parts
 * that are requested by the flags and are non-empty get joined with OR. An empty string is
 * returned when no flag is set or no part applies.
 */
package fr.zalritia.core.model.utils;

import fr.zalritia.core.model.LMBArticle;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArticleUtils {

    /**
     * Construit une clause sélectionnant les articles associés (déclinaisons, liaisons, composants)
     * selon les options demandées, reliées par des OR.
     */
    public static String getAssociatedArticleWhereClauseFor(LMBArticle article, boolean declinaisons, boolean composants, boolean liaison) {
        String whereClause = "";
        if(declinaisons || composants || liaison){

            String declinaison = "";
            // -1 means the article has no variant group. The article itself is excluded, and only
            // rows with statut_declinaison 1 are kept.
            if(article.getDataAsLong("id_declinaison_groupe") != -1) {
                declinaison = "(articles.id_declinaison_groupe=" + article.getDataAsLong("id_declinaison_groupe")
                        + " AND articles.id_article<>" + article.getKeyValue()
                        + " AND articles.statut_declinaison= 1)";
            }

            String liaisons = "";
            if(StringUtils.isNotBlank(article.getDataAsString("id_article2s"))) {
                // id_article2s is inserted as it stands, so it must already be a comma-separated
                // id list.
                liaisons = "articles.id_article in (" + article.getDataAsString("id_article2s") + ")";
            }

            String composantsStr = "";
            List<Long> composantsIds = article.getComposantIds();
            if(!composantsIds.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (long composant : composantsIds) {
                    builder.append(composant).append(',');
                }

                // Drops the trailing comma: components 4 and 9 give "4,9" and then
                // "articles.id_article in (4,9)".
                builder.deleteCharAt(builder.length() - 1);
                composantsStr = "articles.id_article in (" + builder.toString() + ")";
            }

            // Example with declinaisons and composants true, variant group 3, key 10, components
            // [4, 9] and no links: "(articles.id_declinaison_groupe=3 AND articles.id_article<>10
            // AND articles.statut_declinaison= 1) OR articles.id_article in (4,9)".
            if( StringUtils.isNotBlank(declinaison) ||  StringUtils.isNotBlank(liaisons) || StringUtils.isNotBlank(composantsStr) ) {
                if( StringUtils.isNotBlank(declinaison) && declinaisons){
                    whereClause += declinaison;
                }

                if( StringUtils.isNotBlank(liaisons) && liaison){
                    // " OR " goes in only when an earlier part is already present, so the clause
                    // never starts with it.
                    if(StringUtils.isNotBlank(whereClause)){
                        whereClause += " OR ";
                    }
                    whereClause += liaisons;
                }

                if( StringUtils.isNotBlank(composantsStr) && composants){
                    if(StringUtils.isNotBlank(whereClause)){
                        whereClause += " OR ";
                    }
                    whereClause += composantsStr;
                }
            }
        }

        return whereClause;
    }
}
