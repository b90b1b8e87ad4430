/*
 * Models a customer delivery note (BLC) in relation to the command it may be linked to through
 * DocLiaisons' command–BLC table. The link is declared in getMetaLiaisons, found by type in
 * hasRelatedCDC and getRelatedCDC, sent in getParams and listed in getExtraDeletes. Two checks
 * compare this BLC's lines with the command's, and createBlcFrom builds and saves a new BLC from a
 * command. setValidated updates the client's purchases and loyalty balance. The three public
 * constructors give the BLC its own LMBPayments, and setDatas replaces it with parsed payments.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineBlc;
import fr.zalritia.datas.model.document.LMBDocLineCdc;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBlc;
import fr.zalritia.datas.model.document.LMCommande;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.extras.LMBExtraDelete;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Cette classe a pour but de représenter un Bon de Livraison Client.
 *
 *
 */

public class LMBBlc extends LMBlc {


    public LMBBlc() {
        setPayments(new LMBPayments(this));
    }

    public LMBBlc(LMBClient client, LMBVendeur vendeur, Date date) {
        super(client, vendeur, date);
        setPayments(new LMBPayments(this));
    }

    public LMBBlc(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date date) {
        super(client, vendeur, docLines, date);
        setPayments(new LMBPayments(this));
    }

    @Override
    public void setDatas(HashMap<String, Object> datas) {
        super.setDatas(datas);
        // This runs after super.setDatas and replaces the payments object with one parsed from the
        // detail_reglements JSON string.
        setPayments(LMBPayments.fromJSON(this, getDataAsString("detail_reglements")));
    }

    @Override
    public void onLoadedFromDatabase() {
        DocumentUtils.onDocumentLoadedFromDatabase(this);
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        // A BLC with no linked command sends no id_cdc_source or status_cdc_source entries at all,
        // rather than null values.
        if(hasRelatedCDC()){
            LMCommande relatedCdc = getRelatedCDC();
            params.put("id_cdc_source", relatedCdc.getKeyValue());
            params.put("status_cdc_source", relatedCdc.getStatus());
        }
        return params;
    }

    @Override
    public List<LMDocument.MetaLiaison> getMetaLiaisons() {
        List<LMDocument.MetaLiaison> metaLiaisons = new ArrayList<>(1);
        // These literals must stay equal to DocLiaisons.CommandeBlc's table and columns, with this
        // BLC on the id_blc side and the command on id_commande.
        LMDocument.MetaLiaison metaLiaisonCdc = new LMDocument.MetaLiaisonUnitary<>(LMBCommande.class, "liaisons_commandes_blcs", "id_blc", "id_commande");
        metaLiaisons.add(metaLiaisonCdc);
        return metaLiaisons;
    }

    public boolean hasRelatedCDC(){
        return hasLiaison(DocLiaisons.CommandeBlc.ID_LIAISON_TYPE_CONS, LMCommande.class);
    }

    public LMBCommande getRelatedCDC(){
        if(hasRelatedCDC()){
            // The link stored under type 2 is cast to LMBCommande, the class declared in
            // getMetaLiaisons.
            return (LMBCommande) getLiaison(DocLiaisons.CommandeBlc.ID_LIAISON_TYPE_CONS);
        }
        return null;
    }

