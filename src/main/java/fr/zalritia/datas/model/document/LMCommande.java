/*
 * Models an order document on the generic document base. It supplies the table and column names
 * the base persists under, and builds its lines as LMBDocLineCdc objects that also carry a
 * delivered quantity. Its status is kept as text in the commande_statut data field. Adding an
 * article goes through a chain of addDocLineStdImpl overloads that fill in a quantity of 1, the
 * article's promotional price and a native discount before a single line is handed to the base.
 * getContentValues stamps the reference and defaults the status before the base builds the values,
 * and the Statut constants map to localized labels.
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

public class LMCommande extends LMDocument<LMBDocLineCdc> {
    public static final String LIBELLE = "commande";

    public static final String PRIMARY = "id_commande";
    public static final String SQL_TABLE = "commandes";
    public static final String CONTENT_TABLE = "commandes_contenu";
    private static final String EVT_MODEL_NAME = "caisse_commande";

    public static final String CONTENT_KEY_NAME = "id_commande_contenu";
    public static final String CONTENT_DOC_KEY_REF_NAME = "id_commande";
    public static final String DATE_LIVRAISON = "date_livraison";
    public static final String COMMANDE_STATUS = "commande_statut";

    public static final String ID_DEVIS_SOURCE = "id_dev_source";

    public static final String REF_COMMANDE = "ref_commande";


    //STATUS
    public static class Statut {
        /**
         * Values stored in the status column. Every comparison below ignores case, so a stored
         * "VALIDEE" also counts as validated.
         */
        public static final String CANCELLED = "annule";
        public static final String WAITING = "enattente";
        public static final String VALIDATED = "validee";
    }

    public LMCommande() {

    }

    public LMCommande(LMVendeur vendeur){
        super(vendeur);
    }

    public LMCommande(LMClient client, LMVendeur vendeur, Date now) {
        super(client, vendeur, now);
    }

    public LMCommande(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date now) {
        super(client, vendeur, docLines, now);
    }

    @Override
    public List<MetaLiaison> getMetaLiaisons() {
        return new ArrayList<>(0);
    }

    @Override
    public String getReference() {
        return getDataAsString(REF_COMMANDE);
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
        return 6;
    }

    @Override
    public String[] getDBModel() {
        // Column order of the document row. The reference and status names come from the same
        // constants that getRefColName and getStatusesColName return, so those lookups stay in
        // step with the row.
        return new String[]{
                REF_COMMANDE, "ref_lmb", "ref_externe_1",
                "id_vendeur", "id_client",
                "date_saisie", "date_validation",
                DATE_LIVRAISON, COMMANDE_STATUS,
                "montant_ht", "montant_ttc", "detail_taxes",
                "montant_reglements", "detail_reglements", "signature_base64", "note"
        };
    }

    @Override
    public ContentValues getContentValues() {
        // The reference column is rewritten from getNiceId on every call, so it follows the
        // current id rather than any earlier stored value.
        this.setData(REF_COMMANDE, getNiceId());

        // Any status other than validated or cancelled is reset to waiting, so an order with no
        // status at all is saved as waiting.
        if(!isValidated() && !isCancelled()){
            setData(COMMANDE_STATUS, Statut.WAITING);
        }

        return super.getContentValues();
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article) {
        // Quantity defaults to one, then the two-argument overload takes over.
        return addDocLineStdImpl(article, 1);
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, float qty) {
        // The article's promotional unit price is used both as the base of its native discount and
        // as the line's unit price, so the price and the discount start consistent.
        LMBRemise nativeRemise =  new LMBRemise(article, article.getNativePuProm(), qty, article.getBasePromoAmt(), true);
        return addDocLineStdImpl(article, article.getNativePuProm(), qty, nativeRemise, "");
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu_ttc, float qty, LMBRemise remise, String comment) {
        // New order lines start with a delivered quantity of 0 and take the article's taxes. The
        // base's single-line addDocLineStdImpl decides the result.
        return addDocLineStdImpl(new LMBDocLineCdc(article, pu_ttc, qty, 0f, remise, comment, article.getTaxes()));
    }

    @Override
    public String getNicePrefix() {
        return "CDC-";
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
    public String getContentTableName() {
        return CONTENT_TABLE;
    }

    public boolean canAttachSignature(){
        return true;
    }

    @Override
    public String[] getDocLineDBModel() {
        return new String[]{
                getContentKeyName(), getContentDocKeyRefName(),
                "id_article", "qte", "qte_livree", "lib", "commentaire",
                "pu_ht", "pu_ttc", "detail_taxes", "detail_remises",
                "montant_ht", "montant_ttc", "montant_achat_ht", "montant_achat_ttc"
        };
    }

    @Override
    public LMBDocLineCdc contentMapToDocLine(long id_article, HashMap<String, Object> item) {
        // Rebuilds a stored line from one content row. The article is built from the same map and
        // given id_article as its key.
        LMArticle article = new LMArticle(item);
        article.setKeyValue(id_article);
        // String.valueOf lets numeric and text column values parse the same way. The unit price is
        // rounded half-up to cents, so 12.345 becomes 12.35. A null column becomes the text
        // "null", and the parse then throws NumberFormatException.
        BigDecimal pu_ttc = new BigDecimal(String.valueOf(item.get("pu_ttc"))).setScale(2, RoundingMode.HALF_UP);
        float qty = Float.parseFloat(String.valueOf(item.get("qte")));
        float qty_livree = Float.parseFloat(String.valueOf(item.get("qte_livree")));
        // The discount is decoded from its JSON text and scaled with the quantity read just above.
        LMBRemise remise = LMBRemise.fromJSONString(String.valueOf(item.get("detail_remises")), qty);
        String comment = String.valueOf(item.get("commentaire"));
        return new LMBDocLineCdc(article, pu_ttc, qty, qty_livree, remise, comment);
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
    public LMBDocLineCdc requestNewDocLineArticle(LMArticle article, BigDecimal pu, float qty, LMBRemise remise, String comment) {
        // Lines requested this way also start with nothing delivered.
        return new LMBDocLineCdc(article, pu, qty, 0f, remise, comment);
    }

    public boolean acceptPayments(){
        return true;
    }

    public boolean canBePartiallyPaid(){
        return true;
    }

    @Override
    public String getDocTypeString() {
        return "cdc";
    }

    public boolean isValidated(){
        // A missing status compares unequal, so this returns false.
        return StringUtils.equalsIgnoreCase(getDataAsString(COMMANDE_STATUS), Statut.VALIDATED);
    }

    @Override
    public void setValidated() {
        // After the base's validation the status field is set to waiting. In this class only
        // setAccepted stores the validated value.
        super.setValidated();
        setData(COMMANDE_STATUS, Statut.WAITING);
    }

    public boolean isAccepted(){
        // Reads the same validated value as isValidated, so the two always give the same answer.
        return StringUtils.equalsIgnoreCase(getDataAsString(COMMANDE_STATUS), Statut.VALIDATED);
    }

    public void setAccepted(){
        setData(COMMANDE_STATUS, Statut.VALIDATED);
    }

    public boolean isCancelled(){
        return StringUtils.equalsIgnoreCase(getDataAsString(COMMANDE_STATUS), Statut.CANCELLED);
    }

    public boolean stillCanBeDelivered() {
        // Returns true as soon as one order line has more ordered than delivered, for example 3
        // ordered and 2 delivered. Lines of another type are skipped, and an order with no lines
        // returns false.
        for (LMBDocLine docLine : getDocLines()) {
            if (docLine instanceof LMBDocLineCdc && ((LMBDocLineCdc) docLine).getQuantity() > ((LMBDocLineCdc) docLine).getQteLivree()) {
                return true;
            }
        }
        return false;
    }

    public void setCancelled(){
        setData(COMMANDE_STATUS, Statut.CANCELLED);
    }

    @Override
    public boolean updateStockOnValidationAllowed() {
        return false;
    }

    @Override
    public String getStatus() {
        return getDataAsString(COMMANDE_STATUS);
    }

    @Override
    public String getDisplayableStatus(Context ctx){
        // An unknown or missing status falls through every branch and yields an empty label.
        String displayableStatus = "";
        if(StringUtils.equalsIgnoreCase(getStatus(), Statut.CANCELLED)){
                displayableStatus = ctx.getResources().getString(R.string.status_cdc_cancelled);
        }else if(StringUtils.equalsIgnoreCase(getStatus(), LMCommande.Statut.WAITING)){
            displayableStatus = ctx.getResources().getString(R.string.status_cdc_waiting);
        }else if(StringUtils.equalsIgnoreCase(getStatus(), Statut.VALIDATED)){
            displayableStatus = ctx.getResources().getString(R.string.status_cdc_validated);
        }
        return displayableStatus;
    }

    @Override
    public List<Pair<String, String>> getPairPossibleStatusesColNames(Context ctx) {
        // Each pair holds the localized label first and the stored column value second, in the
        // order cancelled, waiting, validated.
        List<Pair<String, String>> listStatuses = new ArrayList<>();
        Pair pair1 = new Pair<>(ctx.getResources().getString(R.string.status_cdc_cancelled), Statut.CANCELLED);
        listStatuses.add(pair1);
        Pair pair2 = new Pair<>(ctx.getResources().getString(R.string.status_cdc_waiting), Statut.WAITING);
        listStatuses.add(pair2);
        Pair pair3 = new Pair<>(ctx.getResources().getString(R.string.status_cdc_validated), Statut.VALIDATED);
        listStatuses.add(pair3);
        return listStatuses;
    }

    @Override
    public String getRefColName() {
        return REF_COMMANDE;
    }

    @Override
    public String getStatusesColName() {
        return COMMANDE_STATUS;
    }

    //region Parcelable

    public static final Parcelable.Creator<LMCommande> CREATOR = new Parcelable.Creator<LMCommande>() {
        // Orders are rebuilt through the protected constructor, which only passes the parcel to
        // the base. writeToParcel likewise adds no order-specific fields, so reading and writing
        // stay in step.
        @Override
        public LMCommande createFromParcel(Parcel source) {
            return new LMCommande(source);
        }

        @Override
        public LMCommande[] newArray(int size) {
            return new LMCommande[size];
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

    protected LMCommande(Parcel in) {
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
