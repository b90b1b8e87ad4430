/*
 * Models one article line of a document: an article, a unit price including tax, a quantity, a
 * discount, a comment, a label and the applied taxes. The taxes are held twice, as the taxes list
 * and as its JSON text detailTaxes. The tax-free price pu_ht is recomputed from pu_ttc and the
 * list whenever the price or the taxes change. completeMapForPersistency turns the line into
 * column values with derived totals, and isSameAs decides whether two lines match.
 */
package fr.zalritia.datas.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class LMBDocLineStandard extends LMBDocLine {


    /**
     * Column keys also used by document classes that declare line columns, such as
     * LMBlc.getDocLineDBModel, so changing a value changes the stored column name.
     */
    public static final String COMMENTAIRE = "commentaire";
    public static final String PU_TTC = "pu_ttc";
    public static final String PU_HT = "pu_ht";
    public static final String LIBELLE_ITEM = "lib";
    public static final String ID_ARTICLE = "id_article";
    public static final String DETAIL_TAXES = "detail_taxes";
    public static final String DETAIL_REMISES = "detail_remises";
    public static final String QUANTITE = "qte";
    public static final String MONTANT_HT = "montant_ht";
    public static final String MONTANT_TTC = "montant_ttc";
    public static final String MONTANT_ACHAT_HT = "montant_achat_ht";
    public static final String MONTANT_ACHAT_TTC = "montant_achat_ttc";
    /**
     * Rebuilds a line through the protected Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<LMBDocLineStandard> CREATOR = new Parcelable.Creator<LMBDocLineStandard>() {
        @Override
        public LMBDocLineStandard createFromParcel(Parcel source) {
            return new LMBDocLineStandard(source);
        }

        @Override
        public LMBDocLineStandard[] newArray(int size) {
            return new LMBDocLineStandard[size];
        }
    };

    //Ligne Article
    private LMArticle article;
    private BigDecimal pu_ttc;
    private BigDecimal pu_ht;
    private float quantity;
    private LMBRemise remise;
    private String detailTaxes;
    private List<LMTaxe> taxes;
    private String comment;
    private String libelle;

    /**
     * article and taxes must not be null, because the label is read from the article and the list
     * is serialised at once. Both tax forms are set before updatePuHtValue, which derives pu_ht
     * from the list.
     */
    public LMBDocLineStandard(LMArticle article, BigDecimal pu_ttc, float quantity, LMBRemise remise, String comment, List<LMTaxe> taxes) {
        super();
        this.article = article;
        this.pu_ttc = pu_ttc;
        this.quantity = quantity;
        this.remise = remise;
        this.comment = comment;
        this.libelle = article.getDataAsString(LIBELLE_ITEM);
        this.taxes = taxes;
        this.detailTaxes = LMTaxe.toJSONArray(taxes).toString();
        updatePuHtValue();
    }

    public LMArticle getArticle() {
        return article;
    }

    public void setArticle(LMArticle article) {
        this.article = article;
    }

    public BigDecimal getPuTtc() {
        return pu_ttc;
    }

    public void setPuTtc(BigDecimal value){
        this.pu_ttc = value;
        updatePuHtValue();
    }

    public List<LMTaxe> getTaxes() {
        return taxes;
    }

    public void setLibelle(String libel){
        this.libelle = libel;
    }

    public String getLibelle(){
        return libelle;
    }

    /**
     * Uses the taxes list, not detailTaxes, so the list must already hold the new taxes when this
     * runs.
     */
    private void updatePuHtValue() {
        this.pu_ht = Maths.getHTOf(pu_ttc, getTaxes());
    }

    public String getDetailTaxes() {
        return detailTaxes;
    }

    public LMTaxe getArticleTva() {
        return article.getTVA();
    }

    /**
     * Removes the last tax flagged by isTva from the very list object held in taxes, so any other
     * holder of that list sees the removal. With no VAT nothing changes; otherwise setTaxes
     * rewrites detailTaxes and pu_ht.
     */
    public void removeTva() {
        List<LMTaxe> taxes = getTaxes();
        int lastTva = -1;
        for (int i = 0; i < taxes.size(); i++) {
            if (taxes.get(i).isTva()) {
                lastTva = i;
            }
        }
        if(lastTva>=0) {
            taxes.remove(lastTva);
            setTaxes(taxes);
        }
    }

    /**
     * A null tva is ignored. The list is parsed afresh from detailTaxes, and the last tax whose
     * ref_taxe starts with TVA is replaced in place; otherwise the new VAT goes first. For example
     * [TVA5, ECO] with TVA20 becomes [TVA20, ECO], and [ECO] becomes [TVA20, ECO].
     */
    public void upsertTVA(LMTaxe tva){
        if(tva != null){
            List<LMTaxe> taxes = LMTaxe.fromString(detailTaxes);
            LMTaxe currentAppliedVAT = null;
            for(int i=0; i<taxes.size(); i++){
                LMTaxe taxe = taxes.get(i);
                if(taxe.getDataAsString("ref_taxe").startsWith("TVA")){
                    currentAppliedVAT = taxe;
                }
            }
            if(currentAppliedVAT != null){
                taxes.set(taxes.indexOf(currentAppliedVAT), tva);
            } else {
                taxes.add(0, tva);
            }
            setTaxes(taxes);
        }
    }

    /**
     * The field is assigned before setDetailTaxes because that call recomputes pu_ht from the
     * field.
     */
    public void setTaxes(List<LMTaxe> taxes) {
        this.taxes = taxes;
        setDetailTaxes(LMTaxe.toJSONArray(taxes).toString());
    }

    /**
     * As a side effect it replaces the taxes field with a list parsed from detailTaxes. It returns
     * the first tax whose ref_taxe starts with TVA, or an empty LMTaxe when none matches, so it
     * never returns null.
     */
    public LMTaxe getTva() {
        taxes = LMTaxe.fromString(detailTaxes);
        if(taxes != null) {
            for(LMTaxe taxe : taxes) {
                if(taxe.getDataAsString("ref_taxe").startsWith("TVA")) {
                    return taxe;
                }
            }
        }
        return new LMTaxe();
    }

    public BigDecimal getPuHt() {
        return pu_ht;
    }

    public Float getQuantity() {
        return this.quantity;
    }

    public void setQuantity(Float qty) {
        this.quantity = qty;
    }

    /**
     * Only the text changes here; pu_ht is still derived from the taxes list, and setTaxes keeps
     * both forms in step.
     */
    public void setDetailTaxes(String detailTaxes) {
        this.detailTaxes = detailTaxes;
        updatePuHtValue();
    }

    /**
     * A missing discount is replaced by LMBRemise.ZERO and stored, so later reads of the field see
     * it too.
     */
    public LMBRemise getRemise() {
        if(remise == null){
            remise = LMBRemise.ZERO;
        }
        return remise;
    }

    public void setRemise(LMBRemise remise){
       this.remise = remise;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Reads the remise field directly, so the ZERO default of getRemise is not applied here. The
     * TTC total comes from Maths.getSumOf with the discount amount. The HT total applies the
     * discount percentage to pu_ht in double arithmetic: pu_ht 10, a 20 % discount and quantity 3
     * give 8 per unit and montant_ht 24.
     */
    @Override
    public Map<String, Object> completeMapForPersistency(LMDocument document, Map<String, Object> map) {


        BigDecimal montantTTC = Maths.getSumOf(pu_ttc, quantity, remise.getRemiseAmt(false));
        BigDecimal puHtPromed = new BigDecimal(pu_ht.doubleValue() * (1 - remise.getRemisePercent().doubleValue() / 100d));
        BigDecimal montantHT = new BigDecimal(puHtPromed.doubleValue() * (double) quantity);
        BigDecimal pa_ht = article.getDataAsBigDecimal("pa_ht");
        BigDecimal pa_ttc = article.getDataAsBigDecimal("pa_ttc");

        long id_article = article.getKeyValue();
        // A key of -1 is written as null rather than as a number.
        map.put(ID_ARTICLE, id_article == -1 ? null : id_article);
        map.put(QUANTITE, DisplayUtils.formatFloat(quantity));
        map.put(LIBELLE_ITEM, libelle);
        map.put(COMMENTAIRE, comment);
        map.put(PU_HT, pu_ht.toPlainString());
        map.put(PU_TTC, pu_ttc.toPlainString());
        try {
            // Blank detailTaxes falls back to the article's liste_taxes_vente; unparsable JSON in
            // either case is logged and replaced by an empty array.
            if(StringUtils.isNotBlank(detailTaxes)) {
                map.put(DETAIL_TAXES, new JSONArrayParcelable(detailTaxes));
            } else {
                map.put(DETAIL_TAXES, new JSONArrayParcelable(article.getDataAsString("liste_taxes_vente")));
            }
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
            map.put(DETAIL_TAXES, new JSONArrayParcelable());
        }
        try {
            map.put(DETAIL_REMISES, new JSONArrayParcelable().put(remise.toJSONObject()));
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
            map.put(DETAIL_REMISES, new JSONArrayParcelable());
        }
        map.put(MONTANT_HT, montantHT.toPlainString());
        map.put(MONTANT_TTC, montantTTC.toPlainString());
        // Purchase totals multiply the article's pa_ht and pa_ttc by the quantity, e.g. pa_ht 4
        // and quantity 3 give 12.
        map.put(MONTANT_ACHAT_HT, pa_ht.multiply(new BigDecimal(quantity)).toPlainString());
        map.put(MONTANT_ACHAT_TTC, pa_ttc.multiply(new BigDecimal(quantity)).toPlainString());

        return map;
    }

    /**
     * Lines match only when both are standard lines with the same article key, equal TTC price,
     * same VAT and same discount amount. For updates the quantities must be equal. Otherwise they
     * need only share a sign, so 2 and 5 match, 2 and -1 do not, and a zero quantity never
     * matches.
     */
    @Override
    public boolean isSameAs(LMBDocLine docLine, boolean forUpdate) {
        boolean sameAs = false;
        if (docLine instanceof LMBDocLineStandard) {
            LMBDocLineStandard docLineArticle = (LMBDocLineStandard) docLine;
            if (article.getKeyValue() == docLineArticle.getArticle().getKeyValue() && pu_ttc.compareTo(docLineArticle.getPuTtc()) == 0 && getTva().isSameAs(docLineArticle.getTva()) && remise.getRemiseAmt(false).compareTo(docLineArticle.getRemise().getRemiseAmt(false)) == 0) {
                if (forUpdate) {
                    sameAs = quantity == docLineArticle.getQuantity();
                } else {
                    sameAs = quantity > 0 && docLineArticle.getQuantity() > 0 || quantity < 0 && docLineArticle.getQuantity() < 0;
                }
            }
        }
        return sameAs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The taxes travel only as detailTaxes, not as a list, and the Parcel constructor reads the
     * fields back in this exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.article, flags);
        dest.writeSerializable(this.pu_ttc);
        dest.writeSerializable(this.pu_ht);
        dest.writeFloat(this.quantity);
        dest.writeParcelable(this.remise, 0);
        dest.writeString(this.comment);
        dest.writeString(this.libelle);
        dest.writeString(this.detailTaxes);
    }

    /**
     * taxes stays null after unparcelling until getTva or setTaxes fills it, and pu_ht is read
     * from the parcel rather than recomputed.
     */
    protected LMBDocLineStandard(Parcel in) {
        super(in);
        this.article = in.readParcelable(LMArticle.class.getClassLoader());
        this.pu_ttc = (BigDecimal) in.readSerializable();
        this.pu_ht = (BigDecimal) in.readSerializable();
        this.quantity = in.readFloat();
        this.remise = in.readParcelable(LMBRemise.class.getClassLoader());
        this.comment = in.readString();
        this.libelle = in.readString();
        this.detailTaxes = in.readString();
    }
}
