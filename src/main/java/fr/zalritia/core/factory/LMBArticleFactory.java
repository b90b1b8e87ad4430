/*
 * Turns article messages from the server into LMBArticle and LMBArticlePhoto objects, each wrapped
 * in an LMBMessageResult whose type (CREATED, UPDATED_CLEAR_EXTRAS, UPDATED_NOT_CLEAR_EXTRAS,
 * DELETED) tells the caller what to do with it. Every handler except create reads the entity key
 * from ref_externe and returns null when required fields are missing. Some work goes straight to
 * the database here: a variant article triggers MetaFront lookups that create or update its
 * variant group and the parent's link to it, delete removes the article's photos, and deleteImg
 * deletes the photo locally.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticleDeclinaison;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBArticleFactory implements LMBFactory<LMBArticle> {

    /**
     * These are the keys of the availability dates that create and update read back from the
     * copied datas and write again through setData.
     */
    private String DATE_DEBUT_DISPO = "date_debut_dispo";
    private String DATE_FIN_DISPO = "date_fin_dispo";

    public LMBMessageResult create(JSONObject obj) {
        LMBArticle article = new LMBArticle();
        article.setDatas(FactoryUtils.jsonToMap(obj));
        article.setData(DATE_DEBUT_DISPO, article.getData(DATE_DEBUT_DISPO));
        article.setData(DATE_FIN_DISPO, article.getData(DATE_FIN_DISPO));

        // statut_declinaison 1 marks a variant. The callback does not use the parent fetched by
        // id_article_parent; the lookup only triggers manageDeclinaison with the new article. This
        // method returns its CREATED result without using anything the callback produces.
        if(article.getDataAsInt("statut_declinaison") == 1){
            MetaFront.getById(new LMBRequestOneCallback<LMBArticle>() {
                @Override
                public void callback(LMBArticle result) {
                    manageDeclinaison(article, article.getDataAsLong("id_article_parent") , article.getDataAsString("criteres_declinaison"));
                }
            }, LMBArticle.class, article.getDataAsLong("id_article_parent"));
        }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, article);
    }

    /**
     * Each entry's libelle becomes a key and its valeur the value, e.g. [{libelle:Taille,
     * valeur:M}, {libelle:Couleur, valeur:Bleu}] gives {Taille=M, Couleur=Bleu}. A repeated
     * libelle keeps the last valeur, and an entry missing either field is logged and skipped.
     */
    private static Map<String, String> generateNewDeclinaisonsPairsFrom(JSONArray ja) {
        Map<String, String> criteresDeclinaisonJSON = new HashMap<>(0);

        final int length = ja.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject critere = ja.getJSONObject(i);

                String libelle = critere.getString("libelle");
                String valeur = critere.getString("valeur");

                criteresDeclinaisonJSON.put(libelle, valeur);

            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
        }

        return criteresDeclinaisonJSON;
    }

    /**
     * Looks up the variant group of the parent id. If one is found, the article is linked to it,
     * the group's criteria are updated with the new pairs, and both rows are updated. Otherwise a
     * new group holding the parent id and the pairs is saved, and its key is set on the article
     * and on the parent. Criteria text that isn't a JSON array only prints a stack trace, so no
     * group work is done.
     */
    private void manageDeclinaison(LMBArticle pArticle, long pIdArticleParent, String pCriteresDeclin) {

        SearchEngine engine = new SearchEngine();
        engine.addFilter(new ColumnFilter("id_article_parent", new UniqueValuable(pIdArticleParent)));

        try {
            final Map<String, String> newDeclin = generateNewDeclinaisonsPairsFrom(new JSONArrayParcelable(pCriteresDeclin));
            MetaFront.getListOf(new LMBRequestOneCallback<LMBArticleDeclinaison>() {
                @Override
                public void callback(LMBArticleDeclinaison declinaisons) {
                    pArticle.setData("id_declinaison_groupe", declinaisons.getKeyValue());
                    declinaisons.updateDeclinaison(newDeclin);

                    LMBQueryExecutor.updateInActiveDatabase(declinaisons, false);
                    LMBQueryExecutor.updateInActiveDatabase(pArticle, false);
                }

                @Override
                public void onNothingFound() {
                    LMBArticleDeclinaison declin = new LMBArticleDeclinaison();
                    declin.setData("id_article_parent", pIdArticleParent);
                    declin.setData("criteres_declinaison", newDeclin);
                    LMBQueryExecutor.saveInActiveDatabase(declin);
                    // The new group's key is read right after the save, so the save must have
                    // assigned it. The article is only given the id here; it is not updated in the
                    // database.
                    long idRealDeclin = declin.getKeyValue();
                    pArticle.setData("id_declinaison_groupe", idRealDeclin);
                    setParentDeclinaison(pIdArticleParent, idRealDeclin);
                }
            }, LMBArticleDeclinaison.class, engine.generateWhereClause());
        } catch (JSONException pE) {
            pE.printStackTrace();
        }
    }

    /**
     * Loads the parent by id and stores the group id on it with a database update.
     */
    private void setParentDeclinaison(long pIdParent, long pIdDeclinaison){
        MetaFront.getById(new LMBRequestOneCallback<LMBArticle>() {
            @Override
            public void callback(LMBArticle pArticle) {
                pArticle.setData("id_declinaison_groupe", pIdDeclinaison);
                LMBQueryExecutor.updateInActiveDatabase(pArticle, false);
            }
        }, LMBArticle.class, pIdParent);
    }

    /**
     * ref_lmb, id_article and url are read in that order, so any JSONException leaves a later one
     * at its default and the check below returns null. Values read without error go through even
     * if blank, and fichier is always set empty.
     */
    public LMBMessageResult createImg(JSONObject obj){
        String ref_lmb = "";
        long id_article = -1;
        String url = "";
        try {
            ref_lmb = obj.getString("ref_lmb");
            id_article = obj.getLong("id_article");
            url = obj.getString("url");
        } catch(JSONException e) {
            LMBLog.w("LMBArticleFactory", "createImg - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);

            if(StringUtils.isBlank(ref_lmb) || id_article == -1 || StringUtils.isBlank(url) ) {
                LMBLog.e("LMBArticleFactory", "ref_lmb " + ref_lmb + ", id_article " + id_article + ", url" + url + " : one of these params is not retrieved, returning null");
                return null;
            }
        }

        LMBArticlePhoto articlePhoto = new LMBArticlePhoto();
        articlePhoto.setData("ref_lmb", ref_lmb);
        articlePhoto.setData("url", url);
        articlePhoto.setData("fichier", "");
        articlePhoto.setData("id_article", id_article);

        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, articlePhoto );
    }

    /**
     * Only the key is set, from ref_externe, before the local delete; the DELETED result carries
     * that key-only photo.
     */
    public LMBMessageResult deleteImg(JSONObject obj){
        long ref_interne;
        try {
            ref_interne = obj.getLong("ref_externe");
        }catch(JSONException e){
            LMBLog.e("LMBArticleFactory", "deleteImg - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }
        LMBArticlePhoto article = new LMBArticlePhoto();
        article.setKeyValue(ref_interne);
        article.localDelete();

        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, article);
    }

    /**
     * Copies all fields, ref_externe included, then sets the key from ref_externe. The date keys
     * are written again as in create.
     */
    public LMBMessageResult update(JSONObject obj) {
        long ref_interne;
        try {
            ref_interne = obj.getLong("ref_externe");
        } catch (JSONException e) {
            LMBLog.e("LMBArticleFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMBArticle article = new LMBArticle();
        article.setDatas(FactoryUtils.jsonToMap(obj));
        article.setKeyValue(ref_interne);
        article.setData(DATE_DEBUT_DISPO, article.getData(DATE_DEBUT_DISPO));
        article.setData(DATE_FIN_DISPO, article.getData(DATE_FIN_DISPO));

        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_CLEAR_EXTRAS, article);
    }

    /**
     * The article is not deleted here, only returned as DELETED with its key. Its photos, found by
     * id_article equal to that key, are deleted locally in the callback.
     */
    public LMBMessageResult delete(JSONObject obj) {
        long ref_interne;
        try {
            ref_interne = obj.getLong("ref_externe");
        } catch (JSONException e) {
            LMBLog.e("LMBArticleFactory", "delete - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMBArticle article = new LMBArticle();
        article.setKeyValue(ref_interne);

        // On récupère et supprime les articles photo associé à l'article supprimé
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("id_article", new UniqueValuable(article.getKeyValue())));
        MetaFront.getListOf(new LMBRequestListCallback<LMBArticlePhoto>() {
            @Override
            public void callback(List<LMBArticlePhoto> result) {
                LMBLog.i("LMBArticleFactory", result.size() +" articlePhotos need to be delete");
                for (LMBArticlePhoto lmbArticlePhoto : result) {
                    lmbArticlePhoto.localDelete();
                }
            }
        }, LMBArticlePhoto.class, searchEngine.generateWhereClause());

        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, article);
    }

    /**
     * All five stocks and ref_externe are required; if any is missing, nothing is set and null is
     * returned. The result carries only the key and the stocks, under UPDATED_NOT_CLEAR_EXTRAS
     * rather than the UPDATED_CLEAR_EXTRAS used by update.
     */
    public LMBMessageResult updateStock(JSONObject pJSONObject){
        long ref_interne;
        long stock1;
        long stock2;
        long stock3;
        long stock4;
        long stock5;
        try {
            ref_interne = pJSONObject.getLong("ref_externe");
            stock1 = pJSONObject.getLong("stock1");
            stock2 = pJSONObject.getLong("stock2");
            stock3 = pJSONObject.getLong("stock3");
            stock4 = pJSONObject.getLong("stock4");
            stock5 = pJSONObject.getLong("stock5");
        } catch(JSONException e){
            LMBLog.e("LMBArticleFactory", "updateStock - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMBArticle article = new LMBArticle();
        article.setKeyValue(ref_interne);
        article.setData("stock1", stock1);
        article.setData("stock2", stock2);
        article.setData("stock3", stock3);
        article.setData("stock4", stock4);
        article.setData("stock5", stock5);

        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, article);
    }
}
