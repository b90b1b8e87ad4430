/*
 * Abstract base model for a sales document: a client, a seller, a creation date, an ordered list
 * of lines, the payments and links to other documents, with ids and dates mirrored into the
 * key/value data inherited from LMBMetaModel. Line edits go through the add and update methods,
 * and each successful edit calls doSaveOrUpdate. For the database, getContentValues writes totals
 * and payment details into the data first, and the extra insert, update and delete lists turn each
 * line into a row of the content table or the info-lines table. getParams builds the same state as
 * a map with JSON content for an outgoing request. Parceling writes and reads fields in one fixed
 * order, and the signature travels through LruSignatureCache instead of the parcel.
 */
package fr.zalritia.datas.model.document;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Pair;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMPayments;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * T is the concrete standard line type built by contentMapToDocLine and requestNewDocLineArticle,
 * while docLines is typed LMBDocLine so that information lines and standard lines share one
 * ordered list.
 */
@SuppressWarnings("unused")
public abstract class LMDocument<T extends LMBDocLineStandard> extends LMBMetaModel implements Parcelable {

    /**
     * Outcomes of adding a line: addDocLineInfo yields ADDED or NOT_ADDED_CONFLICT, and
     * addDocLineStdImpl(T) can yield every other value.
     */
    public enum DOC_LINE_OPERATION_RESULT{NOT_ADDED, NOT_ADDED_MUST_BE_EDITED, NOT_ADDED_PARENT_ARTICLE, NOT_ADDED_CONFLICT, UPDATED, ADDED}

    /**
     * Keys used both in the inherited data map and in the map built by getParams.
     */
    public static final String NOTE = "note";
    public static final String CLIENT = "client";
    public static final String CONTENU = "contenu";
    public static final String DETAIL_REGLEMENTS = "detail_reglements";
    public static final String DETAIL_TAXES = "detail_taxes";
    public static final String LIST_MAILS = "mails";
    public static final String LIST_MAILS_EFACTURE = "mails_efacture";
    public static final String DOC_LINE_INFOS_TABLE = "doc_lines_infos";
    /**
     * Private copy of DocLinesTypes.DOC_LINE_TYPE with the same value, used by getParams as the
     * key that tags each line entry.
     */
    private static final String DOC_LINE_TYPE = "type_of_line";

    public static final String ID_CLIENT = "id_client";
    public static final String ID_VENDEUR = "id_vendeur";
    public static final String LIST_MAILS_ETICKET = "mails_eticket";
    public static final String MONTANT_REGLEMENTS = "montant_reglements";
    public static final String DATE_VALIDATION = "date_validation";
    public static final String DATE_SAISIE = "date_saisie";
    public static final String SIGNATURE_BASE64 = "signature_base64";
    public static final String MONTANT_TTC = "montant_ttc";
    public static final String MONTANT_HT = "montant_ht";
    public static final String REF_EXTERNE_1 = "ref_externe_1";
    public static final String ETICKET = "eticket";
    public static final String FACTURE = "facture";
    public static final String WITH_PRICE= "ticket_with_price";

    /**
     * Short codes, one per document kind.
     */
    public static class DocTypes {
        public static final String VENTE = "tic";
        public static final String DEVIS = "dev";
        public static final String COMMANDE = "cdc";
        public static final String BLC = "blc";
    }

    /**
     * Values written under the line-type key; getParams writes the information and article values.
     */
    public static class DocLinesTypes {
        public static final String DOC_LINE_TYPE = "type_of_line";
        public static final String DOC_LINE_TYPE_AVOIR = "avoir";
        public static final String DOC_LINE_TYPE_INFO = "information";
        public static final String DOC_LINE_TYPE_ARTICLE = "article";
    }


    //Données
    private LMVendeur vendeur;
    /**
     * Client and seller are held as objects while their keys are mirrored into the data under
     * ID_CLIENT and ID_VENDEUR; the constructor and setters keep both in step.
     */
    private LMClient client;
    private Date creationDate;
    /**
     * Order matters: indexOf returns positions into this list, and the update methods take those
     * positions.
     */
    private List<LMBDocLine> docLines;
    /**
     * Payments keep a back-reference to this document; the main constructor and the parcel
     * constructor both bind it.
     */
    private LMPayments payments;
    /**
     * Starts empty; of the shown code, only the parcel constructor replaces it.
     */
    private List<MetaLiaison> docLiaisons = new ArrayList<>(0);

    /**
     * Uses the current seller from ListVendeursHolder, then chains to the counter client and the
     * current time.
     */
    public LMDocument(){
        this(ListVendeursHolder.getInstance().getCurrent());
    }

    public LMDocument(LMVendeur vendeur) {
        this(ListClientsHolder.CLIENT_COMPTOIR, vendeur, Calendar.getInstance().getTime());
    }

    public LMDocument(LMClient client, LMVendeur vendeur, Date creationDate) {
        this(client, vendeur, new ArrayList<LMBDocLine>(0), creationDate);
    }

