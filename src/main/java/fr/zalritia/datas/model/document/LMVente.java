/*
 * Models a sale as a document of LMBDocLineVente lines stored in the "ventes" table, with its
 * lines in "ventes_contenu", and passed between Android components as a Parcelable. Most methods
 * return the table, key and column names that the LMDocument superclass works with. Before the
 * superclass builds the row, getContentValues refreshes the reference, the loyalty-point total and
 * the status. The status holds one of two Statut values and becomes VALIDATED only through
 * setValidated. New lines are built from an article, and stored lines are rebuilt from a row map.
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
import fr.zalritia.datas.model.payment.LMAvoir;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.datas.model.payment.LMClientAcc;
import fr.zalritia.datas.model.payment.LMFidelity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LMVente extends LMDocument<LMBDocLineVente> implements Parcelable {

    public static final String SQL_TABLE = "ventes";
    public static final String CONTENT_TABLE = "ventes_contenu";
    private static final String EVT_MODEL_NAME = "caisse_vente";
    public static final String PRIMARY = "id_vente";
    public static final String CONTENT_DOC_KEY_REF_NAME = "id_vente";
    public static final String CONTENT_KEY_NAME = "id_vente_contenu";
    public static final String LIBELLE = "vente";
    public static final String REF_TICKET = "ref_ticket";
    public static final String GAIN_POINTS_FIDELITE = "gain_points_fidelite";
    public static final String VENTE_STATUS = "vente_statut";
    public static final String ID_VENTE_SOURCE = "id_vente_source";

    /**
     * The two values stored in vente_statut; isValidated and getDisplayableStatus compare them
     * ignoring case.
     */
    public static class Statut {
        public static final String WAITING = "enattente";
        public static final String VALIDATED = "validee";
    }

    public LMVente(){
        super();
    };

    public LMVente(LMClient client, LMVendeur vendeur, Date dateEdition) {
        super(client, vendeur, dateEdition);
    }

    public LMVente(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date dateEdition) {
        super(client, vendeur, docLines, dateEdition);
    }

    @Override
    public List<MetaLiaison> getMetaLiaisons() {
        // A new empty list is returned on each call, so callers never share it.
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
        // Columns of the sale row. getContentValues fills ref_ticket, gain_points_fidelite and
        // vente_statut itself, and setValidated writes date_validation.
        return new String[]{REF_TICKET, "ref_lmb", "ref_externe_1", "id_vendeur", "id_client",
                "date_saisie", "date_validation", VENTE_STATUS, GAIN_POINTS_FIDELITE, "montant_ht",
                "montant_ttc", "detail_taxes", "montant_reglements", "detail_reglements", "signature_base64", "note"};
    }

    @Override
    public ContentValues getContentValues() {

        // These fields are set before super.getContentValues so the row reflects the current
        // lines. The reference is recomputed from getNiceId on each call. The status is forced to
        // WAITING unless it already reads VALIDATED, so a null or unknown status is also stored as
        // WAITING.
        setData(REF_TICKET, getNiceId());
        setData(GAIN_POINTS_FIDELITE, getSumPtsFidelite());
        if(!isValidated()){
            setData(VENTE_STATUS, Statut.WAITING);
        }
        return super.getContentValues();
    }

    @Override
    public float getSumPtsFidelite() {
        // Lines that are not LMBDocLineVente add nothing, and no lines gives 0. For example, lines
        // worth 1.5 and 2 points give 3.5.
        float pts = 0;
        for (int i = 0, max = getDocLines().size(); i < max; i++) {
            LMBDocLine docLine = getDocLines().get(i);
            if (docLine instanceof LMBDocLineVente) {
                LMBDocLineVente docLineVente = (LMBDocLineVente) docLine;
                pts += docLineVente.getLinePtsFidelity();
            }
        }
        return pts;
    }

    @Override
    public boolean doSaveOrUpdate() {
        return false;
    }

    @Override
    public String getNicePrefix() {
        return "TIC-";
    }

    @Override
    public boolean hasFidelityManagement() {
        return true;
    }

    @Override
    public String getContentTableName() {
        return CONTENT_TABLE;
    }

    @Override
    public String[] getDocLineDBModel() {
        return new String[]{getContentKeyName(), getContentDocKeyRefName(), "id_article", "qte", "lib",
                "commentaire", "pu_ht", "pu_ttc", "detail_taxes", "detail_remises", "montant_ht", "montant_ttc", GAIN_POINTS_FIDELITE,
                "montant_achat_ht", "montant_achat_ttc"
        };
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article) {
        // A single article is added with quantity 1.0.
        return addDocLineStdImpl(article, 1.0f);
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, float qte) {
        // The discount is built from the article's promotional unit price, the quantity and its
        // base promo amount. The line is then priced at that same promotional price with an empty
        // comment.
        LMBRemise remiseDocLine = new LMBRemise(article, article.getNativePuProm(), qte, article.getBasePromoAmt(), true);
        return addDocLineStdImpl(article, article.getNativePuProm(), qte, remiseDocLine, "");
    }

    @Override
    public DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu_ttc, float qte, LMBRemise remise, String commentaire) {
        // Unlike requestNewDocLineArticle, this passes the article's taxes to the line
        // constructor.
        return addDocLineStdImpl(new LMBDocLineVente(article, pu_ttc, qte, remise, commentaire, article.getTaxes()));
    }

    @Override
    public boolean canAttachSignature(){
        // Returns true at the first payment that is an LMClientAcc, LMFidelity or LMAvoir. Other
        // payment types are ignored, and an empty payment list gives false.
        List<LMBPayMethAbs> payMeths = getPayments().getPaymentsList();
        for (int i = 0, max = payMeths.size(); i < max; i++) {
            LMBPayMethAbs payMeth = payMeths.get(i);
            if (payMeth instanceof LMClientAcc || payMeth instanceof LMFidelity || payMeth instanceof LMAvoir) {
                return true;
            }
        }
        return false;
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
    public LMBDocLineVente requestNewDocLineArticle(LMArticle article, BigDecimal pu_ttc, float quantite, LMBRemise remise, String commentaire) {
        // The line is built without the explicit taxes argument used when adding a line through
        // addDocLineStdImpl.
        return new LMBDocLineVente(article, pu_ttc, quantite, remise, commentaire);
    }

	/*
     * DOC_LINE
	 */

    @Override
    public LMBDocLineVente contentMapToDocLine(long id_article, HashMap<String, Object> content) {
        // The article is rebuilt from the same row map and given id_article as its key. pu_ttc
        // goes through its string form, so the BigDecimal keeps the stored digits. The discount is
        // decoded from the detail_remises JSON using the parsed quantity. A missing pu_ttc or qte
        // becomes the string "null", which makes the parse throw NumberFormatException. A missing
        // commentaire becomes the text "null".
        LMArticle article = new LMArticle(content);
        article.setKeyValue(id_article);
        BigDecimal pu_ttc = new BigDecimal(String.valueOf(content.get("pu_ttc")));
        float qte = Float.parseFloat(String.valueOf(content.get("qte")));
        LMBRemise remise = LMBRemise.fromJSONString(String.valueOf(content.get("detail_remises")), qte);
        String commentaire = String.valueOf(content.get("commentaire"));

        return new LMBDocLineVente(article, pu_ttc, qte, remise, commentaire);
    }

    @Override
    public String getReference() {
        // Reads the stored ref_ticket, which getContentValues keeps in step with getNiceId.
        return getDataAsString(REF_TICKET);
    }

    @Override
    public boolean acceptPayments() {
        return true;
    }

    @Override
    public boolean canBePartiallyPaid() {
        // The sale has to be settled in full.
        return false;
    }

    @Override
    public String getDocTypeString() {
        return "tic";
    }

    @Override
    public boolean isValidated(){
        // StringUtils accepts a null status and then returns false.
        return StringUtils.equalsIgnoreCase(getDataAsString(VENTE_STATUS), Statut.VALIDATED);
    }

    @Override
    public void setValidated(){
        // The current device time is stamped as "yyyy-MM-dd HH:mm:ss", then the status is set.
        // Both changes stay in the data map until getContentValues builds the row.
        SimpleDateFormat formatterForRequest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
        String dateValidation = formatterForRequest.format(Calendar.getInstance().getTime());
        setData("date_validation", dateValidation);
        setData(VENTE_STATUS, Statut.VALIDATED);
    }

    @Override
    public boolean updateStockOnValidationAllowed() {
        return true;
    }

    @Override
    public String getStatus() {
        return getDataAsString(VENTE_STATUS);
    }

    @Override
    public String getDisplayableStatus(Context context) {
        // Any status other than the two Statut values, null included, shows as an empty string.
        return  StringUtils.equalsIgnoreCase(getStatus(), Statut.WAITING) ? context.getResources().getString(R.string.status_vente_waiting) :
                StringUtils.equalsIgnoreCase(getStatus(), Statut.VALIDATED) ? context.getResources().getString(R.string.status_vente_validated) :
                                                                                                                                    "";

    }

    @Override
    public List<Pair<String, String>> getPairPossibleStatusesColNames(Context context) {
        // Each pair is a localized label and its stored value, listed WAITING then VALIDATED.
        List<Pair<String, String>> displayableStatuses = new ArrayList<>();

        displayableStatuses.add(new Pair<>(context.getResources().getString(R.string.status_vente_waiting), Statut.WAITING));
        displayableStatuses.add(new Pair<>(context.getResources().getString(R.string.status_vente_validated), Statut.VALIDATED));

        return displayableStatuses;
    }


    @Override
    public String getRefColName() {
        return REF_TICKET;
    }

    @Override
    public String getStatusesColName() {
        return VENTE_STATUS;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // LMVente has no fields of its own, so the superclass writes all state. The Parcel
        // constructor reads it back through super(in) in the same order.
        super.writeToParcel(dest, flags);
    }

    protected LMVente(Parcel in) {
        super(in);
    }

    /**
     * createFromParcel rebuilds a sale through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<LMVente> CREATOR = new Parcelable.Creator<LMVente>() {
        @Override
        public LMVente createFromParcel(Parcel source) {
            return new LMVente(source);
        }

        @Override
        public LMVente[] newArray(int size) {
            return new LMVente[size];
        }
    };

}
