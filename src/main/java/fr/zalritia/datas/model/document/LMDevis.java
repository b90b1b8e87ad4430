/*
 * Models a quote document on the same generic document base. It names the devis tables and
 * columns, and builds plain LMBDocLineStandard lines without a delivered quantity. Its status is
 * kept as text in devis_statut, with rejected, waiting and accepted values. Articles are added
 * through chained addDocLineStdImpl overloads that default the quantity to 1 and take the price
 * and discount from the article's promotion. getContentValues fills the reference and defaults the
 * status before the base builds the values.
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
import fr.zalritia.datas.model.LMVendeur;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LMDevis extends LMDocument<LMBDocLineStandard> {

    public static final String LIBELLE = "devis";

    public static final String PRIMARY = "id_devis";
    public static final String SQL_TABLE = "devis";
    public static final String CONTENT_TABLE = "devis_contenu";
    private static final String EVT_MODEL_NAME = "caisse_devis";
    public static final String CONTENT_KEY_NAME = "id_devis_contenu";
    public static final String CONTENT_DOC_KEY_REF_NAME = "id_devis";
    public static final String DEVIS_STATUS = "devis_statut";

    public static final String REF_DEVIS = "ref_devis";


    //STATUS
    public static class Statut {
        /**
         * Values stored in the status column. Every comparison below ignores case.
         */
        public static final String REJECTED = "refuse";
        public static final String WAITING = "enattente";
        public static final String ACCEPTED = "valide";
    }

    public LMDevis() {

    }

    public LMDevis(LMClient client, LMVendeur vendeur, Date now) {
        super(client, vendeur, now);
    }

    public LMDevis(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date now) {
        super(client, vendeur, docLines, now);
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

    @Override
    public String[] getDBModel() {
        // Unlike the order row, there is no delivery date and no payment columns. The reference
        // and status names come from the constants returned by getRefColName and
        // getStatusesColName.
        return new String[]{
                REF_DEVIS, "ref_lmb", "ref_externe_1",
                "id_vendeur", "id_client",
                "date_saisie", "date_validation",
                DEVIS_STATUS,
                "montant_ht", "montant_ttc", "detail_taxes",
                "signature_base64", "note"
        };
    }

    @Override
    public ContentValues getContentValues() {
        // The reference is recomputed from getNiceId on each call, overwriting any stored one.
        this.setData(REF_DEVIS, getNiceId());

        // The status is set to waiting unless the inherited isValidated check or isRejected holds,
        // so a quote with no status is saved as waiting.
        if(!isValidated() && !isRejected()){
            setData(DEVIS_STATUS, Statut.WAITING);
        }

        return super.getContentValues();
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article) {
        // Quantity defaults to one.
        return addDocLineStdImpl(article, 1);
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, float qty) {
        // The article's promotional unit price serves both as the line price and as the base of
        // its native discount.
        LMBRemise nativeRemise =  new LMBRemise(article, article.getNativePuProm(), qty, article.getBasePromoAmt(), true);
        return addDocLineStdImpl(article, article.getNativePuProm(), qty, nativeRemise, "");
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu_ttc, float qty, LMBRemise remise, String comment) {
        // Quote lines take the article's taxes and carry no delivered quantity.
        return addDocLineStdImpl(new LMBDocLineStandard(article, pu_ttc, qty, remise, comment, article.getTaxes()));
    }

    @Override
    public String getNicePrefix() {
        return "DEV-";
    }

    @Override
    public String getRefColName() {
        return REF_DEVIS;
    }

    @Override
    public String getReference() {
        return getDataAsString(REF_DEVIS);
    }

    @Override
    public String getStatusesColName() {
        return DEVIS_STATUS;
    }

    @Override
    public boolean hasFidelityManagement() {
        return false;
    }

    @Override
    public float getSumPtsFidelite() {
        return 0f;
    }

    @Override
    public boolean acceptPayments(){
        // Quotes refuse payments, although canBePartiallyPaid still returns true.
        return false;
    }

    @Override
    public boolean canBePartiallyPaid(){
        return true;
    }

    @Override
    public String getDocTypeString() {
        return "dev";
    }

    @Override
    public String getContentTableName() {
        return CONTENT_TABLE;
    }

    @Override
    public String[] getDocLineDBModel() {
        return new String[]{
                getContentKeyName(), getContentDocKeyRefName(),
                "id_article", "qte", "lib", "commentaire",
                "pu_ht", "pu_ttc", "detail_taxes", "detail_remises",
                "montant_ht", "montant_ttc", "montant_achat_ht", "montant_achat_ttc"
        };
    }

    @Override
    public String getContentKeyName() {
        return CONTENT_KEY_NAME;
    }

    @Override
    public String getContentDocKeyRefName() {
        return CONTENT_DOC_KEY_REF_NAME;
    }

    @Override
    public LMBDocLineStandard contentMapToDocLine(long id_article, HashMap<String, Object> item) {
        // Rebuilds a stored line from one content row. The article reads the same map and gets
        // id_article as its key.
        LMArticle article = new LMArticle(item);
        article.setKeyValue(id_article);
        // The price is rounded half-up to two decimals, so 4.995 becomes 5.00. A missing column
        // turns into the text "null", and the parse then throws NumberFormatException.
        BigDecimal pu_ttc = new BigDecimal(String.valueOf(item.get("pu_ttc"))).setScale(2, RoundingMode.HALF_UP);
        float qty = Float.parseFloat(String.valueOf(item.get("qte")));
        LMBRemise remise = LMBRemise.fromJSONString(String.valueOf(item.get("detail_remises")), qty);
        String comment = String.valueOf(item.get("commentaire"));
        // Taxes are taken from the rebuilt article. The detail_taxes column is not read here.
        return new LMBDocLineStandard(article, pu_ttc, qty, remise, comment, article.getTaxes());
    }

    @Override
    public LMBDocLineStandard requestNewDocLineArticle(LMArticle article, BigDecimal pu, float qty, LMBRemise remise, String comment) {
        return new LMBDocLineStandard(article, pu, qty, remise, comment, article.getTaxes());
    }

    @Override
    public void setValidated() {
        // After the base's validation the status is put back to waiting. setAccepted or
        // setRejected then records the outcome.
        super.setValidated();
        setData(DEVIS_STATUS, Statut.WAITING);
    }

    public void setAccepted(){
        setData(DEVIS_STATUS, Statut.ACCEPTED);
    }

    public boolean isAccepted(){
        return StringUtils.equalsIgnoreCase(getDataAsString(DEVIS_STATUS), Statut.ACCEPTED);
    }

    public boolean canAttachSignature(){
        return true;
    }

    public void setRejected(){
        setData(DEVIS_STATUS, Statut.REJECTED);
    }

    public boolean isRejected(){
        return StringUtils.equalsIgnoreCase(getDataAsString(DEVIS_STATUS), Statut.REJECTED);
    }

    @Override
    public boolean updateStockOnValidationAllowed() {
        return false;
    }

    @Override
    public String getStatus() {
        return getDataAsString(DEVIS_STATUS);
    }

    @Override
    public String getDisplayableStatus(Context ctx){
        String displayableStatus = "";
        // A status that matches none of the three values gives an empty label.
        if(StringUtils.equalsIgnoreCase(getStatus(), Statut.REJECTED)){
                displayableStatus = ctx.getResources().getString(R.string.status_devis_rejected);
        }else if(StringUtils.equalsIgnoreCase(getStatus(), LMDevis.Statut.WAITING)){
            displayableStatus = ctx.getResources().getString(R.string.status_devis_waiting);
        }else if(StringUtils.equalsIgnoreCase(getStatus(), Statut.ACCEPTED)){
            displayableStatus = ctx.getResources().getString(R.string.status_devis_accepted);
        }
        return displayableStatus;
    }

    @Override
    public List<Pair<String, String>> getPairPossibleStatusesColNames(Context ctx) {
        // Each pair holds the label first and the stored value second, in the order rejected,
        // waiting, accepted.
        List<Pair<String, String>> listStatuses = new ArrayList<>();
        Pair pair1 = new Pair<>(ctx.getResources().getString(R.string.status_devis_rejected), Statut.REJECTED);
        listStatuses.add(pair1);
        Pair pair2 = new Pair<>(ctx.getResources().getString(R.string.status_devis_waiting), Statut.WAITING);
        listStatuses.add(pair2);
        Pair pair3 = new Pair<>(ctx.getResources().getString(R.string.status_devis_accepted), Statut.ACCEPTED);
        listStatuses.add(pair3);
        return listStatuses;
    }

    //region Parcelable

    public static final Parcelable.Creator<LMDevis> CREATOR = new Parcelable.Creator<LMDevis>() {
        // Quotes are rebuilt through the protected constructor, which only passes the parcel to
        // the base. writeToParcel adds nothing either, so reading and writing stay in step.
        @Override
        public LMDevis createFromParcel(Parcel source) {
            return new LMDevis(source);
        }

        @Override
        public LMDevis[] newArray(int size) {
            return new LMDevis[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMDevis(Parcel in) {
        super(in);
    }

    //endregion

    //region BDD

    @Override
    public boolean doSaveOrUpdate() {
        return false;
    }

    //endregion

}
