/*
 * Describes an article category row of catalogue_categories, with a label, a parent category id,
 * tree bounds, depth, general order and an active flag, plus typed getters and setters over the
 * base-class data. Unlike the characteristic and civility models, it returns an event model name
 * and passes all its stored data as parameters. Parcel handling is delegated to the base class.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

public class LMCategArticle extends LMBMetaModel {

    public static final String SQL_TABLE = "catalogue_categories", ID_CATALOGUE_CATEGORIE = "id_catalogue_categorie", LIBELLE = "lib", PARENT_ID_CATALOGUE_CATEGORIE = "parent_id_catalogue_categorie", ARBRE_GAUCHE = "arbre_gauche", ARBRE_DROIT = "arbre_droit", PROFONDEUR = "profondeur", ORDRE_GENERAL = "ordre_general", ACTIF = "actif";

    private static final String EVT_MODEL_NAME = "categorie_article";

    @Override
    public String getKeyName() {
        return ID_CATALOGUE_CATEGORIE;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public int getIdRefType() {
        return 2;
    }

    /**
     * Hands back getAllDatas as it is, so every stored column, not a filtered subset, is sent as
     * parameters.
     */
    @Override
    public Map<String, Object> getParams() {
        return getAllDatas();
    }

    @Override
    public String[] getDBModel() {
        return new String[]{LIBELLE, PARENT_ID_CATALOGUE_CATEGORIE, ARBRE_GAUCHE, ARBRE_DROIT, PROFONDEUR, ORDRE_GENERAL, ACTIF};
    }

    @Override
    public String toString() {
        return getDataAsString(LIBELLE);
    }


    public LMCategArticle() {
    }


    public LMCategArticle(HashMap<String, Object> params) {
        super(params);
    }

    protected LMCategArticle(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Android rebuilds categories from a Parcel through this creator, which calls the protected
     * Parcel constructor.
     */
    public final static Creator<LMCategArticle> CREATOR = new Creator<LMCategArticle>() {
        @Override
        public LMCategArticle createFromParcel(Parcel source) {
            return new LMCategArticle(source);
        }

        @Override
        public LMCategArticle[] newArray(int size) {
            return new LMCategArticle[size];
        }
    };




    public void setLibelle(String lib) {
        setData(LIBELLE, lib);
    }

    public String getLibelle() {
        return getDataAsString(LIBELLE);
    }

    public void setOrdreGeneral(int ordre) {
        setData(ORDRE_GENERAL, ordre);
    }

    public int getOrdreGeneral() {
        return getDataAsInt(ORDRE_GENERAL);
    }

    /**
     * Stores the parent's key value as this category's parent id; a null parent throws a
     * NullPointerException.
     */
    public void setCategParent(LMCategArticle categ) {
        setData(PARENT_ID_CATALOGUE_CATEGORIE, categ.getKeyValue());
    }

    public void setCategParent(long id) {
        setData(PARENT_ID_CATALOGUE_CATEGORIE, id);
    }

    /**
     * Reads the parent category id, as set by either setCategParent overload, back as a long.
     */
    public long getArticleParentId(){
        return getDataAsLong(PARENT_ID_CATALOGUE_CATEGORIE);
    }

    public int getProfondeur() {
        return getDataAsInt(PROFONDEUR);
    }

}
