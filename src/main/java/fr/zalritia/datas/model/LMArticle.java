package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMArticle extends LMBMetaModel implements Parcelable {

    private static final String EVT_ARTICLE = "article";
    public static final String SQL_TABLE = "articles";
    public static final String PRIMARY = "id_article";

    public static final String CHAMPS_EXTERNES = "champs_externes";
    public static final String CODE_BARRE1 = "code_barre1";
    public static final String CODE_BARRE2 = "code_barre2";
    public static final String DATE_DEBUT_DISPO = "date_debut_dispo";
    public static final String DATE_FIN_DISPO = "date_fin_dispo";
    public static final String DESCRIPTION = "description";
    public static final String GAIN_PTS_FIDELITE = "gain_pts_fidelite";
    public static final String GESTION_STOCK = "gestion_stock";
    public static final String ID_CATALOGUE_CATEORIE = "id_catalogue_categorie";
    public static final String ID_CATALOGUE_CATEORIES = "id_catalogue_categories";
    public static final String ID_DECLINAISON_GROUPE = "id_declinaison_groupe";
    public static final String ID_MARQUE = "id_marque";
    public static final String ID_VALORISATION = "id_valorisation";
    public static final String LISTE_COMPOSANTS = "liste_composants";
    public static final String LISTE_REAPPRO = "liste_reappro";
    public static final String LISTE_TAXES_ACHAT = "liste_taxes_achat";
    public static final String LISTE_TAXES_VENTE = "liste_taxes_vente";
    public static final String LIBELLE = "lib";
    public static final String MUST_BE_EDITED = "must_be_edited";
    public static final String NOTE_INTERNE = "note_interne";
    public static final String PA_HT = "pa_ht";
    public static final String PA_TTC = "pa_ttc";
    public static final String PRINCIPALS = "principals";
    public static final String PROMO_TYPE = "promo_type";
    public static final String PU_HT = "pu_ht";
    public static final String PU_HT_BARRE = "pu_ht_barre";
    public static final String PU_TTC = "pu_ttc";
    public static final String PU_TTC_BARRE = "pu_ttc_barre";
    public static final String QTE_NB_DECIMALES = "qte_nb_decimales";
    public static final String REFERENCE1 = "reference1";
    public static final String REFERENCE2 = "reference2";
    public static final String REF_ERP = "ref_erp";
    public static final String STATUT_DECLINAISON = "statut_declinaison";
    public static final String STATUT_DISPO = "statut_dispo";
    public static final String STOCK1 = "stock1";
    public static final String STOCK1_MIN = "stock1min";
    public static final String STOCK2 = "stock2";
    public static final String STOCK3 = "stock3";
    public static final String STOCK4 = "stock4";
    public static final String STOCK5 = "stock5";
    public static final String TARIF_NB_DECIMALES = "tarif_nb_decimales";


    /**
     * Rebuilds through the protected Parcel constructor, which reads back what the parent's
     * writeToParcel wrote.
     */
    public static final Creator<LMArticle> CREATOR = new Creator<LMArticle>() {
        @Override
        public LMArticle createFromParcel(Parcel source) {
            return new LMArticle(source);
        }

        @Override
        public LMArticle[] newArray(int size) {
            return new LMArticle[size];
        }
    };

    public LMArticle() {
        super();
    }

    public LMArticle(HashMap<String, Object> params) {
        super(params);
    }

    @Override
    public String[] getDBModel() {
        // The primary key, id_catalogue_categorie, id_catalogue_categories and principals are left
        // out of this list, although accessors or constants exist for some of them.
        return new String[]{
                LIBELLE, REFERENCE1, REFERENCE2, CODE_BARRE1, CODE_BARRE2, DESCRIPTION, NOTE_INTERNE,
                ID_MARQUE, PU_HT, PU_TTC, TARIF_NB_DECIMALES, LISTE_TAXES_VENTE,
                PU_HT_BARRE, PU_TTC_BARRE, PROMO_TYPE, GAIN_PTS_FIDELITE,
                PA_HT, PA_TTC, LISTE_TAXES_ACHAT,
                QTE_NB_DECIMALES, ID_VALORISATION, GESTION_STOCK, STOCK1, STOCK2, STOCK3, STOCK4, STOCK5, STOCK1_MIN,
                LISTE_REAPPRO, LISTE_COMPOSANTS, STATUT_DECLINAISON, ID_DECLINAISON_GROUPE, STATUT_DISPO,
                DATE_DEBUT_DISPO, DATE_FIN_DISPO, MUST_BE_EDITED, CHAMPS_EXTERNES, REF_ERP
        };
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // Returns whatever getAllDatas returns. LMAvisArticle, by contrast, copies it into a new
        // map.
        return getAllDatas();
    }

    /**
     * True only when pu_ttc_barre is not blank, is above zero and is greater than pu_ttc. Example:
     * pu_ttc 8 and pu_ttc_barre 10 give true, while pu_ttc_barre 0 or 8 gives false.
     */
    public boolean isPromo() {
        return !StringUtils.isBlank(getDataAsString(PU_TTC_BARRE)) &&
                getDataAsBigDecimal(PU_TTC_BARRE).compareTo(BigDecimal.ZERO) > 0 && getDataAsBigDecimal(PU_TTC).compareTo(getDataAsBigDecimal(PU_TTC_BARRE)) < 0;
    }

    /**
     * During a promotion this returns the struck-through price pu_ttc_barre, otherwise pu_ttc.
     * Example: 8 and 10 give 10.
     */
    public BigDecimal getNativePuProm() {
        if (isPromo())
            return getDataAsBigDecimal(PU_TTC_BARRE);
        return getDataAsBigDecimal(PU_TTC);
    }

    public BigDecimal getBasePromoAmt() {
        // The subtraction is done in double and then rounded to 2 decimals, half up. Example: 10.1
        // - 8 gives 2.0999999999999996, which becomes 2.10. With no promotion the result is zero.
        return isPromo() ? new BigDecimal(getDataAsBigDecimal(PU_TTC_BARRE).doubleValue() - getDataAsBigDecimal(PU_TTC).doubleValue()).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return EVT_ARTICLE;
    }

    public boolean isParent() {
        // The stored status is used as the regex and "2" as the text it must match, so a status of
        // "2" gives true.
        return "2".matches(getDataAsString(STATUT_DECLINAISON));
    }

    public boolean isChild() {
        // Same pattern test as isParent, with "1" as the text.
        return "1".matches(getDataAsString(STATUT_DECLINAISON));
    }

    public boolean isArticleDivers() {
        // Works with setMustBeEdited, which stores 1 for true, so setMustBeEdited(true) makes this
        // return true.
        return getDataAsInt(MUST_BE_EDITED) == 1;
    }

    /**
     * Returns the first sales tax whose ref_taxe starts with "TVA". If none matches, it returns a
     * new empty LMTaxe instead of null.
     */
    public LMTaxe getTVA() {
        String codeTax = getDataAsString(LISTE_TAXES_VENTE);
        List<LMTaxe> listTax = LMTaxe.fromString(codeTax);
        for (LMTaxe tax : listTax) {
            if (tax.getDataAsString("ref_taxe").startsWith("TVA")) {
                return tax;
            }
        }
        return new LMTaxe();
    }

    public List<LMTaxe> getTaxes() {
        // Parses the same string that setListeTaxesVente writes with LMTaxe.toString.
        return LMTaxe.fromString(getDataAsString(LISTE_TAXES_VENTE));
    }

    @Override
    public int getIdRefType() {
        // The status codes map as 1 to 8, 2 to 11, and any other value to 1.
        int type = getDataAsInt(STATUT_DECLINAISON);

        // 1 : article enfant (declinaison), 2 : article parent
        if (type == 1) {
            return 8;
        } else if (type == 2) {
            return 11;
        } else {
            return 1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing is added beyond the parent's data, so LMArticle(Parcel) only calls super(in).
        super.writeToParcel(dest, flags);
    }

    protected LMArticle(Parcel in) {
        super(in);
    }

    public void setLibelle(String libelle) {
        this.setData(LMArticle.LIBELLE, libelle);
    }

    public String getLibelle() {
        return getDataAsString(LMArticle.LIBELLE);
    }

    public void setReference1(String reference1) {
        this.setData(LMArticle.REFERENCE1, reference1);
    }

    public String getReference1() {
        return getDataAsString(LMArticle.REFERENCE1);
    }

    public void setReference2(String reference2) {
        this.setData(LMArticle.REFERENCE2, reference2);
    }

    public String getReference2() {
        return getDataAsString(LMArticle.REFERENCE2);
    }

    public long getIdCateg() {
        // Reads id_catalogue_categorie, the singular key, not id_catalogue_categories.
        return getDataAsLong(ID_CATALOGUE_CATEORIE);
    }

    public void setIdCatalogueCateg(long categ) {
        this.setData(ID_CATALOGUE_CATEORIE, categ);
    }

    public void setCategCategorie(LMCategArticle categArticle) {
        // Stores only the category's key value, not the category object.
        this.setIdCatalogueCateg(categArticle.getKeyValue());
    }

    public void setCodeBarre1(String codeBarre1) {
        this.setData(LMArticle.CODE_BARRE1, codeBarre1);
    }

    public String getCodeBarre1() {
        return getDataAsString(LMArticle.CODE_BARRE1);
    }

    public void setCodeBarre2(String codeBarre2) {
        this.setData(LMArticle.CODE_BARRE2, codeBarre2);
    }

    public String getCodeBarre2() {
        return getDataAsString(LMArticle.CODE_BARRE2);
    }


    public void setDescription(String description) {
        this.setData(LMArticle.DESCRIPTION, description);
    }

    public String getDescription() {
        return getDataAsString(LMArticle.DESCRIPTION);
    }

    public void setNoteInterne(String noteInterne) {
        this.setData(LMArticle.NOTE_INTERNE, noteInterne);
    }

    public String getNoteInterne() {
        return getDataAsString(LMArticle.NOTE_INTERNE);
    }

    public void setIdMarque(long idMarque) {
        this.setData(LMArticle.ID_MARQUE, idMarque);
    }

    public void setMarque(LMConstructeur marque) {
        // Stores only the brand's key value.
        this.setIdMarque(marque.getKeyValue());
    }

    public long getIdMarque() {
        return getDataAsLong(LMArticle.ID_MARQUE);
    }

    public void setPuTTC(BigDecimal puTTC) {
        this.setData(LMArticle.PU_TTC, puTTC);
    }

    public BigDecimal getPuTTC() {
        return getDataAsBigDecimal(LMArticle.PU_TTC);
    }

    public void setPuHT(BigDecimal puHT) {
        this.setData(LMArticle.PU_HT, puHT);
    }

    /**
     * Reads pu_ht even though the method name ends in HC.
     */
    public BigDecimal getPuHC() {
        return getDataAsBigDecimal(LMArticle.PU_HT);
    }

    public void setPuBarreTTC(BigDecimal puBarreHT) {
        // Writes to pu_ttc_barre, the TTC struck-through price that isPromo reads, whatever the
        // parameter name says.
        this.setData(LMArticle.PU_TTC_BARRE, puBarreHT);
    }

    public BigDecimal getPuBarreTTC() {
        return getDataAsBigDecimal(LMArticle.PU_TTC_BARRE);
    }

    public void setBarrePuHT(BigDecimal puBarreHT) {
        this.setData(LMArticle.PU_HT_BARRE, puBarreHT);
    }

    public BigDecimal getPuBarreHT() {
        return getDataAsBigDecimal(LMArticle.PU_HT_BARRE);
    }

    public void setPaTtc(BigDecimal paTtc) {
        this.setData(LMArticle.PA_TTC, paTtc);
    }

    public BigDecimal getPaTTC() {
        return getDataAsBigDecimal(LMArticle.PA_TTC);
    }

    public void setPaHt(BigDecimal paHt) {
        this.setData(LMArticle.PA_HT, paHt);
    }

    public BigDecimal getPaHT() {
        return getDataAsBigDecimal(LMArticle.PA_HT);
    }

    public void setListeTaxesVente(List<LMTaxe> taxes) {
        // Serializes the list to the string form that getTaxes and getTVA parse back.
        this.setData(LMArticle.LISTE_TAXES_VENTE, LMTaxe.toString(taxes));
    }

    public long getIdDeclinaisonGroupe() {
        return getDataAsLong(ID_DECLINAISON_GROUPE);
    }

    public void setGestionStock(boolean gestionStock) {
        // Stores the boolean itself, while setMustBeEdited stores 1 or 0.
        this.setData(LMArticle.GESTION_STOCK, (gestionStock));
    }

    public void setMustBeEdited(boolean mustBeEdited) {
        this.setData(LMArticle.MUST_BE_EDITED, (mustBeEdited ? 1 : 0));
    }

    public int getStock() {
        // Reads only stock1; stock2 to stock5 are not summed in.
        return getDataAsInt(LMArticle.STOCK1);
    }


}
