/*
 * Client model that adds saving rules, display helpers and storage of characteristics to LMClient.
 * The data key "caracs" holds a JSON array, and getExtraValuesCaracs turns it into rows for the
 * clients_caracs table. Those rows feed the extra insert and update lists, while the delete and
 * select entries target the same table through id_client and this client's key. checkParams runs
 * before a save: it fills defaults and rejects ids for civility, category or legal form that
 * UIFront cannot resolve. Other methods attach the client to the current sale document or queue
 * one purchase record per standard line of a document.
 */
package fr.zalritia.core.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraSelect;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBClient extends LMClient implements SafeSaving{

    /**
     * Emits one insert per characteristic row. When "caracs" is blank or cannot be parsed it
     * returns an empty list, so no extra rows are written.
     */
    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        List<LMBExtraInsert> extraInserts = new ArrayList<LMBExtraInsert>(0);
        List<ContentValues> extraCaracs = getExtraValuesCaracs();
        for(int i = 0, size = extraCaracs.size(); i < size; i++){
            extraInserts.add(new LMBExtraInsert(CaracteristiquesClients.CARACTERISTIQUES_TABLE, extraCaracs.get(i)));
        }
        return extraInserts;
    }

    /* **********************************************************************************
     * EXTRAS UPDATES
     */

    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        List<LMBExtraUpdate> extraUpdates = new ArrayList<LMBExtraUpdate>(0);
        List<ContentValues> extraCaracs = getExtraValuesCaracs();
        for(int i = 0, size = extraCaracs.size(); i < size; i++){
            extraUpdates.add(new LMBExtraUpdate(CaracteristiquesClients.CARACTERISTIQUES_TABLE, extraCaracs.get(i), CaracteristiquesClients.ID_CLIENT, getKeyValue()));
        }
        return extraUpdates;
    }

    /* **********************************************************************************
     * EXTRAS DELETES
     */

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        List<LMBExtraDelete> extraDeletes = new ArrayList<LMBExtraDelete>();

        extraDeletes.add(new LMBExtraDelete(CaracteristiquesClients.CARACTERISTIQUES_TABLE, CaracteristiquesClients.ID_CLIENT, getKeyValue()));

        return extraDeletes;
    }



    /* **********************************************************************************
     * EXTRAS SELECTS
     */

    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        List<LMBExtraSelect> extraSelects = new ArrayList<LMBExtraSelect>();

        extraSelects.add(new LMBExtraSelect(CaracteristiquesClients.CARACTERISTIQUES_TABLE, new String[]{CaracteristiquesClients.ID_CLIENT, CaracteristiquesClients.ID_CARAC, CaracteristiquesClients.VALUE}, getKeyName(), CaracteristiquesClients.ID_CLIENT));

        return extraSelects;
    }

    /* **********************************************************************************
     * Divers
     */

    public String getParticularClientInitialsToDisplay(){
        String nomInitial = "";
        String prenomInitial = "";

        // Both nom and prenom must be non-blank to be used. Otherwise the method falls back to
        // nom_complet.
        if(StringUtils.isNotBlank(getDataAsString("nom")) && StringUtils.isNotBlank(getDataAsString("prenom"))){
            nomInitial = Character.toString(clientNameFormatter(getDataAsString("nom")).charAt(0));
            prenomInitial = Character.toString(clientNameFormatter(getDataAsString("prenom")).charAt(0));

        }else if(StringUtils.isNotBlank(getDataAsString("nom_complet"))){
            nomInitial = Character.toString(clientNameFormatter(getDataAsString("nom_complet")).charAt(0));
            // Splits on single spaces, so "Martin  Paul" (two spaces) yields an empty parts[1].
            // The isNotBlank guard then skips the second initial instead of calling charAt(0) on
            // an empty string.
            String[] parts = getDataAsString("nom_complet").trim().split(" ");
            if(parts.length > 1 && StringUtils.isNotBlank(parts[1])) {
                prenomInitial = Character.toString(clientNameFormatter(parts[1]).charAt(0));
            }
        }

        return nomInitial + prenomInitial;
    }

    /**
     * removeStart drops only one leading space, then accents are stripped and the result is
     * uppercased. For example, " élise" becomes "ELISE".
     */
    private String clientNameFormatter(String name){
        return StringUtils.upperCase(StringUtils.stripAccents(StringUtils.removeStart(name, " ")));
    }

    public boolean isActif(){
        return getDataAsBoolean("actif");
    }

    /**
     * An inactive client returns false and leaves the document untouched. Otherwise the client is
     * set on the holder's current document and an update of that document is queued.
     */
    public boolean selectForCurrentVente(){
        boolean done = false;
        if(getDataAsBoolean("actif")){
            LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
            document.setClient(this);
            MetaFront.queueUpdateOperation(document, false);
            done = true;
        }
        return done;
    }

    /**
     * Matches getClientType() case-insensitively against the four stored codes, including the
     * spelling "propect". A null or unknown type yields "".
     */
    public String getDisplayableClientTypes(){
        if(StringUtils.equalsIgnoreCase(getClientType(), "piste")){
            return CommonsCore.getResourceString(R.string.status_piste);
        }else if(StringUtils.equalsIgnoreCase(getClientType(), "propect")){
            return CommonsCore.getResourceString(R.string.status_prospect);
        }else if(StringUtils.equalsIgnoreCase(getClientType(), "client")){
            return CommonsCore.getResourceString(R.string.status_client);
        }else if(StringUtils.equalsIgnoreCase(getClientType(), "ancien_client")){
            return CommonsCore.getResourceString(R.string.status_ancien_client);
        }
        return "";
    }

    /**
     * Each pair is (localized label, stored code) in a fixed order. The codes are the ones
     * getDisplayableClientTypes matches, so a chosen code maps back to the same label.
     */
    public List<Pair<String, String>> getPairPossibleClientTypesColNames(){
        List<Pair<String, String>> displayableStatuses = new ArrayList<Pair<String, String>>();
        displayableStatuses.add(new Pair<String, String>(CommonsCore.getResourceString(R.string.status_piste), "piste"));
        displayableStatuses.add(new Pair<String, String>(CommonsCore.getResourceString(R.string.status_prospect), "propect"));
        displayableStatuses.add(new Pair<String, String>(CommonsCore.getResourceString(R.string.status_client), "client"));
        displayableStatuses.add(new Pair<String, String>(CommonsCore.getResourceString(R.string.status_ancien_client), "ancien_client"));

        return displayableStatuses;
    }

    /* **********************************************************************************
     * Caracteristiques
     */

    private List<ContentValues> getExtraValuesCaracs(){

        // Expects "caracs" to be a JSON array of objects, each with a long id_carac and a string
        // valeur. Each object becomes one ContentValues row with id_client added. A blank or
        // malformed array yields an empty list, and a parse failure is logged.
        List<ContentValues> list = new ArrayList<ContentValues>();

        JSONArray caracsArray;
        try {
            String categsArrayStr = getDataAsString(CaracteristiquesClients.CARACS);
            if(StringUtils.isNotBlank(categsArrayStr)){
                caracsArray = new JSONArrayParcelable(categsArrayStr);
            }else{
                return list;
            }
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
            return list;
        }
        // A missing key stops the loop at that element, but rows parsed before it are kept. For
        // example, [{id_carac:3,valeur:"x"},{id_carac:5}] returns one row.
        try {
            for(int i = 0; i< caracsArray.length(); i++){
                JSONObject caracJson = caracsArray.getJSONObject(i);
                long id_carac = caracJson.getLong(CaracteristiquesClients.ID_CARAC);
                String value = caracJson.getString(CaracteristiquesClients.VALUE);

                ContentValues categsValues = new ContentValues(3);
                categsValues.put(CaracteristiquesClients.ID_CARAC, id_carac);
                categsValues.put(CaracteristiquesClients.ID_CLIENT, getKeyValue());
                categsValues.put(CaracteristiquesClients.VALUE, value);

                list.add(categsValues);
            }
        } catch (JSONException e) {
            LMBLog.e("JSONException", "Unable to parse caracs : " + e.getMessage());
        }

        return list;
    }

    /* **********************************************************************************
     * Achats
     */

    public void createClientAchats(LMDocument doc){

        // The timestamp is taken once, so every purchase row queued by one call shares the same
        // date. Lines that are not LMBDocLineStandard are skipped.
        SimpleDateFormat dateFormat = LMBDateFormatters.getFormatterForRequest();
        Date date = Calendar.getInstance().getTime();

        List<LMBDocLine> lignes = doc.getDocLines();

        for (int i = 0, size = lignes.size(); i < size; i++) {
            LMBDocLine ligne = lignes.get(i);

            if(ligne instanceof LMBDocLineStandard){
                LMBDocLineStandard ligneStd = (LMBDocLineStandard)ligne;
                LMArticle article = ligneStd.getArticle();
                // Tax-exclusive amounts are derived from the inclusive ones using the article's
                // sale taxes. The unit price reuses getSumOf with a quantity of 1.0f and the
                // line's discount amount.
                List<LMTaxe> taxes = LMTaxe.fromString(article.getDataAsString("liste_taxes_vente"));
                BigDecimal sumTTC = Maths.getSumOf(ligneStd.getPuTtc(), ligneStd.getQuantity(), ligneStd.getRemise().getRemiseAmt(false));
                BigDecimal sumHT = Maths.getHTOf(sumTTC, taxes);
                BigDecimal unitPriceTTC = Maths.getSumOf(ligneStd.getPuTtc(), 1.0f, ligneStd.getRemise().getRemiseAmt(false));
                BigDecimal unitPriceHT = Maths.getHTOf(unitPriceTTC, taxes);

                LMBClientAchat clientAchat = new LMBClientAchat();
                // The client id comes from the document's client, not from this instance.
                clientAchat.setData("id_client", doc.getClient().getKeyValue());
                clientAchat.setData("date", dateFormat.format(date));
                clientAchat.setData("lib_article", ligneStd.getArticle().getDataAsString("lib"));
                clientAchat.setData("qte", DisplayUtils.formatFloat(ligneStd.getQuantity()));
                clientAchat.setData("pu_ht", unitPriceHT.toPlainString());
                clientAchat.setData("pu_ttc", unitPriceTTC.toPlainString());
                clientAchat.setData("montant_ht", sumHT.toPlainString());
                clientAchat.setData("montant_ttc", sumTTC.toPlainString());
                clientAchat.setData("id_article", article.getKeyValue());
                clientAchat.setData("type_doc", doc.getDocTypeString());
                clientAchat.setData("id_doc", doc.getDataAsString("id_vente"));

                MetaFront.queueSaveOperation(clientAchat);
            }
        }

    }

    /* **********************************************************************************
     * GETTERS/SETTERS
     */

    public LMBClientCategorie getCategClient(){
        // A missing record returns whatever UIFront.getById gives. checkParams treats null as "the
        // referenced row does not exist".
        return UIFront.getById(new LMBSimpleSelectById<LMBClientCategorie>(LMBClientCategorie.class, getIdClientCateg()));
    }

    public LMBCivilite getCivilite(){
        return UIFront.getById(new LMBSimpleSelectById<LMBCivilite>(LMBCivilite.class, getIdCivilite()));
    }

    public LMBFormeJuridique getFormeJuridique(){
        return UIFront.getById(new LMBSimpleSelectById<LMBFormeJuridique>(LMBFormeJuridique.class, getIdFormeJuridique()));
    }

    /**
     * Each failure throws LMBSavingException with its own code. Dates and the contact type are
     * written into the data map as side effects, even when a later check throws.
     */
    @Override
    public void checkParams() throws LMBSavingException{
        // An organisation name takes precedence. Otherwise nom and prenom are joined, so "Durand"
        // and "Léa" give "Durand Léa".
        if(StringUtils.isBlank(getNomComplet())){
            if(StringUtils.isNotBlank(getNomOrganisation())){
                setNomComplet(getNomOrganisation());
                setOrganisationComplet(getNomOrganisation());
            }else{
                setNomComplet(getNom()+" "+getPrenom());
            }
        }
        // If nom and prenom are both empty strings, the join gives " ", which is still blank, so
        // the save is rejected.
        if(StringUtils.isBlank(getNomComplet())){
            throw new LMBSavingException(21);
        }

        // An id of 0 or less means "not set" and skips the lookup. A positive id must resolve to
        // an existing row.
        if(getIdCivilite() > 0 && getCivilite() == null){
            throw new LMBSavingException(22);
        }
        if(getIdClientCateg() > 0 && getCategClient() == null){
            throw new LMBSavingException(24);
        }
        if(getIdFormeJuridique() > 0 && getFormeJuridique() == null){
            throw new LMBSavingException(23);
        }

        // A negative key marks a client that has not been saved yet, so only date_creation is set.
        // Otherwise date_modification is refreshed.
        if(getKeyValue() < 0) {
            setData("date_creation", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        }else{
            setData("date_modification", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        }

        // The contact type is inferred only when it is blank. An organisation name or a legal form
        // id makes the contact professional; otherwise it is marked as a private person.
        if(StringUtils.isBlank(getTypeContact())){
            if(StringUtils.isNotBlank(getNomOrganisation()) || getIdFormeJuridique() > 0){
                setPro();
            }else{
                setParticular();
            }
        }

    }

    /* **********************************************************************************
     * BDD STRUCTURE
     */

    public static class CaracteristiquesClients{
        /**
         * CARACS is the data-map key holding the JSON array. The remaining constants name the
         * clients_caracs table and its columns.
         */
        public final static String CARACS = "caracs";
        public final static String VALUES = "values";

        public final static String CARACTERISTIQUES_TABLE = "clients_caracs";
        public final static String ID_CLIENT = "id_client";
        public final static String ID_CARAC = "id_carac";
        public final static String ID_CARACS = "id_caracs";
        public final static String VALUE = "valeur";
    }

    /* **********************************************************************************
     * CLASS METHODS
     */

    public LMBClient(HashMap<String, Object> hashMap) { super(hashMap); }

    public LMBClient() {}

    /* **********************************************************************************
     * PARCELABLE
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBClient(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds an instance through the private Parcel constructor. Both writing and reading
     * delegate to LMClient, so the two stay in step.
     */
    public static final Parcelable.Creator<LMBClient> CREATOR = new Parcelable.Creator<LMBClient>() {
        @Override
        public LMBClient createFromParcel(Parcel source) {
            return new LMBClient(source);
        }

        @Override
        public LMBClient[] newArray(int size) {
            return new LMBClient[size];
        }
    };
}
