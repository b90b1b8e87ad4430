/*
 * Maintains two derived sets of fields on article categories: the arbre_gauche/arbre_droit links
 * and the ordre_general ranks. updateAllCategTree asks MetaFront, through a callback, for the
 * categories matching the ordre_general filter sorted by that order. The callback then splits the
 * sorted list recursively, so each middle element points to the middle element of its left and
 * right halves. This lays a balanced binary tree over the order. The two updateCategOrder
 * overloads shift ranks by one, reading synchronously through UIFront and writing each matched row
 * with updateInActiveDatabase.
 */
package fr.zalritia.core.model.utils;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.LessThanValuable;
import fr.zalritia.datas.query.MoreThanValuable;
import fr.zalritia.datas.query.SearchEngine;

import java.util.List;

public class CategArticleUtils {

    private static final String ORDER_CLAUSE = " ORDER BY catalogue_categories.ordre_general ASC";

    public static void updateAllCategTree(){
        LMBLog.d(CategArticleUtils.class.toString(), "Update of all LMBCategArticle tree");

        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("ordre_general", new MoreThanValuable(0)));
        // ORDER_CLAUSE goes after the where clause so the callback receives the list sorted by
        // ordre_general; updateCategTree depends on that order.
        String fullClause = searchEngine.generateWhereClause()+ORDER_CLAUSE;

        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void callback(List<LMBCategArticle> result) {
                updateCategTree(result);
            }
        }, LMBCategArticle.class, fullClause);
    }

    private static void updateCategTree(List<LMBCategArticle> categs){
        int size = categs.size();
        // Trace for five sorted items [a,b,c,d,e]: mid 2 gives root c with halves [a,b] and [d,e];
        // c links to b (left) and e (right). Each half of size 2 then makes its second item the
        // root with the first as left child. An empty list changes nothing.
        if(size > 2){
            int mid = size / 2;
            LMBCategArticle categ = categs.get(mid);

            List<LMBCategArticle> arbreG = categs.subList(0, mid);
            // subList returns views of the list, and the middle element is left out of both
            // halves.
            List<LMBCategArticle> arbreD = categs.subList(mid+ 1, size);

            // Each link uses index size/2 of its half, the same element the recursive call picks
            // as that half's root, so the links match the nodes set below.
            LMBCategArticle midG = arbreG.get(arbreG.size() / 2);
            LMBCategArticle midD = arbreD.get(arbreD.size() / 2);

            categ.setData("arbre_gauche", midG.getKeyValue());
            categ.setData("arbre_droit", midD.getKeyValue());

            LMBQueryExecutor.updateInActiveDatabase(categ, true);

            if(!arbreG.isEmpty()) {
                updateCategTree(arbreG);
            }
            if(!arbreD.isEmpty()) {
                updateCategTree(arbreD);
            }
        }else if(size == 2){
            // With two items, the second (higher order) becomes the root and the first its left
            // child; empty strings clear the other links.
            LMBCategArticle gauche  = categs.get(0);
            LMBCategArticle tete    = categs.get(1);

            tete.setData("arbre_gauche", gauche.getKeyValue());
            tete.setData("arbre_droit", "");

            gauche.setData("arbre_gauche", "");
            gauche.setData("arbre_droit", "");

            LMBQueryExecutor.updateInActiveDatabase(tete, true);
            LMBQueryExecutor.updateInActiveDatabase(gauche, true);
        }else if(size == 1){
            // A single category is a leaf, so both links are cleared.
            LMBCategArticle categ = categs.get(0);
            categ.setData("arbre_gauche", "");
            categ.setData("arbre_droit", "");
            LMBQueryExecutor.updateInActiveDatabase(categ, true);
        }

    }

    /**
     * Fait glisser d'un rang toutes les catégories au dessus de l'ordre donné.
     */
    public static void updateCategOrder(int order){
        // Each category matched by the ordre_general filter is raised by one, e.g. orders 5, 6, 7
        // become 6, 7, 8.
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("ordre_general", new MoreThanValuable(order, false)));
        List<LMBCategArticle> categs = UIFront.getListOf(new LMBSimpleSelect(LMBCategArticle.class, searchEngine.generateWhereClause()));

        // A null or empty result leaves the database untouched.
        if(categs != null && !categs.isEmpty()){
            for(LMBCategArticle categ : categs){
                categ.setData("ordre_general", categ.getDataAsInt("ordre_general")+1);
                LMBQueryExecutor.updateInActiveDatabase(categ, false);
            }
        }
    }

    /**
     * Décale d'un rang les catégories comprises entre l'ancien et le nouvel ordre.
     * flag vaut true si old < news : les catégories intermédiaires remontent (-1),
     * sinon elles descendent (+1) et les bornes inclusives sont permutées.
     */
    public static void updateCategOrder(int old, int news){
        // Example: moving 2 to 5 gives flag true, min 2, max 5, and each category matched between
        // them drops by one. Moving 5 to 2 gives the same bounds with both boundary flags swapped,
        // and each match rises by one.
        boolean flag = old < news;
        int min = Math.min(old, news);
        int max = Math.max(old, news);

        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("ordre_general", new MoreThanValuable(min, flag)));
        searchEngine.addFilter(new ColumnFilter("ordre_general", new LessThanValuable(max, !flag)));

        List<LMBCategArticle> categs = UIFront.getListOf(new LMBSimpleSelect(LMBCategArticle.class, searchEngine.generateWhereClause()));

        if(categs != null && !categs.isEmpty()){
            for(LMBCategArticle categ : categs){
                categ.setData("ordre_general", (flag ? categ.getDataAsInt("ordre_general")-1 : categ.getDataAsInt("ordre_general")+1));
                LMBQueryExecutor.updateInActiveDatabase(categ, false);
            }
        }
    }

}
