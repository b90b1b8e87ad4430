/*
 * An order document that links each order to its payments, to one source quote and to several
 * delivery notes. It saves itself through the same insert-or-queue path as the other documents.
 * Rows read from the database become order lines through contentMapToDocLine, and setDatas
 * rebuilds the payments from stored JSON once the base data is set. The static factories copy
 * lines from a quote, a sale or any document into a new order and save it at once. After a save,
 * onSaved reads the client row and raises a new-order notification. updateDeliveredQuantitiesWith
 * adds quantities from a delivery note to matching order lines in memory.
 */
package fr.zalritia.core.model.document;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.ui.notification.LMBNotificationManager;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineBlc;
import fr.zalritia.datas.model.document.LMBDocLineCdc;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMBDocLineVente;
import fr.zalritia.datas.model.document.LMBlc;
import fr.zalritia.datas.model.document.LMCommande;
import fr.zalritia.datas.model.document.LMDevis;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.model.extras.LMBExtraDelete;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMBCommande extends LMCommande {

    /**
     * Each constructor attaches an empty LMBPayments bound to this order, so a new order never
     * starts without a payments object.
     */
    public LMBCommande() {
        super();

        setPayments(new LMBPayments(this));
    }

    public LMBCommande(LMVendeur vendeur) {
        super(vendeur);

        setPayments(new LMBPayments(this));
    }

    public LMBCommande(LMClient client, LMVendeur vendeur, Date creationDate){
        super(client, vendeur, creationDate);

        setPayments(new LMBPayments(this));
    }

    public LMBCommande(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date creationDate){
        super(client, vendeur, docLines, creationDate);

        setPayments(new LMBPayments(this));
    }

    @Override
    public void setDatas(HashMap<String, Object> params) {
        // The base data must be loaded first, because detail_reglements is read back from it to
        // replace the payments given by the constructor.
        super.setDatas(params);

        setPayments(LMBPayments.fromJSON(this, getDataAsString("detail_reglements")));
    }

    @Override
    public void onLoadedFromDatabase() {
        DocumentUtils.onDocumentLoadedFromDatabase(this);
    }

    @Override
    public Map<String, Object> getParams() {
        // The source quote id is added only when a quote liaison exists; otherwise id_dev_source
        // is left out of the parameters.
        Map<String, Object> params = super.getParams();
        if (hasRelatedDevis()) {
            params.put("id_dev_source", getRelatedDevis().getKeyValue());
        }
        return params;
    }

    @Override
    public List<MetaLiaison> getMetaLiaisons() {
        // Quote links live in liaisons_devis_commandes, keyed by id_commande and pointing to
        // id_devis, with a single target. Delivery-note links live in liaisons_commandes_blcs and
        // may hold many targets.
        List<MetaLiaison> metaLiaisons = new ArrayList<>(1);

        MetaLiaison<LMBDevis> metaLiaisonDev
                = new MetaLiaisonUnitary<>(LMBDevis.class, "liaisons_devis_commandes", "id_commande", "id_devis");
        metaLiaisons.add(metaLiaisonDev);

        MetaLiaison<LMBBlc> metaLiaisonBLC
                = new MetaLiaisonMultiple<>(LMBBlc.class, "liaisons_commandes_blcs", "id_commande", "id_blc");
        metaLiaisons.add(metaLiaisonBLC);

        return metaLiaisons;
    }

    @Override
    public void onSaved(SQLiteDatabase db, long id) {
        // The notification fires only for orders that have a client (id_client is not -1) and a
        // non-blank LMB reference. The client row is read through the same db handle the save
        // used.
        super.onSaved(db, id);

        long id_client = getDataAsLong("id_client");
        if(id_client != -1 && StringUtils.isNotBlank(getLMBReference())){
            LMBSelect select = new LMBSelectById(null, LMBClient.class, id_client);
            HashMap<String, Object> clientParams = QueryExecutor.rawSelectById(db, select.toSqliteRequest());

            LMBNotificationManager.getInstance()
                    .notifyNewCommande(CommonsCore.getContext(), this, new LMBClient(clientParams));
        }
    }

    /**
     * Both this check and the getter below go through liaison index 2, and the getter returns a
     * new empty list instead of null when there is no match.
     */
    public boolean hasRelatedBlcs(){
        return hasLiaison(2, LMBlc.class);
    }

    public List<LMBlc> getRelatedBlcs(){
        return hasRelatedBlcs() ? getLiaisons(2) : new ArrayList<>(0);
    }

    public boolean hasRelatedDevis(){
        return hasLiaison(3, LMBDevis.class);
    }

    /**
     * Returns null when no quote is linked, so callers must check hasRelatedDevis first or handle
     * null.
     */
    public LMBDevis getRelatedDevis(){
        return hasRelatedDevis() ? (LMBDevis) getLiaison(3) : null;
    }

    @Override
    public LMBDocLineCdc contentMapToDocLine(long id_article, HashMap<String, Object> item) {
        // The unit price is rounded to two decimals with HALF_UP, so "12.345" becomes 12.35. qte
        // and qte_livree go through String.valueOf, so a missing value becomes "null" and
        // Float.parseFloat throws NumberFormatException. In the same way, a missing commentaire
        // becomes the text "null".
        LMBArticle article = new LMBArticle(item);
        article.setKeyValue(id_article);
        BigDecimal pu_ttc = new BigDecimal(String.valueOf(item.get("pu_ttc"))).setScale(2, RoundingMode.HALF_UP);
        float qty = Float.parseFloat(String.valueOf(item.get("qte")));
        float qty_livree = Float.parseFloat(String.valueOf(item.get("qte_livree")));
        // The discount is parsed against the ordered quantity, so qty has to be known before this
        // line.
        LMBRemise remise = LMBRemise.fromJSONString(String.valueOf(item.get("detail_remises")), qty);
        String comment = String.valueOf(item.get("commentaire"));
        String detailTaxes = String.valueOf(item.get("detail_taxes"));
        return new LMBDocLineCdc(
                article,
                pu_ttc,
                qty,
                qty_livree,
                remise,
                comment,
                LMTaxe.fromString(detailTaxes));
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        List<LMBExtraDelete> extraDeletes = super.getExtraDeletes();

        // Deleting the order also removes its rows in the quote link table, matched on
        // id_commande.
        LMBExtraDelete extraDelete = new LMBExtraDelete("liaisons_devis_commandes", "id_commande", this.getKeyValue());
        extraDeletes.add(extraDelete);

        return extraDeletes;
    }

    private boolean isLinkedTo(LMBlc blc){
        List<LMBlc> linkedBlcs = getRelatedBlcs();

        for (LMBlc linkedBlc : linkedBlcs) {
            if(linkedBlc.getKeyValue() == blc.getKeyValue())
                return true;
        }

        return false;
    }

    /**
     * Each delivery-note line is counted at most once: the map marks it as consumed when it
     * matches. Only LMBDocLineCdc order lines and LMBDocLineBlc note lines take part. An order
     * line can absorb several unconsumed note lines. For example, delivered 1 plus matching note
     * lines of 2 and 3 gives 6. Only the in-memory lines change, and the caller must save. Returns
     * true if at least one line was updated.
     */
    public boolean updateDeliveredQuantitiesWith(LMBlc blc) {

        List<LMBDocLine> blcDocLines = blc.getDocLines();

        int blcDocLinesSize = blcDocLines.size();

        Map<LMBDocLine, Boolean> docLineBlcMap = new HashMap<>(blcDocLinesSize);

        for (int i = 0; i < blcDocLinesSize; i++) {
            // Every note line starts as not yet consumed, so the docLineBlcMap.get call below
            // always finds an entry.
            docLineBlcMap.put(blcDocLines.get(i), false);
        }

        List<LMBDocLine> cdcDocLines = getDocLines();

        int cdcDocLinesSize = cdcDocLines.size();

        boolean somethingHasBeenUpdated = false;

        for (int i = 0; i < cdcDocLinesSize; i++) {

            LMBDocLine docLine = cdcDocLines.get(i);
            if (docLine instanceof LMBDocLineCdc) {
                LMBDocLineCdc docLineCdc = (LMBDocLineCdc) docLine;
                for (int j = 0; j < blcDocLinesSize; j++) {
                    LMBDocLine docLine1 = blcDocLines.get(j);

                    if (!docLineBlcMap.get(docLine1) && docLine1 instanceof LMBDocLineBlc) {
                        LMBDocLineBlc docLineBlc = (LMBDocLineBlc) docLine1;
                        //TODO : careful because two line with the same article may be not treated at the same time
                        if (docLineCdc.isSameAs(docLineBlc, false)) {
                            docLineCdc.setQtyLivree(
                                    docLineCdc.getQteLivree() + docLineBlc.getQuantity()
                            );
                            docLineBlcMap.put(docLine1, true);
                            somethingHasBeenUpdated = true;
                        }
                    }
                }
            }
        }

        return somethingHasBeenUpdated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing beyond the base class, so the Parcel constructor only has to call super.
        super.writeToParcel(dest, flags);
    }

    private LMBCommande(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds orders through the private Parcel constructor, which reads the fields in the order
     * the base writeToParcel wrote them.
     */
    public static final Parcelable.Creator<LMBCommande> CREATOR = new Parcelable.Creator<LMBCommande>() {
        @Override
        public LMBCommande createFromParcel(Parcel source) {
            return new LMBCommande(source);
        }

        @Override
        public LMBCommande[] newArray(int size) {
            return new LMBCommande[size];
        }
    };

    /**
     * Info lines are reused as the same objects. Standard lines become order lines with delivered
     * quantity 0, and their quantity is narrowed to a float. Any other line type is dropped. The
     * current seller and the current time are used, and the order is saved before it is returned.
     */
    public static LMBCommande createCDCFrom(LMDevis devis) {
        LMClient client = devis.getClient();
        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
        Date date = Calendar.getInstance().getTime();
        List<LMBDocLine> cdcDocLines = new ArrayList<>();

        List<LMBDocLine> devisDocLines = devis.getDocLines();

        int size = devisDocLines.size();
        for (int i = 0; i < size; i++) {
            LMBDocLine docLine = devisDocLines.get(i);
            if (docLine instanceof LMBDocLineInfo) {
                cdcDocLines.add(docLine);
            } else if (docLine instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
                cdcDocLines.add(new LMBDocLineCdc(
                        docLineStandard.getArticle(),
                        docLineStandard.getPuTtc(),
                        docLineStandard.getQuantity().floatValue(),
                        0.0F,
                        docLineStandard.getRemise(),
                        docLineStandard.getComment(),
                        docLineStandard.getTaxes()));
            }
        }

        LMBCommande cdc = new LMBCommande(client, vendeur, cdcDocLines, date);
        cdc.doSaveOrUpdate();
        return cdc;
    }

    /**
     * Same conversion as from a quote, except that sale lines (LMBDocLineVente) are the ones
     * turned into order lines.
     */
    public static LMBCommande createCDCFrom(LMVente vente) {
        LMClient client = vente.getClient();
        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
        Date date = Calendar.getInstance().getTime();
        List<LMBDocLine> cdcDocLines = new ArrayList<>();

        List<LMBDocLine> devisDocLines = vente.getDocLines();

        int size = devisDocLines.size();
        for (int i = 0; i < size; i++) {
            LMBDocLine docLine = devisDocLines.get(i);
            if (docLine instanceof LMBDocLineInfo) {
                cdcDocLines.add(docLine);
            } else if (docLine instanceof LMBDocLineVente) {
                LMBDocLineVente docLineVente = (LMBDocLineVente) docLine;
                cdcDocLines.add(new LMBDocLineCdc(
                        docLineVente.getArticle(),
                        docLineVente.getPuTtc(),
                        docLineVente.getQuantity().floatValue(),
                        0.0F,
                        docLineVente.getRemise(),
                        docLineVente.getComment(),
                        docLineVente.getTaxes()));
            }
        }

        LMBCommande cdc = new LMBCommande(client, vendeur, cdcDocLines, date);
        cdc.doSaveOrUpdate();
        return cdc;
    }

    /**
     * Accepts any document but converts only info and standard lines, exactly as the quote version
     * does.
     */
    public static LMBCommande createCommandeFrom(LMDocument doc) {
        LMClient client = doc.getClient();
        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
        Date date = Calendar.getInstance().getTime();
        List<LMBDocLine> cdcDocLines = new ArrayList<>();

        List<LMBDocLine> devisDocLines = doc.getDocLines();

        int size = devisDocLines.size();
        for (int i = 0; i < size; i++) {
            LMBDocLine docLine = devisDocLines.get(i);
            if (docLine instanceof LMBDocLineInfo) {
                cdcDocLines.add(docLine);
            } else if (docLine instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
                cdcDocLines.add(new LMBDocLineCdc(
                        docLineStandard.getArticle(),
                        docLineStandard.getPuTtc(),
                        docLineStandard.getQuantity().floatValue(),
                        0.0F,
                        docLineStandard.getRemise(),
                        docLineStandard.getComment(),
                        docLineStandard.getTaxes()));
            }
        }

        LMBCommande cdc = new LMBCommande(client, vendeur, cdcDocLines, date);
        cdc.doSaveOrUpdate();
        return cdc;
    }

    @Override
    public boolean doSaveOrUpdate() {
        // A key of -1 marks an order that was never stored, so it is inserted into the active
        // database. Otherwise an update is queued. The method returns true whatever the outcome.
        if(getKeyValue() == -1)
            LMBQueryExecutor.saveInActiveDatabase(this);
        else
            MetaFront.queueUpdateOperation(this, true);

        return true;
    }
}