    /**
     * Main constructor; the given list becomes the document's own list, so later additions go into
     * it. A null client or seller stores -1 as its id, and getParams relies on that to leave out
     * the client.
     */
    public LMDocument(LMClient client, LMVendeur vendeur, List<LMBDocLine> docLines, Date creationDate) {
        this.client = client;
        this.vendeur = vendeur;
        this.creationDate = creationDate;
        this.docLines = docLines;
        setData(ID_CLIENT, client == null ? -1 : client.getKeyValue());
        setData(ID_VENDEUR, vendeur != null ? vendeur.getKeyValue() : -1);
        // The date is formatted immediately, so creationDate must not be null here.
        setData(DATE_SAISIE, formatterForRequest.format(creationDate));
        // Payments are created last, bound to this document.
        this.payments = new LMPayments(this);
    }

    //Setteur et getteur utiles
    public void setPayments(LMPayments payments) {
        // The given object is stored as is; getParams and getContentValues read it on their next
        // call.
        this.payments = payments;
    }

    public abstract	String 		getContentTableName();

    public abstract String 		getStatusesColName();

    public abstract String 		getStatus();

    public abstract String 		getRefColName();

    public abstract String 		getNicePrefix();

    public abstract List<Pair<String, String>> 	getPairPossibleStatusesColNames(Context ctx);

    public abstract String 		getDisplayableStatus(Context ctx);

    /**
     * Column model of a line row, defined by each subclass.
     */
    public abstract String[]    getDocLineDBModel();

    public abstract String 		getReference();

    public abstract String 		getContentDocKeyRefName();

    public abstract String 		getContentKeyName();

    /**
     * Builds a typed line from a row map and its id, for subclasses loading lines from storage.
     */
    public abstract T             contentMapToDocLine(long id, HashMap<String, Object> map);

    public abstract String      getDocTypeString();

    public abstract List<MetaLiaison> getMetaLiaisons();

    public abstract boolean      canBePartiallyPaid();

    public abstract boolean acceptPayments();

    public abstract boolean hasFidelityManagement();

    public abstract float getSumPtsFidelite();

    /**
     * Called after each line edit and after a signature is attached; its boolean result is not
     * checked here.
     */
    public abstract boolean doSaveOrUpdate();

    public abstract boolean updateStockOnValidationAllowed();

    public abstract boolean canAttachSignature();

    /**
     * Builds the request payload: every data entry whose text is non-blank is copied, so null and
     * blank values are dropped. CONTENU and the other keys set below are then overwritten with
     * fresh values.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        for (String key : getAllDatas().keySet()) {
            Object data = getData(key);
            if(data != null && StringUtils.isNotBlank(data.toString())){
                params.put(key, data);
            }
        }
        JSONArray contenu = new JSONArrayParcelable();
        // Each line becomes one JSON object. The type tag is set before completeMapForPersistency,
        // which receives the map and returns the one that is used.
        for (int i = 0, size = docLines.size(); i < size; i++) {
            LMBDocLine line = docLines.get(i);
            Map<String, Object> datas = new HashMap<>();
            // A line that is neither an information line nor a standard line gets no type tag.
            if(line instanceof LMBDocLineInfo){
                datas.put(DOC_LINE_TYPE, DocLinesTypes.DOC_LINE_TYPE_INFO);
            } else if(line instanceof LMBDocLineStandard){
                datas.put(DOC_LINE_TYPE, DocLinesTypes.DOC_LINE_TYPE_ARTICLE);
            }
            datas = line.completeMapForPersistency(this, datas);
            contenu.put(new JSONObjectParcelable(datas));
        }
        params.put(CONTENU, contenu);
        // Payments go out in aggregated form, recomputed from the in-memory payments rather than
        // taken from the stored DETAIL_REGLEMENTS.
        params.put(DETAIL_REGLEMENTS, payments.getJSONDetailReglementsAggregated(false));
        // The client is only sent when its stored id is above -1; for example, a document built
        // with a null client stores -1, so no client entry is added.
        if(getDataAsLong(ID_CLIENT) >  -1) {
            params.put(CLIENT, new JSONObjectParcelable(getClient().getParams()));
        }
        // Missing mail lists default to one shared empty array, so the three keys are always
        // present in the payload.
        JSONArray emptyJsonArray = new JSONArrayParcelable();
        params.put(LIST_MAILS, getData(LIST_MAILS, emptyJsonArray));
        params.put(LIST_MAILS_EFACTURE, getData(LIST_MAILS_EFACTURE, emptyJsonArray));
        params.put(LIST_MAILS_ETICKET, getData(LIST_MAILS_ETICKET, emptyJsonArray));
        return params;
    }

    /**
     * Shorthand that accepts a linked document of any LMDocument class.
     */
    public boolean hasLiaison(long idLiaisonType){
        return hasLiaison(idLiaisonType, LMDocument.class);
    }

    /**
     * Returns the document of the first unitary link with this type id and an injected result;
     * multiple links are ignored, and null means none matched. The cast to D is unchecked.
     */
    public <D extends LMDocument> D getLiaison(long idLiaisonType){
        List<MetaLiaison> docLiaisons = getDocLiaisons();
        MetaLiaison liaison;
        for (int i = 0, size = docLiaisons.size(); i < size; i++) {
            liaison = docLiaisons.get(i);
            if(liaison instanceof MetaLiaisonUnitary){
                MetaLiaisonUnitary typedUnit = (MetaLiaisonUnitary) liaison;
                if(typedUnit.getResultLiaisonType() == idLiaisonType && typedUnit.hasResult()){
                    return (D)typedUnit.getResult();
                }
            }
        }
        return null;
    }

