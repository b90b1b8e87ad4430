/*
 * A quote document that carries payments and a single link to the order created from it. Like the
 * order, it saves itself by inserting when it has no key and by queuing an update otherwise.
 * setDatas restores payments from the stored JSON after the base data, and contentMapToDocLine
 * turns database rows into standard lines. The static factories copy lines from any document or
 * from a sale into a new quote, saved at once with the current seller and time.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMBDocLineVente;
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

public class LMBDevis extends LMDevis {

    /**
     * Each constructor binds a fresh LMBPayments to this quote, so the payments object is never
     * absent.
     */
    public LMBDevis(){
        super();

        setPayments(new LMBPayments(this));
    }

    public LMBDevis(LMClient client, LMVendeur vendeur, Date creationDate){
        super(client, vendeur, creationDate);

        setPayments(new LMBPayments(this));
    }

    public LMBDevis(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date creationDate){
        super(client, vendeur, docLines, creationDate);

        setPayments(new LMBPayments(this));
    }

    @Override
    public void setDatas(HashMap<String, Object> params) {
        // detail_reglements is read from the data that super.setDatas has just loaded, so the
        // order of these two calls matters.
        super.setDatas(params);

        setPayments(LMBPayments.fromJSON(this, getDataAsString("detail_reglements")));
    }

    @Override
    public void onLoadedFromDatabase() {
        DocumentUtils.onDocumentLoadedFromDatabase(this);
    }

    @Override
    public List<MetaLiaison> getMetaLiaisons() {
        // The same liaisons_devis_commandes table as the order side, with the columns swapped:
        // keyed by id_devis, pointing to id_commande, single target.
        List<MetaLiaison> metaLiaisons = new ArrayList<>(1);

        MetaLiaison<LMBCommande> metaLiaisonCDC
                = new MetaLiaisonUnitary<>(LMBCommande.class, "liaisons_devis_commandes", "id_devis", "id_commande");
        metaLiaisons.add(metaLiaisonCDC);

        return metaLiaisons;
    }

    public boolean hasRelatedCommand(){
        // The match is on LMCommande rather than LMBCommande, and the getter returns null when
        // there is none.
        return hasLiaison(3, LMCommande.class);
    }

    public LMCommande getRelatedCommand(){
        return hasRelatedCommand() ? (LMCommande) getLiaison(3) : null;
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        List<LMBExtraDelete> extraDeletes = super.getExtraDeletes();

        // Deleting the quote removes its rows in the link table, matched on id_devis.
        LMBExtraDelete extraDelete = new LMBExtraDelete("liaisons_devis_commandes", "id_devis", this.getKeyValue());
        extraDeletes.add(extraDelete);

        return extraDeletes;
    }

    @Override
    public LMBDocLineStandard contentMapToDocLine(long id_article, HashMap<String, Object> item) {
        // Price is rounded to two decimals with HALF_UP, e.g. 9.995 gives 10.00. A missing qte
        // becomes "null" and makes parseFloat throw. Unlike order lines, no delivered quantity is
        // read.
        LMBArticle article = new LMBArticle(item);
        article.setKeyValue(id_article);
        BigDecimal pu_ttc = new BigDecimal(String.valueOf(item.get("pu_ttc"))).setScale(2, RoundingMode.HALF_UP);
        float qty = Float.parseFloat(String.valueOf(item.get("qte")));
        LMBRemise remise = LMBRemise.fromJSONString(String.valueOf(item.get("detail_remises")), qty);
        String comment = String.valueOf(item.get("commentaire"));
        String detailTaxes = String.valueOf(item.get("detail_taxes"));
        return new LMBDocLineStandard(
                article,
                pu_ttc,
                qty,
                remise,
                comment,
                LMTaxe.fromString(detailTaxes));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields, which keeps it matched with the Parcel constructor that only calls
        // super.
        super.writeToParcel(dest, flags);
    }

    private LMBDevis(Parcel in) {
        super(in);
    }

    /**
     * Recreates quotes through the private Parcel constructor.
     */
    public static final Parcelable.Creator<LMBDevis> CREATOR = new Parcelable.Creator<LMBDevis>() {
        @Override
        public LMBDevis createFromParcel(Parcel source) {
            return new LMBDevis(source);
        }

        @Override
        public LMBDevis[] newArray(int size) {
            return new LMBDevis[size];
        }
    };

    @Override
    public boolean doSaveOrUpdate() {
        // Key -1 means an unsaved quote, which is inserted; a stored quote gets a queued update
        // instead. Always returns true.
        if(getKeyValue() == -1)
            LMBQueryExecutor.saveInActiveDatabase(this);
        else
            MetaFront.queueUpdateOperation(this, true);

        return true;
    }

    /**
     * Info lines are shared as they are, standard lines are copied into new standard lines with
     * the same quantity object, and other line types are dropped.
     */
    public static LMBDevis createDevisFrom(LMDocument doc) {
        LMClient client = doc.getClient();
        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
        Date date = Calendar.getInstance().getTime();
        List<LMBDocLine> docLines = new ArrayList<>();

        List<LMBDocLine> devisDocLines = doc.getDocLines();

        int size = devisDocLines.size();
        for (int i = 0; i < size; i++) {
            LMBDocLine docLine = devisDocLines.get(i);
            if (docLine instanceof LMBDocLineInfo) {
                docLines.add(docLine);
            } else if (docLine instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;
                LMBDocLineStandard std = new LMBDocLineStandard(
                        docLineStandard.getArticle(),
                        docLineStandard.getPuTtc(),
                        docLineStandard.getQuantity(),
                        docLineStandard.getRemise(),
                        docLineStandard.getComment(),
                        docLineStandard.getTaxes());
                docLines.add(std);
            }
        }

        LMBDevis devis = new LMBDevis(client, vendeur, docLines, date);
        devis.doSaveOrUpdate();
        return devis;
    }

    /**
     * Sale lines become standard quote lines with their quantity narrowed to a float. Info lines
     * are kept as they are, and all other lines are dropped.
     */
    public static LMBDevis createDevisFrom(LMVente vente) {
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
                cdcDocLines.add(new LMBDocLineStandard(
                        docLineVente.getArticle(),
                        docLineVente.getPuTtc(),
                        docLineVente.getQuantity().floatValue(),
                        docLineVente.getRemise(),
                        docLineVente.getComment(),
                        docLineVente.getTaxes()));
            }
        }

        LMBDevis devis = new LMBDevis(client, vendeur, cdcDocLines, date);
        devis.doSaveOrUpdate();
        return devis;
    }
}
