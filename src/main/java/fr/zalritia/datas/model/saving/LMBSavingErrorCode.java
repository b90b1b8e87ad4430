/*
 * Integer error codes used by LMBSavingException. Apart from the general codes 1 and 3, the tens
 * digit groups the codes by entity: 1x articles, 2x clients, 3x FOURNISSEUR, 4x article
 * categories, 5x MARQUE, 6x client categories and 7x FOURNISSEUR categories, with 81 for an
 * article photo linked to the wrong article.
 */
package fr.zalritia.datas.model.saving;

public class LMBSavingErrorCode {
    public static final int LMB_NEED_UPDATE = 1;
    public static final int CANT_CREATE_OTHER_VAT = 3;

    public static final int ARTICLE_MISSING_FIELD = 11;
    public static final int ARTICLE_WRONG_CATEG = 12;
    public static final int ARTICLE_WRONG_MARQUE = 13;
    public static final int ARTICLE_PHOTO_WRONG_ARTICLE = 81;

    public static final int CLIENT_MISSING_FIELDS = 21;
    public static final int CLIENT_WRONG_CIVILITE = 22;
    public static final int CLIENT_WRONG_FORME_JURIDIQUE = 23;
    public static final int CLIENT_WRONG_CATEG_CLIENT = 24;

    public static final int FOURNISSEUR_MISSING_FIELDS = 31;
    public static final int FOURNISSEUR_WRONG_CIVILITE = 32;
    public static final int FOURNISSEUR_WRONG_FORME_JURIDIQUE = 33;
    public static final int FOURNISSEUR_WRONG_FOURNISSEUR_CATEG = 34;

    public static final int CATEG_ARTICLE_MISSING_FIELDS = 41;
    public static final int CATEG_ARTICLE_WRONG_PARENT = 42;
    public static final int CATEG_ARTICLE_ORDER_OUT_OF_BOUNDS = 43;

    public static final int MARQUE_MISSING_LIB = 51;

    public static final int CLIENT_CATEGORIE_MISSING_LIB = 61;
    public static final int FOURNISSEUR_CATEGORIE_MISSING_LIB = 71;
}
