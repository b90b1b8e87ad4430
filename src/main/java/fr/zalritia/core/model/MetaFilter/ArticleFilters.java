/*
 * Holds a fixed list of five article filters, created once in a static block. Each filter is an
 * anonymous LMBArticleFilter with a number and a label. Each decides membership in matches(model)
 * from the article's own data, or, for favourites, from ListFavorisHolder's current list. Every
 * matches(model, term) returns true, so a term never narrows the result. getAll hands out the
 * shared list itself, so every caller works on the same instance.
 */
package fr.zalritia.core.model.MetaFilter;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBFavoris;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArticleFilters {

    private static final List<LMBArticleFilter> ARTICLE_FILTERS = new ArrayList<>(6);

    static {
        ARTICLE_FILTERS.add(new LMBArticleFilter(1, "Articles en stock") {

            @Override
            public boolean matches(LMBArticle model) {
                int stock1 = model.getDataAsInt("stock1");
                int stock2 = model.getDataAsInt("stock2");
                int stock3 = model.getDataAsInt("stock3");
                int stock4 = model.getDataAsInt("stock4");
                int stock5 = model.getDataAsInt("stock5");
                // Matches when any one of the five stock columns is positive. For example, stock1
                // = 0 and stock3 = 2 matches, while all zero or negative does not.
                return stock1 > 0 || stock2 > 0 || stock3 > 0 || stock4 > 0 || stock5 > 0;
            }

            @Override
            public boolean matches(LMBArticle model, String term) {
                return true;
            }
        });
        ARTICLE_FILTERS.add(new LMBArticleFilter(2, "Articles nouveaux") {

            @Override
            public boolean matches(LMBArticle model) {
                String date_debut_dispo = model.getDataAsString("date_debut_dispo");
                SimpleDateFormat dateFormat = LMBDateFormatters.getFormatterForRequest();
                Date date;
                try {
                    date = dateFormat.parse(date_debut_dispo);
                } catch (ParseException e) {
                    // A date that cannot be parsed excludes the article instead of failing the
                    // whole filtering.
                    return false;
                }
                // Whole days elapsed are counted by integer division. So 6 days 23 hours counts as
                // 6 and matches, and a start date in the future gives a negative count, which also
                // matches.
                Date today = Calendar.getInstance().getTime();
                // available for less than 7 days
                return ((today.getTime() - date.getTime()) / (1000 * 60 * 60 * 24)) < 7;
            }

            @Override
            public boolean matches(LMBArticle model, String term) {
                return true;
            }

        });
        ARTICLE_FILTERS.add(new LMBArticleFilter(3, "Articles en promotion") {

            @Override
            public boolean matches(LMBArticle model) {
                String promo_type = model.getDataAsString("promo_type");
                return StringUtils.isNotBlank(promo_type);
            }

            @Override
            public boolean matches(LMBArticle model, String term) {
                return true;
            }

        });
        ARTICLE_FILTERS.add(new LMBArticleFilter(4, "Articles favoris") {
            @Override
            public boolean matches(LMBArticle model) {
                // Scans the holder's favourites, read again on each call, comparing the article
                // key to each favourite's id_article. An empty list gives false.
                List<LMBFavoris> favoris = ListFavorisHolder.getInstance().getList();
                for (LMBFavoris fav : favoris) {
                    if (model.getKeyValue() == (fav.getDataAsLong("id_article"))) {

                        return true;
                    }
                }

                return false;
            }

            @Override
            public boolean matches(LMBArticle model, String term) {
                return true;
            }

        });
        ARTICLE_FILTERS.add(new LMBArticleFilter(5, "Tous") {

            @Override
            public boolean matches(LMBArticle model) {
                return true;
            }

            @Override
            public boolean matches(LMBArticle model, String term) {
                return true;
            }

        });
    }

    public static List<LMBArticleFilter> getAll() {
        return ARTICLE_FILTERS;
    }
}