    /**
     * For each command line, the amount still due is ordered minus already delivered, and each
     * matching BLC line (isSameAs with true) is subtracted from it. Any rest above zero gives
     * false. Example: ordered 10 and delivered 4 leaves 6; a BLC line of 6 leaves 0 and gives
     * true, while one of 5 leaves 1 and gives false. A negative rest counts as complete.
     */
    public boolean completesDeliverOfRelatedCommand(){
        if(!hasRelatedCDC()){
            return false;
        }
        LMCommande cdc_liee = getRelatedCDC();
        cdc_liee.onLoadedFromDatabase();

        List<LMBDocLine> docLineBlcs = getDocLines();
        List<LMBDocLine> docLineCdcs = cdc_liee.getDocLines();
        int sizeDocLine = docLineCdcs.size();
        int sizeDocLineBlcs = docLineBlcs.size();

        // The map is keyed by the command line objects. Lines of other types are skipped in all
        // three passes, so a command with no LMBDocLineCdc lines gives true.
        Map<LMBDocLineCdc, Float> resteALivrer = new HashMap<>(sizeDocLine);

        for(int i = 0; i < sizeDocLine ; i++){
            LMBDocLine docLine = docLineCdcs.get(i);
            if(docLine instanceof LMBDocLineCdc){
                LMBDocLineCdc docLineCdc = (LMBDocLineCdc) docLine;
                resteALivrer.put(docLineCdc, docLineCdc.getQuantity() - docLineCdc.getQteLivree());
            }
        }

        for(int i = 0; i < sizeDocLine ; i++){
            LMBDocLine docLine = docLineCdcs.get(i);
            if(docLine instanceof LMBDocLineCdc){
                LMBDocLineCdc docLineCdc = (LMBDocLineCdc) docLine;
                for(int j = 0 ; j < sizeDocLineBlcs ; j++){
                    LMBDocLine docLineBlc = docLineBlcs.get(j);
                    if(docLineBlc instanceof LMBDocLineBlc){
                        LMBDocLineBlc docLineBlcBlc = (LMBDocLineBlc) docLineBlc;
                        // A BLC line that matches several command lines is subtracted from each of
                        // them.
                        if(docLineCdc.isSameAs(docLineBlcBlc, true)){
                            float restALivrer = resteALivrer.get(docLineCdc);
                            resteALivrer.put(docLineCdc, restALivrer - docLineBlcBlc.getQuantity());
                        }
                    }
                }
            }
        }

        for(int i = 0; i < sizeDocLine ; i++){
            LMBDocLine docLine = docLineCdcs.get(i);
            if(docLine instanceof LMBDocLineCdc){
                LMBDocLineCdc docLineCdc = (LMBDocLineCdc) docLine;
                float restALivre = resteALivrer.get(docLineCdc);
                if(restALivre > 0){
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This is a positional check. It gives true only when both lists have the same length and each
     * BLC line matches the command line at the same index. Order matters, null lists give false,
     * and already delivered quantities are ignored.
     */
    public boolean isFullDeliverOfRelatedCommand(){
        if(!hasRelatedCDC()){
            return false;
        }
        LMBCommande cdc_liee = getRelatedCDC();

        List<LMBDocLine> docLineBlcs = getDocLines();
        List<LMBDocLine> docLineCdcs = cdc_liee.getDocLines();
        if(docLineCdcs == null || docLineBlcs == null || docLineCdcs.size() != docLineBlcs.size()){
            return false;
        }

        int sizeDocLine = docLineCdcs.size();

        for(int i = 0; i < sizeDocLine ; i++){
            LMBDocLine docLineCdc = docLineCdcs.get(i);
            LMBDocLine docLineBlc = docLineBlcs.get(i);
            if(!docLineCdc.isSameAs(docLineBlc, true)){
                return false;
            }
        }
        return true;
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        List<LMBExtraDelete> list = super.getExtraDeletes();
        // Adds an entry naming the command–BLC link table, keyed by id_blc with this BLC's key,
        // after whatever the parent lists.
        LMBExtraDelete lmbExtraDelete = new LMBExtraDelete(DocLiaisons.CommandeBlc.SQL_TABLE, DocLiaisons.CommandeBlc.ID_BLC, getKeyValue());
        list.add(lmbExtraDelete);
        return list;
    }

    @Override
    public LMBDocLineBlc contentMapToDocLine(long idArticle, HashMap<String, Object> map) {
        LMBArticle article = new LMBArticle(map);
        article.setKeyValue(idArticle);
        // The unit price including tax is rounded half up to 2 decimals, so 12.345 becomes 12.35.
        BigDecimal puTtc = new BigDecimal(String.valueOf(map.get("pu_ttc"))).setScale(2, RoundingMode.HALF_UP);
        float qteCmd = Float.parseFloat((String.valueOf(map.get("qte_commandee"))));
        float quantity = Float.parseFloat((String.valueOf(map.get("qte"))));
        // Discounts are parsed against the delivered quantity, not the ordered one.
        LMBRemise remise = LMBRemise.fromJSONString(String.valueOf(map.get("detail_remises")), quantity);
        String comment = String.valueOf(map.get("commentaire"));
        String detailTaxes = String.valueOf(map.get("detail_taxes"));
        return new LMBDocLineBlc(article, puTtc, qteCmd, quantity, remise, comment, article.getTaxes());
    }

    /**
     * Builds, saves and returns a BLC for the command's client, dated now and assigned to the
     * current seller from ListVendeursHolder. Info lines are reused as the same objects, command
     * lines become BLC lines, and other line types are dropped.
     */
    public static LMBBlc createBlcFrom(LMBCommande commande, boolean reliquatOnly){
        LMClient client = commande.getClient();
        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
        List<LMBDocLine> lsLigneDocLine = commande.getDocLines();
        List<LMBDocLine> docLinesReloaded = new ArrayList<>(lsLigneDocLine.size());
        int size = lsLigneDocLine.size();
        for(int i = 0; i < size; i ++){
            LMBDocLine docLineI = lsLigneDocLine.get(i);
            if(docLineI instanceof LMBDocLineInfo){
                docLinesReloaded.add(docLineI);
            }else if(docLineI instanceof LMBDocLineCdc){
                LMBDocLineCdc docLineCi = (LMBDocLineCdc) docLineI;
                // Full mode delivers the whole ordered quantity and ignores what was already
                // delivered.
                if(!reliquatOnly){
                    docLinesReloaded.add(new LMBDocLineBlc(
                            docLineCi.getArticle(),
                            docLineCi.getPuTtc(),
                            docLineCi.getQuantity(),
                            docLineCi.getQuantity(),
                            docLineCi.getRemise(),
                            docLineCi.getComment(),
                            docLineCi.getTaxes()));
                }else if(docLineCi.getQuantity() - docLineCi.getQteLivree() != 0){
                    // Reliquat mode delivers only the rest and skips lines with nothing left.
                    // Ordered 10 with 4 delivered gives a line with ordered 10 and quantity 6,
                    // while 10 with 10 delivered gives no line.
                    docLinesReloaded.add(new LMBDocLineBlc(
                            docLineCi.getArticle(),
                            docLineCi.getPuTtc(),
                            docLineCi.getQuantity(),
                            docLineCi.getQuantity() - docLineCi.getQteLivree(),
                            docLineCi.getRemise(),
                            docLineCi.getComment(),
                            docLineCi.getTaxes()));
                }
            }
        }
        Date dateCreation = Calendar.getInstance().getTime();
        LMBBlc blc = new LMBBlc(client, vendeur, docLinesReloaded, dateCreation);
        // Payments are copied only while the command has no related BLC, so later BLCs from the
        // same command start with their constructor's payments.
        if(commande.getRelatedBlcs().isEmpty()){
            blc.setPayments(commande.getPayments().copyFor(blc));
        }
        blc.doSaveOrUpdate();
        return blc;
    }

    @Override
    public void setValidated() {
        super.setValidated();
        // Only an LMBClient whose key is not -1 gets the purchase recorded and its loyalty balance
        // raised. Any other client is left unchanged.
        if(getClient().getKeyValue() != -1 && getClient() instanceof LMBClient){
            ((LMBClient) getClient()).createClientAchats(this);
            // The balance is read before createDocFidelityMouv, then raised by this BLC's points
            // and stored as formatted text: a balance of 120 plus 15 points stores the formatted
            // 135.
            float soldePtsActuel = getClient().getDataAsFloat("solde_points_fidelite");
            LMClient.createDocFidelityMouv(getClient(), this);
            soldePtsActuel += getSumPtsFidelite();
            getClient().setData("solde_points_fidelite", DisplayUtils.formatFloat(soldePtsActuel));
            MetaFront.queueUpdateOperation(getClient(), false);
        }
    }


    /* ******* Parcel methods ************ */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBBlc(Parcel in) {
        super(in);
    }

    @Override
    public boolean doSaveOrUpdate() {
        // A key of -1 is saved at once, while a stored BLC gets an update queued through
        // MetaFront. The result is true either way.
        if(getKeyValue() == -1){
            LMBQueryExecutor.saveInActiveDatabase(this);
        }else{
            MetaFront.queueUpdateOperation(this, true);
        }
        return true;
    }

    /**
     * Lets Android rebuild an LMBBlc through the private Parcel constructor from what
     * writeToParcel wrote.
     */
    public static final Parcelable.Creator<LMBBlc> CREATOR = new Parcelable.Creator<LMBBlc>() {
        public LMBBlc createFromParcel(Parcel in) {
            return new LMBBlc(in);
        }

        public LMBBlc[] newArray(int size) {
            return new LMBBlc[size];
        }
    };
}