    /**
     * Returns the list from the first multiple link holding at least one document of this type id;
     * unitary links are ignored, and null means none matched.
     */
    public <D extends LMDocument> List<D> getLiaisons(long idLiaisonType){
        List<MetaLiaison> docLiaisons = getDocLiaisons();
        MetaLiaison liaison;
        for (int i = 0, size = docLiaisons.size(); i < size; i++) {
            liaison = docLiaisons.get(i);
            if(liaison instanceof MetaLiaisonMultiple){
                MetaLiaisonMultiple typedUnit = (MetaLiaisonMultiple) liaison;
                List<D> result = typedUnit.getResultForId(idLiaisonType);
                if(typedUnit.hasResult() && !result.isEmpty()){
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Checks unitary and multiple links alike. For a multiple link, only the class of the first
     * matching document is tested; for example, a list of two documents of that type whose first
     * is not assignable to whichMeta does not count.
     */
    public boolean hasLiaison(long idLiaisonType, Class<? extends LMDocument> whichMeta){
        List<MetaLiaison> docLiaisons = getDocLiaisons();
        MetaLiaison liaison;
        for (int i = 0, size = docLiaisons.size(); i < size; i++) {
            liaison = docLiaisons.get(i);
            if(liaison instanceof MetaLiaisonUnitary){
                MetaLiaisonUnitary typedUnit = (MetaLiaisonUnitary) liaison;
                if(typedUnit.getResultLiaisonType() == idLiaisonType
                        && typedUnit.hasResult()
                        && whichMeta.isAssignableFrom(typedUnit.getResult().getClass()) ){
                    return true;
                }
            } else if(liaison instanceof MetaLiaisonMultiple){
                MetaLiaisonMultiple typedUnit = (MetaLiaisonMultiple) liaison;
                List<LMDocument> result = typedUnit.getResultForId(idLiaisonType);
                if(typedUnit.hasResult() && !result.isEmpty()
                        && whichMeta.isAssignableFrom(result.get(0).getClass())){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setDatas(HashMap<String, Object> datas) {
        // After the data are replaced, payments are rebuilt from the stored DETAIL_REGLEMENTS
        // text, so the stored details replace the in-memory payments.
        super.setDatas(datas);
        payments = LMPayments.fromJSON(this, getDataAsString(DETAIL_REGLEMENTS));
    }

    /**
     * Replaces the list without saving; indexes obtained earlier no longer apply.
     */
    public void setDocLines(List<LMBDocLine> newDocLines){
        docLines = newDocLines;
    }

    /**
     * Keeps the field and DATE_SAISIE in step, using the same format as the constructor.
     */
    public void setCreationDate(Date creationDate){
        this.creationDate = creationDate;
        setData(DATE_SAISIE, formatterForRequest.format(creationDate));
    }

    /**
     * Refused when the subclass does not allow signatures. Otherwise it stores the image as
     * single-line Base64 text and saves, and returns true whatever doSaveOrUpdate returns.
     */
    public boolean attachSignature(Bitmap signatureBmp) {
        if(!canAttachSignature()){
            return false;
        }
        //TODO déterminer si on peut encore attacher une signature
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The quality argument of 100 matters only for lossy formats; PNG is lossless.
        signatureBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String base64Image = new String(Base64.encode(imageBytes, Base64.NO_WRAP));
        setData(SIGNATURE_BASE64, base64Image);
        doSaveOrUpdate();
        return true;
    }

    /**
     * A blank or missing value counts as no signature.
     */
    public boolean hasAttachedSignature(){
        return StringUtils.isNotBlank(getDataAsString(SIGNATURE_BASE64));
    }

    /**
     * Reverses attachSignature; returns null when nothing is stored, and BitmapFactory also
     * returns null when the bytes do not decode.
     */
    public Bitmap getAttachedSignature(){
        Bitmap decodedByte = null;
        String base64signature = getDataAsString(SIGNATURE_BASE64);
        if(StringUtils.isNotBlank(base64signature)){
            byte[] decodedString = Base64.decode(base64signature, Base64.NO_WRAP);
            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        return decodedByte;
    }

    public List<LMBDocLine> getDocLines() {
        return docLines;
    }

    /**
     * Sums the quantities of standard lines only, as floats; for example, quantities 2 and 0.5
     * plus one information line give 2.5.
     */
    public float getNbArticles() {
        float total = 0;
        List<LMBDocLine> docLines = getDocLines();
        for (LMBDocLine line : docLines) {
            if (line instanceof LMBDocLineStandard) {
                LMBDocLineStandard article = (LMBDocLineStandard) line;
                total += article.getQuantity();
            }
        }

        return total;
    }

    public LMPayments getPayments() {
        return payments;
    }

    public LMVendeur getVendeur() {
        return vendeur;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    /**
     * Information lines count too, so a document holding only notes is not empty.
     */
    public boolean isEmpty() {
        return this.docLines.isEmpty();
    }

    /**
     * Unlike the constructor, this needs a non-null seller, because its key is read straight away.
     */
    public void setVendeur(LMVendeur vendeur) {
        this.vendeur = vendeur;
        setData(ID_VENDEUR, vendeur.getKeyValue());
    }

    public BigDecimal getMontantReglementsFromPayments(){
        return payments.getPaidValue(true);
    }

    public LMClient getClient() {
        return this.client;
    }

    /**
     * Needs a non-null client; use removeCurrentClient to go back to the counter client.
     */
    public void setClient(LMClient client) {
        this.client = client;
        setData(ID_CLIENT, client.getKeyValue());
    }

    public void removeCurrentClient() {
        setClient(ListClientsHolder.CLIENT_COMPTOIR);
    }

    /**
     * Refreshes the derived amounts in the data before super builds the row, so the row always
     * reflects the current lines and payments. Payments are stored as plain text rounded half-up
     * to two places; for example, 12.345 becomes 12.35.
     */
    @Override
    public ContentValues getContentValues() {
        setData(MONTANT_TTC, getTTCSumAmt(true));
        setData(MONTANT_HT, getHTSumAmt(true));
        setData(MONTANT_REGLEMENTS,  getMontantReglementsFromPayments().setScale(2, RoundingMode.HALF_UP).toPlainString());
        try {
            // DETAIL_REGLEMENTS is only replaced when the new payment list has at least as many
            // entries as the stored one; for example, with 3 stored and 2 new, the stored text is
            // kept. A parse error is logged and the row is still built.
            Object oldValue = getData(DETAIL_REGLEMENTS, new JSONArrayParcelable());
            JSONArray oldReglements = new JSONArrayParcelable(oldValue.toString());
            JSONArray newReglements = payments.getJSONDetailReglements(false);
            if(oldReglements.length() <= newReglements.length()) {
                setData(DETAIL_REGLEMENTS, newReglements.toString());
            }
        } catch (JSONException e) {
            LMBLog.exception("LMDocument", e.getMessage(), e);
        }
        return super.getContentValues();
    }


    /**
     * Duplicates are found with isSameAs(line, false); a new line is appended and saved.
     */
    public final DOC_LINE_OPERATION_RESULT addDocLineInfo(LMBDocLineInfo docLineInfo) {
        if (!containsSameDocLine(docLineInfo)) {
            docLines.add(docLineInfo);
            doSaveOrUpdate();
            return DOC_LINE_OPERATION_RESULT.ADDED;
        } else {
            return DOC_LINE_OPERATION_RESULT.NOT_ADDED_CONFLICT;
        }

    }

    public abstract DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article);

    public abstract DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, float qty);

    public abstract DOC_LINE_OPERATION_RESULT addDocLineStdImpl(LMArticle article, BigDecimal pu, float qty, LMBRemise prom, String objectName);

    /**
     * Checks run in order: parent articles are refused, then articles flagged isArticleDivers,
     * then duplicates. For a duplicate with a non-zero quantity, the quantities are merged; for
     * example, an existing quantity of 2 plus an added 3 gives 5 through updateQtyOf, and the
     * result is UPDATED.
     */
    public final DOC_LINE_OPERATION_RESULT addDocLineStdImpl(T docLineStdImpl){

        if(docLineStdImpl.getArticle().isParent()){
            return DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE;
        }

        if(docLineStdImpl.getArticle().isArticleDivers()){
            return DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED;
        }

        if (!containsSameDocLine(docLineStdImpl)) {
            docLines.add(docLineStdImpl);
            doSaveOrUpdate();
            return DOC_LINE_OPERATION_RESULT.ADDED;
        } else if(docLineStdImpl.getQuantity() != 0) {
            // Uses the same isSameAs test as containsSameDocLine, so the index found here points
            // at the matching line.
            int index = indexOf(docLineStdImpl);
            //Article déjà présent, on ajout la quantité choisie à celle déjà présente.
            float qtyInDevis = ((LMBDocLineStandard) docLines.get(index)).getQuantity();
            // Adding a negative quantity lowers the existing one, because the two are simply
            // summed.
            float newQty = qtyInDevis + docLineStdImpl.getQuantity();
            boolean updateSuccess = updateQtyOf(index, newQty);
            if(updateSuccess) {
                doSaveOrUpdate();
                return DOC_LINE_OPERATION_RESULT.UPDATED;
            }
            return DOC_LINE_OPERATION_RESULT.NOT_ADDED;
        }else{
            return DOC_LINE_OPERATION_RESULT.NOT_ADDED_CONFLICT;
        }
    }

    /**
     * A document counts as validated once DATE_VALIDATION holds non-blank text; see setValidated.
     */
    public boolean isValidated() {
        return StringUtils.isNotBlank(getDataAsString(DATE_VALIDATION));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. For a stored document (key not
     * -1), the signature is first taken back from the cache, keyed by getReference, because
     * writeToParcel left it out of the parcel.
     */
    protected LMDocument(Parcel in) {
        super(in);
        if(getKeyValue() != -1){
            String base64signature = LruSignatureCache.getCache().getBitmapFromMemCache(getReference());
            setData(SIGNATURE_BASE64, base64signature);
        }

        this.client = in.readParcelable(LMClient.class.getClassLoader());
        this.vendeur = in.readParcelable(LMVendeur.class.getClassLoader());
        long tmpCreationDate = in.readLong();
        // -1 marks a date that was null when written; it comes back as the current time instead.
        this.creationDate = tmpCreationDate == -1 ? new Date() : new Date(tmpCreationDate);

        Parcelable[] parcelables = in.readParcelableArray(LMBDocLine.class.getClassLoader());
        this.docLines = LMBDocLine.parcelableArrayToDocLineTypedList(parcelables);

        this.payments = in.readParcelable(LMPayments.class.getClassLoader());
        // The payments read from the parcel are rebound to this new instance.
        this.payments.setDocument(this);

        Parcelable[] parcelables2 = in.readParcelableArray(MetaLiaison.class.getClassLoader());
        this.docLiaisons = parcelableArrayToMetaLiaisonTypedList(parcelables2);
    }

    public List<MetaLiaison> getDocLiaisons() {
        return docLiaisons;
    }

    /**
     * Linear scan using isSameAs(line, false), the same test indexOf uses.
     */
    public boolean containsSameDocLine(LMBDocLine docApieceLine) {
        boolean isInside = false;
        for (int i = 0, size = docLines.size(); i < size; i++) {
            LMBDocLine line = docLines.get(i);
            if (line.isSameAs(docApieceLine, false)) {
                isInside = true;
                break;
            }
        }
        return isInside;
    }

    /**
     * Builds a probe line at quantity 1, using the article's promotional unit price and base
     * promotion, with an empty comment. It is used to look up an existing line for that article.
     */
    public T requestNewDocLineArticle(LMArticle article) {
        BigDecimal pu = article.getNativePuProm();
        LMBRemise remise = new LMBRemise(article, pu, 1, article.getBasePromoAmt(), true);
        return requestNewDocLineArticle(article, pu, 1, remise, "");
    }
    /**
     * Position of the line matching a default probe for the article, or -1.
     */
    public int indexOf(LMArticle article){
        return indexOf(requestNewDocLineArticle(article));
    }

    public int indexOf(LMArticle article, BigDecimal pu, float qty, LMBRemise remise, String comment){
        return indexOf(requestNewDocLineArticle(article, pu, qty, remise, comment));
    }

    public abstract T requestNewDocLineArticle(LMArticle article, BigDecimal pu, float qty, LMBRemise remise, String comment);

    /**
     * Returns the first match, or -1 when none; the update methods do not accept -1.
     */
    public int indexOf(LMBDocLine docLineResearched) {
        int index = -1;
        for (int i = 0, size = docLines.size(); i < size; i++) {
            LMBDocLine line = docLines.get(i);
            if (line.isSameAs(docLineResearched, false)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Information lines go to DOC_LINE_INFOS_TABLE with only the fields completeMapForPersistency
     * gives. Standard lines go to the subclass content table, with this document's key added under
     * getContentDocKeyRefName. Every value is stored as its String.valueOf text.
     */
    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        List<LMBExtraInsert> extraInserts = new ArrayList<>();
        LMBDocLine docLine;
        Map<String, Object> datas;
        for (int i = 0, size = docLines.size(); i < size; i++) {
            docLine = docLines.get(i);
            datas = new HashMap<>();
            datas = docLine.completeMapForPersistency(this, datas);
            if(docLine instanceof LMBDocLineInfo){
                ContentValues cv = new ContentValues(datas.size());
                for (Map.Entry<String, Object> entry : datas.entrySet()) {
                    cv.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                extraInserts.add(new LMBExtraInsert(DOC_LINE_INFOS_TABLE, cv));
            } else if(docLine instanceof LMBDocLineStandard){
                datas.put(getContentDocKeyRefName(), getKeyValue());
                ContentValues cv = new ContentValues(datas.size());
                for (Map.Entry<String, Object> entry : datas.entrySet()) {
                    cv.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                extraInserts.add(new LMBExtraInsert(getContentTableName(), cv));
            }
        }
        return extraInserts;
    }

    /**
     * Builds one update per line, with the same table split as getExtraInserts. Standard lines are
     * matched on the document key column; information lines replace the null column and -1 with
     * their own where clause.
     */
    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        List<LMBExtraUpdate> extraUpdates = new ArrayList<>();
        LMBDocLine docLine;
        Map<String, Object> datas;
        for (int i = 0, size = docLines.size(); i < size; i++) {
            docLine = docLines.get(i);
            datas = new HashMap<>();
            datas = docLines.get(i).completeMapForPersistency(this, datas);
            if(docLine instanceof LMBDocLineInfo){
                ContentValues cv = new ContentValues(datas.size());
                for (Map.Entry<String, Object> entry : datas.entrySet()) {
                    cv.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                extraUpdates.add(new LMBExtraUpdate(DOC_LINE_INFOS_TABLE, cv, null, -1) {
                    @Override
                    public String getWhereClause() {
                        // Built when called, from the outer document's current key and type
                        // string, so it follows any later key change.
                        return "id_doc=" + LMDocument.this.getKeyValue()
                                + " AND type_doc='" + LMDocument.this.getDocTypeString() + "'";
                    }
                });
            } else if(docLine instanceof LMBDocLineStandard){
                datas.put(getContentDocKeyRefName(), getKeyValue());
                ContentValues cv = new ContentValues(datas.size());
                for (Map.Entry<String, Object> entry : datas.entrySet()) {
                    cv.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                extraUpdates.add(new LMBExtraUpdate(getContentTableName(), cv, getContentDocKeyRefName(), getKeyValue()));
            }
        }
        return extraUpdates;
    }

    /**
     * Only the content-table rows keyed by this document are deleted; information-line rows are
     * not part of this list.
     */
    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        List<LMBExtraDelete> extraDeletes = new ArrayList<>();
        extraDeletes.add(new LMBExtraDelete(getContentTableName(), getContentDocKeyRefName(), getKeyValue()));
        return extraDeletes;
    }

    public BigDecimal getTTCSumAmt(boolean withRemises) {
        return calculateSumAmt(true, withRemises);
    }

    public BigDecimal getHTSumAmt(boolean withRemises) {
        return calculateSumAmt(false, withRemises);
    }

    /**
     * A document is a refund when its TTC total after discounts is below zero.
     */
    public boolean isRefund() {
        return getTTCSumAmt(true).compareTo(BigDecimal.ZERO) < 0;
    }


    /**
     * Adds up standard lines only. TTC with discounts subtracts the line discount inside
     * Maths.getSumOf. HT with discounts first takes the TTC unit price minus the discount, then
     * converts it to HT with the article's "liste_taxes_vente" taxes; for example, a TTC price of
     * 12 with a discount of 2 is converted from 10. Without discounts, the plain price of the
     * chosen kind is used with a zero discount.
     */
    private BigDecimal calculateSumAmt(boolean sumTtc, boolean applyRemise){
        // The running total starts at scale 2; intermediate sums keep whatever scale Maths returns
        // until the final rounding.
        BigDecimal total = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        LMBDocLine line;
        for (int i = 0, size = docLines.size(); i < size; i++) {
            line = docLines.get(i);
            if (line instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineArticle = (LMBDocLineStandard) line;
                BigDecimal pu = sumTtc?docLineArticle.getPuTtc():docLineArticle.getPuHt();
                float qty = docLineArticle.getQuantity();
                if(applyRemise){
                    if(!sumTtc){
                        pu = docLineArticle.getPuTtc();
                        pu = pu.subtract(docLineArticle.getRemise().getRemiseAmt(false));
                        pu = Maths.getHTOf(pu, LMTaxe.fromString(docLineArticle.getArticle().getDataAsString("liste_taxes_vente")));
                        total = total.add(Maths.getSumOf(pu, qty, BigDecimal.ZERO));
                    } else {
                        total = total.add(Maths.getSumOf(pu, qty, docLineArticle.getRemise().getRemiseAmt(false)));
                    }
                } else {
                    total = total.add(Maths.getSumOf(pu, qty, LMBRemise.ZERO.getRemiseAmt(false)));
                }
            }
        }
        // Rounded half-up to two places; for example, 10.005 becomes 10.01.
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The index must be valid, since docLines.get throws otherwise. Information lines return false
     * and nothing is saved; the same rule applies to the update methods below.
     */
    public boolean updatePuOf(int index, BigDecimal newPuTTC) {
        LMBDocLine line = docLines.get(index);
        if (line instanceof LMBDocLineStandard) {
            ((LMBDocLineStandard) line).setPuTtc(newPuTTC);
            doSaveOrUpdate();
            return true;
        } else {
            return false;
        }
    }

    public boolean updateLibelleOf(int index, String libelle) {
        LMBDocLine line = docLines.get(index);
        if (line instanceof LMBDocLineStandard) {
            ((LMBDocLineStandard) line).setLibelle(libelle);
            doSaveOrUpdate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Also refuses any tax for which isTva is false.
     */
    public boolean updateTvaOf(int index, LMTaxe tva) {
        LMBDocLine line = docLines.get(index);
        if (tva.isTva() && line instanceof LMBDocLineStandard) {
            ((LMBDocLineStandard) line).upsertTVA(tva);
            doSaveOrUpdate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only standard lines have a TVA to remove.
     */
    public boolean removeTvaOf(int index) {
        LMBDocLine line = docLines.get(index);
        if (line instanceof LMBDocLineStandard) {
            ((LMBDocLineStandard) line).removeTva();
            doSaveOrUpdate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called by addDocLineStdImpl to merge quantities into an existing line.
     */
    public boolean updateQtyOf(int index, float newQty) {
        LMBDocLine line = docLines.get(index);
        if (line instanceof LMBDocLineStandard) {
            ((LMBDocLineStandard) line).setQuantity(newQty);
            doSaveOrUpdate();
            return true;
        } else {
            return false;
        }
    }

    public boolean updatePromOf(int index, LMBRemise remise) {
        LMBDocLine line = docLines.get(index);
        if (line instanceof LMBDocLineStandard) {
            ((LMBDocLineStandard) line).setRemise(remise);
            doSaveOrUpdate();
            return true;
        } else {
            return false;
        }
    }

    public boolean updateCommentOf(int index, String comment) {
        LMBDocLine line = docLines.get(index);
        if (line instanceof LMBDocLineStandard) {
            ((LMBDocLineStandard) line).setComment(comment);
            doSaveOrUpdate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zero-pads the id to at least five digits after the prefix; for example, id 42 gives the
     * prefix followed by 00042, and id 123456 gets no padding. The loop bound is computed from the
     * text length, so an id of -1 gives three zeros followed by -1.
     */
    public static String generateNiceId(LMDocument doc, long id) {
        String nicePrefix = doc.getNicePrefix();
        //On complète l'identifiant avec des 0 pour qu'il fasse au moins 5 chiffres.
        for (int i = 0; i < 5 - String.valueOf(id).length(); i++) {
            nicePrefix += "0";
        }
        nicePrefix += String.valueOf(id);
        return nicePrefix;
    }

    /**
     * Retourne l'identifiant "joli"
     */
    public String getNiceId() {
        // An unsaved document has key -1, so it produces the prefix followed by 000-1.
        return generateNiceId(this, getKeyValue());
    }

    /**
     * Read straight from the data under the key "ref_lmb"; null or blank when absent.
     */
    public String getLMBReference() {
        return getDataAsString("ref_lmb");
    }

    public String getExternal1Reference(){
        return getDataAsString(REF_EXTERNE_1);
    }

    /**
     * Stamps the current time; isValidated then returns true. Nothing is saved here.
     */
    public void setValidated(){
        setData(DATE_VALIDATION, formatterForRequest.format(Calendar.getInstance().getTime()));
    }

    /**
     * Labels follow the subclass; any other subclass gets an empty string.
     */
    public String getDisplayableDocType(){
        if(this instanceof LMDevis){
            return "DEVIS";
        } else if(this instanceof LMCommande){
            return "COMMANDE";
        } else if(this instanceof LMBlc){
            return "BON DE PREPARATION";
        } else if(this instanceof LMVente){
            return "VENTE AU COMPTOIR";
        }
        return "";
    }

    //Parcelable
    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    public static final Parcelable.Creator<LMDocument> CREATOR = new Parcelable.Creator<LMDocument>() {
        @Override
        public LMDocument createFromParcel(Parcel in) {
            return null;
        }

        @Override
        public LMDocument[] newArray(int size) {
            return new LMDocument[size];
        }
    };

    /**
     * For a stored document, the signature is moved to LruSignatureCache under getReference and
     * cleared from the data before super writes, which keeps the Base64 image out of the parcel.
     * This instance no longer holds the signature in its data afterwards.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        Object signatureBase64 = getData(SIGNATURE_BASE64);
        if(signatureBase64 != null && getKeyValue() != -1){
            LruSignatureCache.getCache().addBitmapToMemoryCache(getReference(), signatureBase64.toString());
            setData(SIGNATURE_BASE64, null);
        }
        super.writeToParcel(dest, flags);

        dest.writeParcelable(this.client, flags);
        dest.writeParcelable(this.vendeur, flags);
        // -1 stands for a null date; the parcel constructor reads it back as the current time.
        dest.writeLong(this.creationDate != null ? this.creationDate.getTime() : -1);
        dest.writeParcelableArray(docLines.toArray(new LMBDocLine[docLines.size()]), flags);
        dest.writeParcelable(payments, flags);
        dest.writeParcelableArray(docLiaisons.toArray(new MetaLiaison[docLiaisons.size()]), flags);
    }

    /**
     * Keeps only MetaLiaison entries; a null or empty array gives a new empty, modifiable list.
     */
    private static List<MetaLiaison> parcelableArrayToMetaLiaisonTypedList(Parcelable[] parcelables) {
        List<MetaLiaison> list;
        if (parcelables != null && parcelables.length != 0) {
            Parcelable parcelable;
            list = new ArrayList<>(parcelables.length);
            for (int i = 0; i < parcelables.length; i++) {
                parcelable = parcelables[i];
                if(parcelable instanceof MetaLiaison){
                    list.add((MetaLiaison) parcelable);
                }
            }
        } else {
            list = new ArrayList<>(0);
        }
        return list;
    }

    /**
     * Shared formatter for DATE_SAISIE and DATE_VALIDATION. The pattern letter k counts hours from
     * 1 to 24, so the midnight hour prints as 24.
     */
    private static final	SimpleDateFormat 	formatterForRequest = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);

    /**
     * Va permettre de pouvoir lié un {@link LMDocument} à un autre
     */
    public static abstract class MetaLiaison<T extends LMDocument> implements Parcelable {
        /**
         * Target document class, link table and the key names on each side; subclasses add the
         * injected result.
         */
        public Class<T> meta;
        public String liaisonTable;
        public String sourceKeyName;
        public String targetKeyName;

        /**
         * Stores the descriptors only; the linked documents are supplied later through each
         * subclass's inject.
         */
        protected MetaLiaison(Class<T> meta, String liaisonTable, String sourceKeyName, String targetKeyName){
            this.meta = meta;
            this.liaisonTable = liaisonTable;
            this.sourceKeyName = sourceKeyName;
            this.targetKeyName = targetKeyName;
        }

        /**
         * True once a result has been injected.
         */
        public abstract boolean hasResult();

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Subclasses append their result after these four values, and their Parcel constructors
         * read in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(this.meta);
            dest.writeString(this.liaisonTable);
            dest.writeString(this.sourceKeyName);
            dest.writeString(this.targetKeyName);
        }

        /**
         * A java.lang.Class is Serializable, which is why meta goes through readSerializable.
         */
        private MetaLiaison(Parcel in) {
            this.meta = (Class<T>) in.readSerializable();
            this.liaisonTable = in.readString();
            this.sourceKeyName = in.readString();
            this.targetKeyName = in.readString();
        }

        public static final Parcelable.Creator<MetaLiaison> CREATOR = new Parcelable.Creator<MetaLiaison>() {
            @Override
            public MetaLiaison createFromParcel(Parcel in) {
                return null;
            }

            @Override
            public MetaLiaison[] newArray(int size) {
                return new MetaLiaison[size];
            }
        };
    }

    /**
     * Link to a single document, with the type id that getLiaison and hasLiaison match against.
     */
    public static class MetaLiaisonUnitary<T extends LMDocument> extends MetaLiaison {

        private T result = null;
        /**
         * Public and also set by inject; zero until something assigns it.
         */
        public long resultIdLiaisonType;

        public MetaLiaisonUnitary(Class meta, String liaisonTable, String sourceKeyName, String targetKeyName) {
            super(meta, liaisonTable, sourceKeyName, targetKeyName);
        }

        private MetaLiaisonUnitary(Parcel in) {
            super(in);
            this.result = (T) in.readParcelable(LMDocument.class.getClassLoader());
            this.resultIdLiaisonType = in.readLong();
        }

        public long getResultLiaisonType(){
            return resultIdLiaisonType;
        }

        /**
         * Sets the document and its type id together, so lookups by type id can find it.
         */
        public void inject(T result, long resultIdLiaisonType){
            this.result = result;
            this.resultIdLiaisonType = resultIdLiaisonType;
        }

        public T getResult() {
            return result;
        }

        @Override
        public boolean hasResult() {
            return result != null;
        }

        /**
         * The result is written after the shared descriptors; the private constructor reads it
         * back in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(this.result, flags);
            dest.writeLong(this.resultIdLiaisonType);
        }

        public static final Parcelable.Creator<MetaLiaisonUnitary> CREATOR = new Parcelable.Creator<MetaLiaisonUnitary>() {
            @Override
            public MetaLiaisonUnitary createFromParcel(Parcel in) {
                return new MetaLiaisonUnitary(in);
            }

            @Override
            public MetaLiaisonUnitary[] newArray(int size) {
                return new MetaLiaisonUnitary[size];
            }
        };
    }

    /**
     * Link to several documents, each paired with its own type id.
     */
    public static class MetaLiaisonMultiple<T extends LMDocument> extends MetaLiaison {

        /**
         * Null until inject is called; hasResult and getResultForId rely on that.
         */
        private ArrayList<LMBPair<T, LMBPair.LMBLong>> result;

        public MetaLiaisonMultiple(Class meta, String liaisonTable, String sourceKeyName, String targetKeyName) {
            super(meta, liaisonTable, sourceKeyName, targetKeyName);
        }

        public void inject(ArrayList<LMBPair<T, LMBPair.LMBLong>> result){
            this.result = result;
        }

        public ArrayList<LMBPair<T, LMBPair.LMBLong>> getResult(){
            return result;
        }

        /**
         * Null when nothing was injected; otherwise a new list, possibly empty, of the documents
         * whose paired id equals idLiaisonType. For example, pairs with ids 3, 5 and 3 queried
         * with 3 give the first and third documents.
         */
        public List<T> getResultForId(long idLiaisonType){
            if(!hasResult()){
                return null;
            }
            List<T> returnResult = new ArrayList<>(0);
            LMBPair<T, LMBPair.LMBLong> pair;
            for (int i = 0, size = result.size(); i < size; i++) {
                pair = result.get(i);
                if(pair.second.val == idLiaisonType){
                    returnResult.add(pair.first);
                }
            }
            return returnResult;
        }

        @Override
        public boolean hasResult() {
            return result != null;
        }

        /**
         * Writes the pairs as an array, so a result must have been injected first.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelableArray(result.toArray(new LMBPair[result.size()]), flags);
        }

        /**
         * Reads the pairs back as an array and filters them through the helper below.
         */
        private MetaLiaisonMultiple(Parcel in) {
            super(in);
            Parcelable[] parcelables = in.readParcelableArray(LMBPair.class.getClassLoader());
            this.result = parcelableArrayToMetaLiaisonMultipleResultTypedList(parcelables);
        }


        /**
         * Keeps only LMBPair entries, with an unchecked cast of their types; a null or empty array
         * gives an empty list.
         */
        private static <T extends LMDocument>ArrayList<LMBPair<T, LMBPair.LMBLong>> parcelableArrayToMetaLiaisonMultipleResultTypedList(Parcelable[] parcelables) {
            ArrayList<LMBPair<T, LMBPair.LMBLong>> list;
            if (parcelables != null && parcelables.length != 0) {
                Parcelable parcelable;
                list = new ArrayList<>(parcelables.length);
                for (int i = 0; i < parcelables.length; i++) {
                    parcelable = parcelables[i];
                    if(parcelable instanceof LMBPair){
                        list.add((LMBPair<T, LMBPair.LMBLong>)parcelable);
                    }
                }
            } else {
                list = new ArrayList<>(0);
            }
            return list;
        }

        public static final Parcelable.Creator<MetaLiaisonMultiple> CREATOR = new Parcelable.Creator<MetaLiaisonMultiple>() {
            @Override
            public MetaLiaisonMultiple createFromParcel(Parcel in) {
                return new MetaLiaisonMultiple(in);
            }

            @Override
            public MetaLiaisonMultiple[] newArray(int size) {
                return new MetaLiaisonMultiple[size];
            }
        };
    }
}
