/*
 * Defines a document type stored in table blcs, with lines in blcs_contenu held as LMBDocLineBlc
 * objects that carry an ordered quantity qty_commandee and a quantity qty_achetee. Its state is
 * the status text in blc_statut, moving between to be prepared, prepared, delivered and cancelled.
 * Setters write that text, and the is checks compare it ignoring case. The addDocLineStdImpl
 * overloads build an LMBDocLineBlc and hand it to the single-argument overload, while
 * contentMapToDocLine rebuilds lines from stored rows. getContentValues fills the reference and a
 * default status before the parent builds the values to save.
 */
package fr.zalritia.datas.model.document;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import fr.zalritia.datas.R;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LMBlc extends LMDocument<LMBDocLineBlc> {

    private static final String EVT_MODEL_NAME = "caisse_blc";

    public static final String SQL_TABLE = "blcs";
    public static final String PRIMARY = "id_blc";
    public static final String CONTENT_TABLE = "blcs_contenu";
    public static final String CONTENT_KEY_NAME = "id_blc_contenu";
    public static final String CONTENT_DOC_KEY_REF_NAME = "id_blc";
    public static final String LIBELLE = "Blc";
    public static final String ID_CDC_SOURCE = "id_cdc_source";
    public static final String STATUS_CDC_SOURCE = "status_cdc_source";
    public static final String REF_BLC = "ref_blc";
    public static final String BLC_STATUS= "blc_statut";
    public static final String DETAIL_REMISES = "detail_remises";

    /**
     * Stored status values; every comparison against them ignores case.
     */
    public static class Statut{
        public static final String TO_BE_PREPARED = "apreparer";
        public static final String PREPARED = "prepare";
        public static final String DELIVERED = "livre";
        public static final String CANCELLED = "annule";
    }

    public LMBlc(){ super(); }

    public LMBlc(LMClient client, LMVendeur vendeur, Date creationDate) {
        super(client, vendeur, creationDate);
    }

    public LMBlc(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date creationDate) {
        super(client, vendeur, docLines,creationDate);
    }

    /**
     * Reports false without persisting anything, so updateQtyOf changes only the in-memory line.
     */
    @Override
    public boolean doSaveOrUpdate() {
        return false;
    }

    @Override
    public List<MetaLiaison> getMetaLiaisons() {
        return new ArrayList<>(0);
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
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
        return 0;
    }

    /**
     * Header columns for persistence; REF_BLC and BLC_STATUS among them are filled by
     * getContentValues.
     */
    @Override
    public String[] getDBModel() {
        return new String[]{
                REF_BLC,
                "ref_lmb",
                "ref_externe_1",
                "id_vendeur",
                "id_client",
                "date_saisie",
                "date_validation",
                BLC_STATUS,
                "montant_ht",
                "montant_ttc",
                "detail_taxes",
                "montant_reglements",
                "detail_reglements",
                "signature_base64",
                "note"
        };
    }

    /**
     * Runs before the parent builds the values so that ref_blc and the status are included. Any
     * status other than delivered, prepared or cancelled, including none, is reset to apreparer:
     * an empty status becomes apreparer, while prepare is kept.
     */
    @Override
    public ContentValues getContentValues() {
        setData(REF_BLC, getNiceId());
        if(!isValidated() && !isPrepared() && !isCancelled()){
            setData(BLC_STATUS, Statut.TO_BE_PREPARED);
        }
        return super.getContentValues();
    }

    @Override
    public String getNicePrefix() {
        return "BLC-";
    }

    @Override
    public boolean hasFidelityManagement() {
        return true;
    }

    /**
     * Adds up each line's points; lines of any other class contribute nothing.
     */
    @Override
    public float getSumPtsFidelite() {
        float pts = 0;
        for(int i=0; i<getDocLines().size(); i++){
            LMBDocLine docLine = getDocLines().get(i);
            if(docLine instanceof LMBDocLineBlc) {
                LMBDocLineBlc docLineBlc = (LMBDocLineBlc) docLine;
                pts += docLineBlc.getLinePtsFidelity();
            }
        }
        return pts;
    }

    @Override
    public String getContentTableName() {
        return CONTENT_TABLE;
    }

    /**
     * Line columns; qte_commandee is stored next to qte so that contentMapToDocLine can restore
     * the ordered quantity.
     */
    @Override
    public String[] getDocLineDBModel() {
        return new String[]{
                getContentKeyName(),
                getContentDocKeyRefName(),
                LMBDocLineStandard.ID_ARTICLE,
                "qte_commandee",
                LMBDocLineStandard.QUANTITE,
                LMBDocLineStandard.LIBELLE_ITEM,
                LMBDocLineStandard.COMMENTAIRE,
                LMBDocLineStandard.PU_HT,
                LMBDocLineStandard.PU_TTC,
                LMBDocLineStandard.DETAIL_TAXES,
                DETAIL_REMISES,
                LMBDocLineStandard.MONTANT_HT,
                LMBDocLineStandard.MONTANT_TTC,
                LMBDocLineStandard.MONTANT_ACHAT_HT,
                LMBDocLineStandard.MONTANT_ACHAT_TTC
        };
    }

    /**
     * Parses the tax JSON text and builds the line directly with both quantities.
     */
    @Deprecated
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu_ttc, float qty_commandee, float qty_achetee, LMBRemise remise, String comment, String detailTaxes) {
        return addDocLineStdImpl(new LMBDocLineBlc(article, pu_ttc, qty_commandee, qty_achetee, remise, comment, LMTaxe.fromString(detailTaxes)));
    }

    /**
     * Sets the ordered quantity to 0, parses the tax text and passes the list to the
     * seven-argument list overload.
     */
    @Deprecated
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu_ttc, float qty_achetee, LMBRemise remise, String comment, String detailTaxes) {
        return addDocLineStdImpl(article, pu_ttc, 0, qty_achetee, remise, comment, LMTaxe.fromString(detailTaxes));
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article) {
        return addDocLineStdImpl(article, 1f);
    }

    /**
     * Uses the article's promotional price as the unit price. It builds the matching discount from
     * that price, the quantity and the article's base promo amount, and adds the article's own
     * taxes and an empty comment.
     */
    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, float qty_achetee) {
        LMBRemise nativeRemise = new LMBRemise(article, article.getNativePuProm(), qty_achetee, article.getBasePromoAmt(), true);
        return addDocLineStdImpl(article,
                article.getNativePuProm(),
                qty_achetee,
                nativeRemise,
                "",
                article.getTaxes());
    }

    /**
     * Sets the ordered quantity to 0 and takes the taxes from the article.
     */
    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu_ttc, float qty, LMBRemise remise, String comment) {
        return addDocLineStdImpl(article, pu_ttc, 0, qty, remise, comment, article.getTaxes());
    }

    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu_ttc, float qty_achetee, LMBRemise remise, String comment, List<LMTaxe> taxes) {
        return addDocLineStdImpl(article, pu_ttc, 0, qty_achetee, remise, comment, taxes);
    }

    /**
     * Every overload except the deprecated text-based one ends here and hands a new LMBDocLineBlc
     * to the single-argument overload.
     */
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu_ttc, float qty_commandee, float qty_achetee, LMBRemise remise, String comment, List<LMTaxe> taxes) {
        return addDocLineStdImpl(new LMBDocLineBlc(article, pu_ttc, qty_commandee, qty_achetee, remise, comment, taxes));
    }

    @Override
    public String getContentKeyName() {
        return CONTENT_KEY_NAME;
    }

    @Override
    public String getContentDocKeyRefName() {
        return CONTENT_DOC_KEY_REF_NAME;
    }

    /**
     * Lines created through this hook have an ordered quantity of 0.
     */
    @Override
    public LMBDocLineBlc requestNewDocLineArticle(LMArticle article, BigDecimal pu, float qty, LMBRemise remise, String comment) {
        return new LMBDocLineBlc(article, pu, 0, qty, remise, comment);
    }

    /**
     * The article is built from the whole row map and given the stored id. pu_ttc is rounded
     * half-up to two decimals, so 12.345 becomes 12.35. Values pass through String.valueOf, so a
     * missing qte or qte_commandee reaches Float.parseFloat as the text null and throws
     * NumberFormatException. A missing commentaire likewise becomes the text null.
     */
    @Override
    public LMBDocLineBlc contentMapToDocLine(long id_article, HashMap<String, Object> item) {
        LMArticle article = new LMArticle(item);
        article.setKeyValue(id_article);
        BigDecimal pu_ttc = new BigDecimal(String.valueOf(item.get("pu_ttc"))).setScale(2, RoundingMode.HALF_UP);

        float qty_commandee = Float.parseFloat(String.valueOf(item.get("qte_commandee")));
        float qty_achetee = Float.parseFloat(String.valueOf(item.get("qte")));

        // The discount is rebuilt with qty_achetee as its quantity.
        LMBRemise remise = LMBRemise.fromJSONString(String.valueOf(item.get(DETAIL_REMISES)), qty_achetee);
        String comment = String.valueOf(item.get("commentaire"));
        String detailTaxes = String.valueOf(item.get("detail_taxes"));
        return new LMBDocLineBlc(
                article,
                pu_ttc,
                qty_commandee,
                qty_achetee,
                remise,
                comment,
                LMTaxe.fromString(detailTaxes));
    }

    /**
     * index must be within the line list, or get throws. Lines that are not LMBDocLineBlc are left
     * alone and false is returned.
     */
    @Override
    public boolean updateQtyOf(int index, float qty) {
        boolean updated = false;
        LMBDocLine docLine = getDocLines().get(index);
        if(docLine instanceof LMBDocLineBlc){
            ((LMBDocLineBlc) docLine).setQuantity(qty);
            doSaveOrUpdate();
            updated = true;
        }
        return updated;
    }

    @Override
    public String getReference() {
        return getDataAsString(REF_BLC);
    }

    @Override
    public boolean acceptPayments() {
        return true;
    }

    @Override
    public boolean canBePartiallyPaid() {
        return false;
    }

    @Override
    public String getDocTypeString() {
        return "blc";
    }

    /**
     * Only the delivered status counts as validated.
     */
    @Override
    public boolean isValidated() {
        return StringUtils.equalsIgnoreCase(getDataAsString(BLC_STATUS), Statut.DELIVERED);
    }

    /**
     * The kk pattern formats hours from 1 to 24, so half past midnight is written 24:30:00 rather
     * than 00:30:00. The validation date is stored together with the delivered status.
     */
    @Override
    public void setValidated() {
        SimpleDateFormat formatterForRequest = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);
        setData("date_validation", formatterForRequest.format(Calendar.getInstance().getTime()));
        setData(BLC_STATUS, Statut.DELIVERED);
    }

    public void setToBePrepared(){
        setData(BLC_STATUS, Statut.TO_BE_PREPARED);
    }

    public boolean isToBePrepared(){
        return StringUtils.equalsIgnoreCase(getDataAsString(BLC_STATUS), Statut.TO_BE_PREPARED);
    }

    public void setPrepared(){
        setData(BLC_STATUS, Statut.PREPARED);
    }

    public boolean isPrepared(){
        return StringUtils.equalsIgnoreCase(getDataAsString(BLC_STATUS), Statut.PREPARED);
    }

    public void setCancelled(){
        setData(BLC_STATUS, Statut.CANCELLED);
    }

    public boolean isCancelled(){
        return StringUtils.equalsIgnoreCase(getDataAsString(BLC_STATUS), Statut.CANCELLED);
    }

    @Override
    public boolean updateStockOnValidationAllowed() {
        return true;
    }

    @Override
    public String getStatus() {
        return getDataAsString(BLC_STATUS);
    }

    /**
     * Maps each known status to its string resource; an unknown or missing status gives an empty
     * string.
     */
    @Override
    public String getDisplayableStatus(Context context) {
        return  StringUtils.equalsIgnoreCase(getStatus(), Statut.TO_BE_PREPARED) ?
                context.getResources().getString(R.string.status_blc_to_be_prepared) :
                StringUtils.equalsIgnoreCase(getStatus(), Statut.PREPARED) ?
                        context.getResources().getString(R.string.status_blc_prepared) :
                        StringUtils.equalsIgnoreCase(getStatus(), Statut.DELIVERED) ?
                                context.getResources().getString(R.string.status_blc_finished):
                                StringUtils.equalsIgnoreCase(getStatus(), Statut.CANCELLED) ?
                                        context.getResources().getString(R.string.status_blc_cancelled) :
                                        "";
    }

    /**
     * Each pair holds the displayed label first and the stored value second; the cancelled status
     * is not offered.
     */
    @Override
    public List<Pair<String, String>> getPairPossibleStatusesColNames(Context context) {
        List<Pair<String, String>> displayableStatuses = new ArrayList<>();
        displayableStatuses.add(new Pair<>(context.getResources().getString(R.string.status_blc_to_be_prepared), Statut.TO_BE_PREPARED));
        displayableStatuses.add(new Pair<>(context.getResources().getString(R.string.status_blc_prepared), Statut.PREPARED));
        displayableStatuses.add(new Pair<>(context.getResources().getString(R.string.status_blc_finished), Statut.DELIVERED));
        return displayableStatuses;
    }

    @Override
    public String getRefColName() {
        return REF_BLC;
    }

    @Override
    public String getStatusesColName() {
        return BLC_STATUS;
    }

    @Override
    public boolean canAttachSignature() {
        return true;
    }

    public static final Parcelable.Creator<LMBlc> CREATOR = new Parcelable.Creator<LMBlc>() {
        @Override
        public LMBlc createFromParcel(Parcel source) {
            return new LMBlc(source);
        }

        @Override
        public LMBlc[] newArray(int size) {
            return new LMBlc[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing beyond the parent's fields, matching the Parcel constructor below, which
     * reads only the parent's.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMBlc(Parcel in) {
        super(in);
    }
}
