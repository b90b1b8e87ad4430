/*
 * An article model that keeps its fields as keyed data inherited from LMArticle and turns that
 * data into database work. Before a save, checkParams validates the article and fills defaults.
 * The getExtra* methods turn JSON strings held in the data into rows for the links, categories,
 * characteristics and price tables, keyed by this article's id. After a save, onSaved creates or
 * enlarges the variant group according to statut_declinaison. Other helpers add the article to the
 * document held by CurrentDocumentHolder, queue stock, delete and update work through MetaFront,
 * manage photos and edit the VAT entry of liste_taxes_vente.
 */
package fr.zalritia.core.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.images.LMBImageSaver;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraSelect;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBArticle extends LMArticle implements SafeSaving {

    public static final String TAG = "LMBArticle";
    public static final String STOCK_LABEL_PREFIX = "stock";
    /**
     * Shared pseudo-article for a free amount, built once at class load: key -1, zero sale and
     * purchase prices, empty tax and component lists, 10 quantity decimals and must_be_edited set
     * to 1.
     */
    public static final LMBArticle ENCAISSEMENT_LIBRE;
    private List<LMBArticlePhoto> articlePhotos;

    static {
        ENCAISSEMENT_LIBRE = new LMBArticle();
        ENCAISSEMENT_LIBRE.setKeyValue(-1L);
        ENCAISSEMENT_LIBRE.setData("lib", "Encaissement libre");
        ENCAISSEMENT_LIBRE.setData("pu_ttc", "0.00");
        ENCAISSEMENT_LIBRE.setData("pu_ht", "0.00");
        ENCAISSEMENT_LIBRE.setData("description", "Encaissement libre");
        ENCAISSEMENT_LIBRE.setData("liste_taxes_vente", "[]");
        ENCAISSEMENT_LIBRE.setData("gain_pts_fidelite", "0");
        ENCAISSEMENT_LIBRE.setData("pa_ht", "0.00");
        ENCAISSEMENT_LIBRE.setData("pa_ttc", "0.00");
        ENCAISSEMENT_LIBRE.setData("liste_taxes_achat", "[]");
        ENCAISSEMENT_LIBRE.setData("qte_nb_decimales", 10);
        ENCAISSEMENT_LIBRE.setData("liste_composants", "[]");
        ENCAISSEMENT_LIBRE.setData("date_debut_dispo", "1970-01-01");
        ENCAISSEMENT_LIBRE.setData("must_be_edited", 1);
        ENCAISSEMENT_LIBRE.setData("id_valorisation", 1);
    }

    /**
     * Callbacks for addToCurrentDocument(listener); at most one is called per add, and result
     * codes other than the four checked there call none.
     */
    public interface OnAddingArticleToDocResult {
        void onArticleAddedOrUpdated();

        void onParentNotAdded();

        void onMustBeEdited();
    }

    public LMBArticle() {
        super();
    }

    public LMBArticle(HashMap<String, Object> params) {
        super(params);
    }

    /**
     * Acts only when gestion_stock reads true. stock1 is read as a float, reduced and stored back
     * as formatted text, then the row update is queued rather than run now. No lower bound is
     * applied: a stock1 of 1 decremented by 3 stores -2.
     */
    public void decrementStock1IfAllowedThenUpdate(float valueToDecrement) {
        boolean gestion = getDataAsBoolean("gestion_stock");
        if (gestion) {
            float stock1 = getDataAsFloat("stock1");
            setData("stock1", DisplayUtils.formatFloat(stock1 - valueToDecrement));
            MetaFront.queueUpdateOperation(this, false);
        }
    }

    /**
     * Table and column names for articles_tarifs; TARIFS is the data key whose JSON array
     * getExtraValuesTarifs turns into rows.
     */
    public static class TarifsArticles {
        public static final String TARIFS_TABLE = "articles_tarifs";
        public static final String ID_ARTICLE = "id_article";
        public static final String ID_TARIF = "id_tarif";
        public static final String QTE = "qte";
        public static final String PU_HT = "pu_ht";
        public static final String PU_TTC = "pu_ttc";
        public static final String LISTE_TAXES_VENTE = "liste_taxes_vente";
        public static final String TARIFS = "liste_tarifs";
    }

    /**
     * ID_CATALOGUE_MAIN_CATEGORIE and ID_CATALOGUE_CATEGORIE hold the same text, so the article's
     * main-category data key and the link-table column share one name. ID_CATALOGUE_CATEGORIES is
     * the data key for the extra categories read by parseNonMainCategs.
     */
    public static class CategoriesArticles {
        public static final String CATEGORIES_TABLE = "articles_categories";
        public static final String ID_ARTICLE = "id_article";
        public static final String PRINCIPAL = "principal";
        public static final String ID_CATALOGUE_CATEGORIES = "id_catalogue_categories";
        public static final String ID_CATALOGUE_MAIN_CATEGORIE = "id_catalogue_categorie";
        public static final String ID_CATALOGUE_CATEGORIE = "id_catalogue_categorie";
    }

    /**
     * CARACS is the data key holding a JSON array of objects with id_carac and valeur, one per
     * characteristic row.
     */
    public static class CaracteristiquesArticles {
        public static final String CARACTERISTIQUES_TABLE = "articles_caracs";
        public static final String VALUES = "values";
        public static final String ID_ARTICLE = "id_article";
        public static final String ID_CARAC = "id_carac";
        public static final String VALUE = "valeur";
        public static final String CARACS = "caracs";
        public static final String ID_CARACS = "id_caracs";

    }

    /**
     * LIAISONS is the data key holding the JSON array read by getExtraValuesLiaisons.
     */
    public static class LiaisonsArticles {
        public static final String LIAISONS_TABLE = "articles_liaisons";
        public static final String ID_ARTICLE = "id_article";
        public static final String ID_ARTICLE2 = "id_article2";
        public static final String ID_ARTICLE_LIAISON_TYPE = "id_article_liaison_type";
        public static final String LIAISONS = "liaisons";
    }

    /**
     * On a child article, criteres_declinaison holds [{libelle, valeur}]. In the group table the
     * same column holds [{libelle, valeurs:[...]}]. CRITERES_DECLINAISONS is read in the group
     * format by getCriteresDeclinaisons.
     */
    public static class DeclinaisonsGroupes {
        public static final String DECLINAISONS_GROUPE_TABLE = "articles_declinaisons_groupes";
        public static final String ID_DECLINAISON_GROUPE = "id_declinaison_groupe";
        public static final String ID_ARTICLE_PARENT = "id_article_parent";
        public static final String ID_ARTICLE_PARENTS = "id_article_parents";
        public static final String CRITERES_DECLINAISON = "criteres_declinaison";
        public static final String CRITERES_DECLINAISONS = "criteres_declinaisons";
    }

    /**
     * One row per variant article and criterion label, written by createDeclinaisonValueEntries.
     */
    public static class DeclinaisonsMembres {
        public static final String DECLINAISONS_MEMBRES_TABLE = "articles_groupes_declinaisons_membres";
        public static final String ID_DECLINAISON_GROUPE = "id_declinaison_groupe";
        public static final String ID_ARTICLE = "id_article";
        public static final String VALUE = "valeur";
        public static final String LIB_CHAMPS = "lib_champ";
    }

    /**
     * Percentage off the struck-through price: (1 - pu_ttc / pu_ttc_barre) * 100, rounded to two
     * places. Both prices pass through the getDataAsBigDecimal override below. With pu_ttc_barre
     * 20.00 and pu_ttc 15.00 this gives 25.00. A blank or zero barred price returns zero, which
     * also keeps the division from running on zero.
     */
    public BigDecimal getBasePromoPercent() {

        if (!StringUtils.isBlank(getDataAsString("pu_ttc_barre")) &&
                (getDataAsBigDecimal("pu_ttc_barre")).compareTo(BigDecimal.ZERO) != 0) {
            // Doubles are used for the division, and the final setScale absorbs their binary
            // error: 30 and 20 give 33.33.
            double max = getDataAsBigDecimal("pu_ttc_barre").doubleValue();
            double puTTC = getDataAsBigDecimal("pu_ttc").doubleValue();

            return new BigDecimal((1 - puTTC / max) * 100).setScale(2, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    public void addPhoto(final String uri) {
        String uri2 = uri;
        if (!uri2.startsWith("file://")) {
            uri2 = "file://" + uri2;
        }
        // The load is asynchronous; the photo row and the image file are written only in the
        // success callback, and other callbacks do nothing.
        LMBImageLoader.getInstance().loadImage(uri2, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The row is created with an empty url and a PNG mime type and saved before the
                // bitmap is handed to the image saver. A save failure is only printed, and the
                // image write still runs.
                LMBArticlePhoto articlePhoto = new LMBArticlePhoto();
                articlePhoto.setData("url", "");
                articlePhoto.setData("id_article", LMBArticle.this.getKeyValue());
                articlePhoto.setData("type_mime", "image/png");

                try {
                    ModelSaver.save(articlePhoto);
                } catch (LMBSavingException e) {
                    e.printStackTrace();
                }

                RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
                LMBImageSaver imageSaver = new LMBImageSaver(activeProfile, articlePhoto, loadedImage, true);
                imageSaver.executeSync();
            }
        });
    }

    /**
     * Returns null for a parent article. For a child it reads the variant group by
     * id_declinaison_groupe, then the article named by the group's id_article_parent. A
     * NullPointerException anywhere in these lookups is swallowed, so a missing group also yields
     * null.
     */
    public LMBArticle getArticleParent() {
        LMBArticle articleParent = null;
        try {
            if (!isParent()) {
                LMBArticleDeclinaison articleDeclinaison = UIFront.getById(new LMBSimpleSelectById<>(LMBArticleDeclinaison.class, getIdDeclinaisonGroupe()));
                articleParent = UIFront.getById(new LMBSimpleSelectById<>(LMBArticle.class, articleDeclinaison.getDataAsLong("id_article_parent")));
            }
        } catch (NullPointerException e) {
        }
        return articleParent;
    }

    /**
     * A child gets an empty list. Any other article queries the articles with statut_declinaison 1
     * and the same id_declinaison_groupe.
     */
    public List<LMBArticle> getChilds() {
        List<LMBArticle> childs;
        if (isChild()) {
            childs = new ArrayList<>(0);
        } else {
            SearchEngine declinaisons = new SearchEngine();
            declinaisons.addFilter(new ColumnFilter("statut_declinaison", new UniqueValuable(1L)));
            declinaisons.addFilter(new ColumnFilter("id_declinaison_groupe", new UniqueValuable(getIdDeclinaisonGroupe())));
            childs = UIFront.getListOf(new LMBSimpleSelect(LMBArticle.class, declinaisons.generateWhereClause()));
        }

        return childs;
    }

    @SuppressWarnings("ConstantConditions")
    public List<LMBArticlePhoto> getArticlePhotos() {
        SearchEngine s = new SearchEngine();
        s.addFilter(new ColumnFilter("id_article", new UniqueValuable(getKeyValue())));
        List<LMBArticlePhoto> result = UIFront.getListOf(new LMBSimpleSelect<LMBArticlePhoto>(LMBArticlePhoto.class, s.generateWhereClause()));
        return result;
    }

    public void setArticlePhotos(List<LMBArticlePhoto> articlePhotos) {
        this.articlePhotos = articlePhotos;
    }


    /**
     * Cet article est-il en phase avec une recherche portant sur la chaine en paramètre ?
     */
    @SuppressLint("DefaultLocale")
    public boolean isMatching(String s) {
        boolean match = false;
        s = s.toUpperCase();
        if (getDataAsString("lib").toUpperCase().contains(s) ||
                getDataAsString("reference1").toUpperCase().contains(s) ||
                getDataAsString("reference2").toUpperCase().contains(s) ||
                getDataAsString("code_barre1").toUpperCase().contains(s) ||
                getDataAsString("code_barre2").toUpperCase().contains(s) ||
                getDataAsString("description").toUpperCase().contains(s)
        ) {
            match = true;
        }

        return match;
    }

    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        List<LMBExtraInsert> extraInserts = new ArrayList<>();
        List<ContentValues> extraLiaisons = getExtraValuesLiaisons();
        List<ContentValues> extraCategs = getExtraValuesCategories();
        List<ContentValues> extraCaracs = getExtraValuesCaracs();
        List<ContentValues> extraTarifs = getExtraValuesTarifs();

        int size = extraLiaisons.size();
        for (int i = 0; i < size; i++) {
            extraInserts.add(new LMBExtraInsert(LiaisonsArticles.LIAISONS_TABLE, extraLiaisons.get(i)));
        }
        size = extraCategs.size();
        for (int i = 0; i < size; i++) {
            extraInserts.add(new LMBExtraInsert(CategoriesArticles.CATEGORIES_TABLE, extraCategs.get(i)));
        }
        size = extraCaracs.size();
        for (int i = 0; i < size; i++) {
            extraInserts.add(new LMBExtraInsert(CaracteristiquesArticles.CARACTERISTIQUES_TABLE, extraCaracs.get(i)));
        }
        size = extraTarifs.size();
        for (int i = 0; i < size; i++) {
            extraInserts.add(new LMBExtraInsert(TarifsArticles.TARIFS_TABLE, extraTarifs.get(i)));
        }

        return extraInserts;
    }


    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        List<LMBExtraUpdate> extraUpdates = new ArrayList<>();
        List<ContentValues> extraLiaisons = getExtraValuesLiaisons();
        List<ContentValues> extraCategs = getExtraValuesCategories();
        List<ContentValues> extraCaracs = getExtraValuesCaracs();
        List<ContentValues> extraTarifs = getExtraValuesTarifs();

        int size = extraLiaisons.size();
        for (int i = 0; i < size; i++) {
            extraUpdates.add(new LMBExtraUpdate(LiaisonsArticles.LIAISONS_TABLE, extraLiaisons.get(i), LiaisonsArticles.ID_ARTICLE, getKeyValue()));
        }
        size = extraCategs.size();
        for (int i = 0; i < size; i++) {
            extraUpdates.add(new LMBExtraUpdate(CategoriesArticles.CATEGORIES_TABLE, extraCategs.get(i), CategoriesArticles.ID_ARTICLE, getKeyValue()));
        }
        size = extraCaracs.size();
        for (int i = 0; i < size; i++) {
            extraUpdates.add(new LMBExtraUpdate(CaracteristiquesArticles.CARACTERISTIQUES_TABLE, extraCaracs.get(i), CaracteristiquesArticles.ID_ARTICLE, getKeyValue()));
        }
        size = extraTarifs.size();
        for (int i = 0; i < size; i++) {
            extraUpdates.add(new LMBExtraUpdate(TarifsArticles.TARIFS_TABLE, extraTarifs.get(i), TarifsArticles.ID_ARTICLE, getKeyValue()));
        }
        return extraUpdates;
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        List<LMBExtraDelete> extraDeletes = new ArrayList<>();
        extraDeletes.add(new LMBExtraDelete(LiaisonsArticles.LIAISONS_TABLE, LiaisonsArticles.ID_ARTICLE, getKeyValue()));
        extraDeletes.add(new LMBExtraDelete(CategoriesArticles.CATEGORIES_TABLE, CategoriesArticles.ID_ARTICLE, getKeyValue()));
        extraDeletes.add(new LMBExtraDelete(DeclinaisonsGroupes.DECLINAISONS_GROUPE_TABLE, DeclinaisonsGroupes.ID_DECLINAISON_GROUPE, DeclinaisonsGroupes.ID_DECLINAISON_GROUPE));
        extraDeletes.add(new LMBExtraDelete("articles", DeclinaisonsGroupes.ID_DECLINAISON_GROUPE, getDataAsLong(DeclinaisonsGroupes.ID_DECLINAISON_GROUPE)));
        extraDeletes.add(new LMBExtraDelete(CaracteristiquesArticles.CARACTERISTIQUES_TABLE, CaracteristiquesArticles.ID_ARTICLE, getKeyValue()));
        extraDeletes.add(new LMBExtraDelete(TarifsArticles.TARIFS_TABLE, TarifsArticles.ID_ARTICLE, getKeyValue()));
        return extraDeletes;
    }

    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        List<LMBExtraSelect> extraSelects = new ArrayList<>();
        extraSelects.add(new LMBExtraSelect(LiaisonsArticles.LIAISONS_TABLE, new String[]{LiaisonsArticles.ID_ARTICLE, LiaisonsArticles.ID_ARTICLE2, LiaisonsArticles.ID_ARTICLE_LIAISON_TYPE}, getKeyName(), LiaisonsArticles.ID_ARTICLE));
        extraSelects.add(new LMBExtraSelect(CategoriesArticles.CATEGORIES_TABLE, new String[]{CategoriesArticles.ID_ARTICLE, CategoriesArticles.ID_CATALOGUE_CATEGORIE, CategoriesArticles.PRINCIPAL}, getKeyName(), CategoriesArticles.ID_ARTICLE));
        extraSelects.add(new LMBExtraSelect(DeclinaisonsGroupes.DECLINAISONS_GROUPE_TABLE, new String[]{DeclinaisonsGroupes.ID_DECLINAISON_GROUPE, DeclinaisonsGroupes.ID_ARTICLE_PARENT, DeclinaisonsGroupes.CRITERES_DECLINAISON}, DeclinaisonsGroupes.ID_DECLINAISON_GROUPE, DeclinaisonsGroupes.ID_DECLINAISON_GROUPE));
        extraSelects.add(new LMBExtraSelect(CaracteristiquesArticles.CARACTERISTIQUES_TABLE, new String[]{CaracteristiquesArticles.ID_ARTICLE, CaracteristiquesArticles.ID_CARAC, CaracteristiquesArticles.VALUE}, getKeyName(), CaracteristiquesArticles.ID_ARTICLE));
        extraSelects.add(new LMBExtraSelect(TarifsArticles.TARIFS_TABLE, new String[]{TarifsArticles.ID_ARTICLE, TarifsArticles.ID_TARIF, TarifsArticles.QTE, TarifsArticles.PU_HT, TarifsArticles.PU_TTC, TarifsArticles.LISTE_TAXES_VENTE}, getKeyName(), TarifsArticles.ID_ARTICLE));
        return extraSelects;
    }

    /**
     * Nothing is produced for a blank value or the exact text "[]".
     */
    private List<ContentValues> getExtraValuesLiaisons() {
        List<ContentValues> extraInserts = new ArrayList<>();
        String liaisonTxt = getDataAsString(LiaisonsArticles.LIAISONS);
        if (StringUtils.isNotBlank(liaisonTxt) && !liaisonTxt.matches("\\[\\]")) {

            try {
                JSONArray liaisonsArray = new JSONArrayParcelable(liaisonTxt);
                for (int i = 0; i < liaisonsArray.length(); i++) {
                    JSONObject liaison = liaisonsArray.getJSONObject(i);
                    ContentValues values = new ContentValues(3);
                    // The JSON item's id_article is the linked article and goes into id_article2,
                    // while id_article gets this article's key. For example,
                    // {"id_article":7,"id_article_liaison_type":2} gives the row (key, 7, 2).
                    long id_article2 = liaison.getLong(LiaisonsArticles.ID_ARTICLE);
                    long id_liaison_type = liaison.getLong(LiaisonsArticles.ID_ARTICLE_LIAISON_TYPE);
                    values.put(LiaisonsArticles.ID_ARTICLE, getKeyValue());
                    values.put(LiaisonsArticles.ID_ARTICLE2, id_article2);
                    values.put(LiaisonsArticles.ID_ARTICLE_LIAISON_TYPE, id_liaison_type);
                    extraInserts.add(values);
                }
            } catch (JSONException e) {
                LMBLog.exception("Article", e.getMessage(), e);
            }

        }

        return extraInserts;
    }

    @Override
    public void onSaved(SQLiteDatabase database, long id) {
        super.onSaved(database, id);
        int statut_declinaison = getDataAsInt("statut_declinaison");

        if (statut_declinaison == 2) {
            generateDeclinaisonGroup(database, id);
        } else if (statut_declinaison == 1) {
            upgradeParentDeclinaisonGroup(database);
            createDeclinaisonValueEntries(database, id);
        }
    }

    /**
     * Parses this child's [{libelle, valeur}] criteria and inserts one member row per label. If
     * two entries share a label only the last value is kept. If the JSON cannot be parsed the
     * error is logged and no row is written.
     */
    private void createDeclinaisonValueEntries(SQLiteDatabase database, long id) {
        String newCriteres = getDataAsString(DeclinaisonsGroupes.CRITERES_DECLINAISON);

        Map<String, String> criteres;
        try {
            criteres = generateNewDeclinaisonsPairsFrom(new JSONArrayParcelable(newCriteres));
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
            return;
        }

        for (Iterator<String> iterator = criteres.keySet().iterator(); iterator.hasNext(); ) {
            String label = iterator.next();
            String value = criteres.get(label);
            ContentValues cv = new ContentValues(3);
            cv.put(DeclinaisonsMembres.ID_ARTICLE, id);
            cv.put(DeclinaisonsMembres.LIB_CHAMPS, label);
            cv.put(DeclinaisonsMembres.VALUE, value);
            database.insert(DeclinaisonsMembres.DECLINAISONS_MEMBRES_TABLE, null, cv);
        }

    }

    /**
     * The new group starts with an empty criteria array. SQLiteDatabase.insert returns -1 on
     * failure, and then the article is left without a group id. On success the group id is stored
     * on the article and its row is updated through the same database handle.
     */
    private void generateDeclinaisonGroup(SQLiteDatabase database, long id) {
        ContentValues values = new ContentValues(2);
        values.put(DeclinaisonsGroupes.ID_ARTICLE_PARENT, id);
        values.put(DeclinaisonsGroupes.CRITERES_DECLINAISON, new JSONArrayParcelable().toString());
        long idGrpDeclinaison = database.insert(DeclinaisonsGroupes.DECLINAISONS_GROUPE_TABLE, null, values);

        if (idGrpDeclinaison != -1) {
            setData(DeclinaisonsGroupes.ID_DECLINAISON_GROUPE, idGrpDeclinaison);
            QueryExecutor.update(database, this, false);
        }
    }

    /**
     * The parent id comes from id_article_parent, or from id_article_parents when the first reads
     * -1. When both read -1 there is no parent and nothing is done. The group is looked up by its
     * parent id, and is merged only if a row is found.
     */
    private void upgradeParentDeclinaisonGroup(SQLiteDatabase database) {
        long id_article_parent = getDataAsLong(DeclinaisonsGroupes.ID_ARTICLE_PARENT);
        long id_article_parents = getDataAsLong(DeclinaisonsGroupes.ID_ARTICLE_PARENTS);
        if (id_article_parent != -1 || id_article_parents != -1) {

            if (id_article_parent == -1) {
                id_article_parent = id_article_parents;
            }

            String req = "select " + DeclinaisonsGroupes.DECLINAISONS_GROUPE_TABLE + ".*" +
                    " from " + DeclinaisonsGroupes.DECLINAISONS_GROUPE_TABLE +
                    " where " + DeclinaisonsGroupes.DECLINAISONS_GROUPE_TABLE + "." + DeclinaisonsGroupes.ID_ARTICLE_PARENT + "=" + id_article_parent;
            Map<String, Object> result = QueryExecutor.rawSelectById(database, req);
            if (result != null && !result.isEmpty()) {
                updateParentDeclinaisonGroup(database, result, id_article_parent);
            }

        }

    }

    /**
     * A missing or non-numeric group id logs and returns before anything is written.
     */
    private void updateParentDeclinaisonGroup(SQLiteDatabase database, Map<String, Object> result, long id_article_parent) {
        Object idGroupDeclinaisonObj = result.get(DeclinaisonsGroupes.ID_DECLINAISON_GROUPE);
        long idGroupDeclinaison;

        try {
            idGroupDeclinaison = Long.parseLong(idGroupDeclinaisonObj.toString());
        } catch (NullPointerException | NumberFormatException e) {
            LMBLog.e("Declinaison", e.getMessage());
            return;
        }

        String criteres = String.valueOf(result.get(DeclinaisonsGroupes.CRITERES_DECLINAISON));
        String newCriteres = getDataAsString(DeclinaisonsGroupes.CRITERES_DECLINAISON);

        JSONArray criteresArray;
        try {
            JSONArray mainCriteresArray = new JSONArrayParcelable(criteres);
            JSONArray newCriteresArray = new JSONArrayParcelable(newCriteres);

            // Merges the group's criteria with this child's. A group with Taille [S, M] and a
            // child with Taille L and Couleur Rouge becomes Taille [S, M, L] and Couleur [Rouge].
            // Invalid JSON on either side logs and leaves the group unchanged.
            Map<String, String[]> mainDeclinaisonsPairs = generateMainDeclinaisonsPairsFrom(mainCriteresArray);
            Map<String, String> newDeclinaisonsPairs = generateNewDeclinaisonsPairsFrom(newCriteresArray);

            mainDeclinaisonsPairs = concatDeclinaisonPairs(mainDeclinaisonsPairs, newDeclinaisonsPairs);
            criteresArray = declinaisonPairsToArray(mainDeclinaisonsPairs);

        } catch (JSONException e) {
            LMBLog.e("Declinaison", e.getMessage());
            return;
        }

        ContentValues values = new ContentValues(1);
        values.put(DeclinaisonsGroupes.CRITERES_DECLINAISON, criteresArray.toString());

        // Rewrites the criteria of every group row with this parent id, then links this child to
        // the group by storing the group id and updating its row.
        database.update(
                DeclinaisonsGroupes.DECLINAISONS_GROUPE_TABLE,
                values,
                DeclinaisonsGroupes.DECLINAISONS_GROUPE_TABLE + "." + DeclinaisonsGroupes.ID_ARTICLE_PARENT + "=" + id_article_parent,
                null
        );

        setData(DeclinaisonsGroupes.ID_DECLINAISON_GROUPE, idGroupDeclinaison);
        QueryExecutor.update(database, this, false);
    }

    //Format
    //[{libelle:"criteres1", valeurs:[v1, v2, v3]}
    private static JSONArray declinaisonPairsToArray(Map<String, String[]> criteres) {
        // Criteria come out in HashMap key order, so their order in the JSON can differ from the
        // input. The order of the values inside each criterion is kept.
        Iterator<String> iterator = criteres.keySet().iterator();
        JSONArray array = new JSONArrayParcelable();

        while (iterator.hasNext()) {
            String critereLabel = iterator.next();
            String[] values = criteres.get(critereLabel);
            JSONArray valuesArray = new JSONArrayParcelable();
            for (int i = 0; i < values.length; i++) {
                valuesArray.put(values[i]);
            }
            JSONObject jsonItem = new JSONObjectParcelable();
            try {
                jsonItem.put("libelle", critereLabel);
                jsonItem.put("valeurs", valuesArray);

                array.put(jsonItem);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
        }
        return array;
    }

    /**
     * Modifies and returns mainCriteres itself. An unknown label gets a one-value array, an absent
     * value is appended to the end, and a value already listed leaves the array as it was.
     */
    private static Map<String, String[]> concatDeclinaisonPairs(Map<String, String[]> mainCriteres, Map<String, String> newCriteres) {
        Iterator<String> iterator = newCriteres.keySet().iterator();

        while (iterator.hasNext()) {
            String newCritereLabel = iterator.next();
            String newCritereValue = newCriteres.get(newCritereLabel);
            String[] mainCriteresValues = mainCriteres.get(newCritereLabel);
            if (mainCriteresValues == null) {
                mainCriteresValues = new String[]{newCritereValue};
            } else if (!ArrayUtils.contains(mainCriteresValues, newCritereValue)) {
                mainCriteresValues = ArrayUtils.add(mainCriteresValues, newCritereValue);
            }
            mainCriteres.put(newCritereLabel, mainCriteresValues);
        }
        return mainCriteres;
    }

    /**
     * Reads criteres_declinaisons in group format; text that is not a JSON array gives an empty
     * map instead of null.
     */
    public Map<String, String[]> getCriteresDeclinaisons() {
        Map<String, String[]> criteresValues = null;
        try {
            criteresValues = generateMainDeclinaisonsPairsFrom(new JSONArrayParcelable(getDataAsString(DeclinaisonsGroupes.CRITERES_DECLINAISONS)));
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
            criteresValues = new HashMap<>(0);
        }
        return criteresValues;
    }

    /**
     * Maps each libelle to its valeurs array. A label that appears again has its values appended
     * after the earlier ones, duplicates included. An item missing either field is logged and
     * skipped while the rest are kept.
     */
    public static Map<String, String[]> generateMainDeclinaisonsPairsFrom(JSONArray array) {
        int size = array.length();

        Map<String, String[]> declinaisonValues = new HashMap<>(0);

        for (int i = 0; i < size; i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                String label = item.getString("libelle");
                JSONArray values = item.getJSONArray("valeurs");
                String[] declinaisonsValues = declinaisonValues.get(label);
                if (declinaisonsValues == null) {
                    declinaisonsValues = new String[values.length()];
                    for (int j = 0; j < values.length(); j++) {
                        declinaisonsValues[j] = values.getString(j);
                    }
                } else {
                    declinaisonsValues = ArrayUtils.addAll(declinaisonsValues, values.join("|").split(Pattern.quote("|")));
                }
                declinaisonValues.put(label, declinaisonsValues);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
        }
        return declinaisonValues;
    }

    /**
     * Maps each libelle to its single valeur; a later entry with the same label overwrites the
     * earlier one, and malformed items are skipped.
     */
    private static Map<String, String> generateNewDeclinaisonsPairsFrom(JSONArray array) {
        int size = array.length();

        Map<String, String> declinaisonValues = new HashMap<>(0);

        for (int i = 0; i < size; i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                String label = item.getString("libelle");
                String value = item.getString("valeur");
                declinaisonValues.put(label, value);
            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
        }
        return declinaisonValues;
    }

    /**
     * The outer catch handles text that is not a JSON array, which returns nothing. The inner one
     * stops at the first bad item and keeps the rows built before it. For example,
     * [{"id_carac":4,"valeur":"Bleu"}] gives one row (4, key, "Bleu").
     */
    private List<ContentValues> getExtraValuesCaracs() {
        List<ContentValues> extraInserts = new ArrayList<>();

        try {
            String categsArrayStr = getDataAsString(CaracteristiquesArticles.CARACS);
            if (StringUtils.isNotBlank(categsArrayStr)) {
                JSONArray caracsArray = new JSONArrayParcelable(categsArrayStr);

                try {
                    int size = caracsArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject item = caracsArray.getJSONObject(i);
                        long id_carac = item.getLong(CaracteristiquesArticles.ID_CARAC);
                        String value = item.getString(CaracteristiquesArticles.VALUE);
                        ContentValues categsValues = new ContentValues(3);
                        categsValues.put(CaracteristiquesArticles.ID_CARAC, id_carac);
                        categsValues.put(CaracteristiquesArticles.ID_ARTICLE, getKeyValue());
                        categsValues.put(CaracteristiquesArticles.VALUE, value);
                        extraInserts.add(categsValues);
                    }
                } catch (JSONException e) {
                    LMBLog.e("JSONException", "Unable to parse caracs : " + e.getMessage());
                }
            }

        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
        }
        return extraInserts;
    }

    /**
     * Each price entry becomes a six-column row. qte is read as a long, and the prices and tax
     * list are kept as text. Blank data gives no rows, and a bad entry stops parsing with the
     * earlier rows kept.
     */
    private List<ContentValues> getExtraValuesTarifs() {
        List<ContentValues> extraInserts = new ArrayList<>();
        String tarifsTxt = getDataAsString(TarifsArticles.TARIFS);

        if (StringUtils.isNotBlank(tarifsTxt)) {
            try {
                JSONArray tarifsArray = new JSONArrayParcelable(tarifsTxt);
                for (int i = 0; i < tarifsArray.length(); i++) {
                    JSONObject tarif = tarifsArray.getJSONObject(i);
                    ContentValues values = new ContentValues(6);
                    long id_tarif = tarif.getLong(TarifsArticles.ID_TARIF);
                    long qte = tarif.getLong(TarifsArticles.QTE);
                    String pu_ht = tarif.getString(TarifsArticles.PU_HT);
                    String pu_ttc = tarif.getString(TarifsArticles.PU_TTC);
                    String listeTaxesVente = tarif.getString(TarifsArticles.LISTE_TAXES_VENTE);
                    values.put(TarifsArticles.ID_ARTICLE, getKeyValue());
                    values.put(TarifsArticles.ID_TARIF, id_tarif);
                    values.put(TarifsArticles.QTE, qte);
                    values.put(TarifsArticles.PU_HT, pu_ht);
                    values.put(TarifsArticles.PU_TTC, pu_ttc);
                    values.put(TarifsArticles.LISTE_TAXES_VENTE, listeTaxesVente);
                    extraInserts.add(values);
                }
            } catch (JSONException e) {
                LMBLog.exception("Article", e.getMessage(), e);
            }

        }

        return extraInserts;
    }

    /**
     * The main category, when its id is not -1, becomes a row with principal "1". Each id from the
     * extra list becomes a row with principal "0". The main id is not removed from the extra list,
     * so it can appear twice.
     */
    private List<ContentValues> getExtraValuesCategories() {
        List<ContentValues> extraInserts = new ArrayList<>();
        long id_catalogue_categorie = getDataAsLong(CategoriesArticles.ID_CATALOGUE_MAIN_CATEGORIE);
        if (id_catalogue_categorie != -1) {
            ContentValues mainCategValues = new ContentValues(3);
            mainCategValues.put(CategoriesArticles.ID_CATALOGUE_CATEGORIE, id_catalogue_categorie);
            mainCategValues.put(CategoriesArticles.ID_ARTICLE, getKeyValue());
            mainCategValues.put(CategoriesArticles.PRINCIPAL, "1");
            extraInserts.add(mainCategValues);
        }
        JSONArray categsArray = parseNonMainCategs();
        if (categsArray != null) {
            try {
                int size = categsArray.length();
                for (int i = 0; i < size; i++) {
                    long id_categ = categsArray.getLong(i);
                    ContentValues categsValues = new ContentValues(3);
                    categsValues.put(CategoriesArticles.ID_CATALOGUE_CATEGORIE, id_categ);
                    categsValues.put(CategoriesArticles.ID_ARTICLE, getKeyValue());
                    categsValues.put(CategoriesArticles.PRINCIPAL, "0");
                    extraInserts.add(categsValues);
                }
            } catch (JSONException e) {
                LMBLog.e("Article", "Unable to parse id catalogue categories : " + e.getMessage());
            }
        }
        return extraInserts;
    }

    /**
     * Returns null for blank data. A bracketed value is parsed as is, and a bare list such as
     * "3,5" is wrapped to "[3,5]". Text that still fails gives an empty array rather than null,
     * which the caller treats as no extra categories.
     */
    private JSONArray parseNonMainCategs() {
        String categsTxt = getDataAsString(CategoriesArticles.ID_CATALOGUE_CATEGORIES);
        JSONArray categsArray = null;
        if (StringUtils.isNotBlank(categsTxt)) {

            try {
                if (categsTxt.startsWith("[") && categsTxt.endsWith("]")) {
                    categsArray = new JSONArrayParcelable(categsTxt);
                } else {
                    categsArray = new JSONArrayParcelable("[" + categsTxt + "]");
                }

            } catch (JSONException e) {
                LMBLog.e("Article", "Unable to get id catalogue categories as content values : " + e.getMessage());
                categsArray = new JSONArrayParcelable();
            }

        }

        return categsArray;
    }

    /**
     * Only an ADDED result queues a save of the document; unlike the listener overload, an UPDATED
     * result queues nothing here.
     */
    public LMDocument.DOC_LINE_OPERATION_RESULT addToCurrentDocument() {
        LMDocument currentDocument = CurrentDocumentHolder.getInstance().getCurrentDocument();
        LMDocument.DOC_LINE_OPERATION_RESULT result = currentDocument.addDocLineStdImpl(this);

        if(result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED) {
            MetaFront.queueUpdateOperation(currentDocument, false);
        }
        return result;
    }

    /**
     * ADDED and UPDATED both queue the document update before notifying the listener. The two
     * refusal results map to their own callbacks.
     */
    public void addToCurrentDocument(OnAddingArticleToDocResult onAddingArticleToDocResult){
        LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
        LMDocument.DOC_LINE_OPERATION_RESULT result = doc.addDocLineStdImpl(this);
        if (result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
            MetaFront.queueUpdateOperation(doc, false);
            onAddingArticleToDocResult.onArticleAddedOrUpdated();
        } else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
            onAddingArticleToDocResult.onMustBeEdited();
        }else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE) {
            onAddingArticleToDocResult.onParentNotAdded();
        }

    }

    @Override
    public String toString() {
        return getDataAsString("lib");
    }

    /**
     * Each component object is read by this model's key name. A blank value gives an empty list,
     * and a bad item stops parsing with the earlier ids kept.
     */
    public List<Long> getComposantIds() {
        List<Long> ids = new ArrayList<>(0);
        if(!StringUtils.isBlank(getDataAsString("liste_composants"))){
            try {
                JSONArray array = new JSONArrayParcelable(getDataAsString("liste_composants"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    ids.add(item.getLong(getKeyName()));
                }
            } catch (JSONException e) {
                LMBLog.exception("Article", e.getMessage(), e);
            }
        }
        return ids;
    }
    /**
     * Sets stock1 locally and queues the article update. The stock id and value also go into an
     * LMBUpdateStock, whose event is queued only when the active profile is an LMBProfile. For
     * example, stock_value 12 stores stock1 as DisplayUtils.formatFloat(12).
     */
    public static void updateStockOf(LMBArticle article, long id_stock, float stock_value){
        article.setData("stock1", DisplayUtils.formatFloat(stock_value));
        MetaFront.queueUpdateOperation(article, false);

        LMBUpdateStock updateStock = new LMBUpdateStock(id_stock, article, stock_value);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, (LMBProfile) profile, updateStock);
            MetaFront.queueSaveOperation(event);
        }
    }

    /**
     * The Parcelable path adds no fields of its own: writing and the private Parcel constructor
     * both delegate to LMArticle, so the parcel layout is the base class's.
     */
    public final static Parcelable.Creator<LMBArticle> CREATOR = new Parcelable.Creator<LMBArticle>() {
        @Override
        public LMBArticle createFromParcel(Parcel in) {
            return new LMBArticle(in);
        }

        @Override
        public LMBArticle[] newArray(int size) {
            return new LMBArticle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    private LMBArticle(Parcel in) {
        super(in);
    }

    @Override
    public BigDecimal getDataAsBigDecimal(String key) {
        // Every result is rounded to two places, and 0.00 is the fallback. The current document's
        // client is dereferenced on each call, whatever the key, so a current document with a
        // client is needed.
        BigDecimal bigDecimal = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);

        //Gestion du liste de prix.
        if(CurrentDocumentHolder.getInstance().getCurrentDocument().getClient().hasSpecialTarif() && key.equals("pu_ttc")){
            // With a special-tariff client, pu_ttc is taken from the comma lists pu_ttcs and
            // id_tarifs paired by position. For example, pu_ttcs "10.5,9", id_tarifs "1,2" and
            // client id_tarif "2" give 9.00. If no tariff matches, 0.00 is returned rather than
            // the stored pu_ttc.
            List<String> listePU =Arrays.asList( getDataAsString("pu_ttcs").split(","));
            List<String> listeTarifs =Arrays.asList( getDataAsString("id_tarifs").split(","));
            for (int i = 0, listePUSize = listePU.size(); i < listePUSize; i++) {
                if (listeTarifs.get(i).equals(CurrentDocumentHolder.getInstance().getCurrentDocument().getClient().getDataAsString("id_tarif"))) {
                    bigDecimal = new BigDecimal(listePU.get(i)).setScale(2, RoundingMode.HALF_UP);
                    return bigDecimal;
                }
            }

            return bigDecimal;
        }

        // Other keys: the stored value, or "0.00" when absent, is parsed; non-numeric text is
        // ignored and leaves 0.00.
        try {
            bigDecimal = new BigDecimal(getData(key, bigDecimal.toPlainString()).toString())
                    .setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException ignored) {
        }

        return bigDecimal;
    }

    @SuppressWarnings("ConstantConditions")
    public void deleteArticle() {
        List<LMBArticlePhoto> articlePhotos = getArticlePhotos();
        for (LMBArticlePhoto articlePhoto : articlePhotos) {
            articlePhoto.localDelete();
        }
        LMBQueryExecutor.deleteInActiveDatabase(this);
        if(RoverCashConfig.Profiles.getActiveProfile() instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.DELETE, (LMBProfile) RoverCashConfig.Profiles.getActiveProfile(), this);
            MetaFront.queueSaveOperation(event);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public LMBCategArticle getCateg() {
        LMBCategArticle categArticle = UIFront.getById(new LMBSimpleSelectById<>(LMBCategArticle.class, getIdCateg()));
        return categArticle;
    }

    @SuppressWarnings("ConstantConditions")
    public LMBConstructeur getMarque() {
        LMBConstructeur marque = UIFront.getById(new LMBSimpleSelectById<>(LMBConstructeur.class, getIdMarque()));
        return marque;
    }

    @Override
    public void checkParams() throws LMBSavingException {

        if( StringUtils.isBlank(getDataAsString("lib")) ||
                (StringUtils.isBlank(getDataAsString("pu_ttc")) &&
                StringUtils.isBlank(getDataAsString("pu_ht")) ) ||
                StringUtils.isBlank(getDataAsString("id_catalogue_categorie"))){

            throw new LMBSavingException(11);
        }
        if(getCateg() == null){
            throw new LMBSavingException(12);
        }
        // For an existing article, every category link row is set to the current category at once.
        // This happens before the brand check, so it stays in effect even when error 13 follows.
        if(getKeyValue() > 0) {
            SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase(RoverCashConfig.Profiles.getActiveProfile());
            db.execSQL("update " + CategoriesArticles.CATEGORIES_TABLE + " set "
                    + CategoriesArticles.ID_CATALOGUE_CATEGORIE + " = " + getIdCateg()
                    + " where " + CategoriesArticles.ID_ARTICLE + " = " + getKeyValue());
        }
        if(getIdMarque() > 0 && getMarque() == null){
            throw new LMBSavingException(13);
        }
        // Each price goes through getDataAsBigDecimal, so it is stored rounded to two decimals,
        // and a blank or non-numeric value becomes 0.00.
        setData("pu_ttc", getDataAsBigDecimal("pu_ttc"));
        setData("pu_ht", getDataAsBigDecimal("pu_ht"));
        setData("pa_ht", getDataAsBigDecimal("pa_ht"));
        setData("pa_ttc", getDataAsBigDecimal("pa_ttc"));
        if(StringUtils.isBlank(getDataAsString("must_be_edited"))){
            setData("must_be_edited", 0);
        }
        if(StringUtils.isBlank(getDataAsString("gestion_stock"))){
            setData("gestion_stock", true);
        }
        if(StringUtils.isBlank(getDataAsString("stock1"))){
            setData("stock1", 0);
        }
        if(StringUtils.isBlank(getDataAsString("stock2"))){
            setData("stock2", 0);
        }
        if(StringUtils.isBlank(getDataAsString("stock3"))){
            setData("stock3", 0);
        }
        if(StringUtils.isBlank(getDataAsString("stock4"))){
            setData("stock4", 0);
        }
        if(StringUtils.isBlank(getDataAsString("stock5"))){
            setData("stock5", 0);
        }
        if(StringUtils.isBlank(getDataAsString("pa_ht"))){
            setData("pa_ht", new BigDecimal(0));
        }
        if(StringUtils.isBlank(getDataAsString("date_debut_dispo"))){
            // A missing availability date defaults to the current date, in the format used for
            // requests.
            setData("date_debut_dispo", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        }
        if(StringUtils.isBlank(getDataAsString("id_valorisation"))){
            setData("id_valorisation", -1);
        }
        if(StringUtils.isBlank(getDataAsString("statut_declinaison"))){
            setData("statut_declinaison", "");
        }
        if(StringUtils.isBlank(getDataAsString("gain_pts_fidelite"))){
            setData("gain_pts_fidelite", 0);
        }
    }

    /**
     * A null tax is ignored. The last tax whose ref_taxe starts with "TVA" is replaced in place;
     * with none, the new tax goes first. For example, [TVA20, ECO] becomes [TVA5.5, ECO], and
     * [ECO] becomes [TVA5.5, ECO].
     */
    public void upsertTVA(LMTaxe tva) {
        if(tva != null) {
            String taxStr = getDataAsString("liste_taxes_vente");
            List<LMTaxe> taxes = LMTaxe.fromString(taxStr);
            LMTaxe currentAppliedVAT = null;
            for (int i = 0; i < taxes.size(); i++) {
                LMTaxe tax = taxes.get(i);
                if (tax.getDataAsString("ref_taxe").startsWith("TVA")) {
                    currentAppliedVAT = tax;
                }
            }
            if (currentAppliedVAT != null) {
                int index = taxes.indexOf(currentAppliedVAT);
                taxes.set(index, tva);
            } else {
                taxes.add(0, tva);
            }
            setData("liste_taxes_vente", LMTaxe.toJSONArray(taxes));
        }
    }

    /**
     * Removes only the last tax whose ref_taxe starts with "TVA"; with none, liste_taxes_vente is
     * left untouched.
     */
    public void removeTVA() {
        String taxStr = getDataAsString("liste_taxes_vente");
        List<LMTaxe> taxes = LMTaxe.fromString(taxStr);
        LMTaxe currentAppliedTVA = null;
        for (int i = 0; i < taxes.size(); i++) {
            LMTaxe tax = taxes.get(i);
            if (tax.getDataAsString("ref_taxe").startsWith("TVA")) {
                currentAppliedTVA = tax;
            }
        }
        if (currentAppliedTVA != null) {
            taxes.remove(currentAppliedTVA);
            setData("liste_taxes_vente", LMTaxe.toJSONArray(taxes));
        }
    }

}
