/*
 * Models a client row of the clients table and converts it to the forms other code needs.
 * getParams builds a normalised parameter map, and getContentValues fixes a blank legal form
 * before the base class builds database values. isParticular decides between a private and a
 * professional contact, and getDisplayableName then uses that to pick the name to show.
 * createDocFidelityMouv prepares a loyalty point movement from a document for a client with a key.
 * The getters and setters read and write single columns of the shared base-class data, so a value
 * set through one is what the others and the conversions see.
 */
package fr.zalritia.datas.model;

import android.content.ContentValues;
import android.os.Parcel;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.document.LMDocument;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMClient extends LMBMetaModel {

    public final static String SQL_TABLE = "clients", PRIMARY = "id_client", NOM_COMPLET = "nom_complet", ORGANISATION_COMPLET = "organisation_complet", ID_CIVILITE = "id_civilite", NOM = "nom", PRENOM = "prenom", NOM_ORGANISATION = "nom_organisation", ID_FORME_JURIDIQUE = "id_forme_juridique", SIRET = "siret", ID_CLIENT_CATEGORIE = "id_client_categorie", ID_TARIF = "id_tarif", ID_CLIENT_PHOTO = "id_client_photo", TEL1 = "tel1", TEL2 = "tel2", MAIL = "mail", ADRESSE = "adresse", CP = "cp", VILLE = "ville", ID_ETAT = "id_etat", ID_PAYS = "id_pays", NUMERO_CARTE_FIDELITE = "numero_carte_fidelite", SOLDE_POINTS_FIDELITE = "solde_points_fidelite", ENCOURS_AUTORISE = "encours_autorise", ENCOURS_CONSOMME = "encours_consomme", ENCOURS_EXIGIBLE = "encours_exigible", DATE_CREATION = "date_creation", DATE_MODIFICATION = "date_modification", NOTE = "note", TYPE_CONTACT = "type_contact", ACTIF = "actif", SOLDE_COMTPTABLE = "solde_comptable", TYPE_CLIENT = "type_client", CHAMPS_EXTERNES = "champs_externes", REF_INTERNE = "ref_interne", REF_ERP = "ref_erp";

    static public class Type {
        static public final String PISTE = "piste", PROSPECT = "propect", CLIENT = "client", ANCIEN_CLIENT = "ancien_client";
    }

    /**
     * These are the two values that setParticular and setPro write into type_contact; isParticular
     * tests for PARTICULAR.
     */
    public static class TypeContactValues{
        static public final String PARTICULAR = "particulier", PRO = "professionnel";
    }

    public static final String EVT_MODEL_NAME = "client";

    public LMClient(HashMap<String, Object> params) {
        super(params);
    }

    public LMClient() {
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    /**
     * Starts from a copy of all stored data, then overwrites chosen keys with normalised values,
     * so entries not named below keep what getAllDatas supplied. The key value is added under
     * id_client even if it is absent from the data.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.putAll(getAllDatas());
        params.put(getKeyName(), getKeyValue());

        params.put(ID_TARIF, getDataAsString(ID_TARIF));
        params.put(REF_ERP, getDataAsString(REF_ERP));

        params.put(NOM_COMPLET, getDataAsString(NOM_COMPLET));
        // A civility read as -1 is sent as 0; for example -1 becomes 0 while 4 stays 4.
        params.put(ID_CIVILITE, getDataAsLong(ID_CIVILITE) == -1 ? 0 : getDataAsLong(ID_CIVILITE));
        params.put(NOM, getDataAsString(NOM));
        params.put(PRENOM, getDataAsString(PRENOM));
        params.put(ORGANISATION_COMPLET, getDataAsString(ORGANISATION_COMPLET));
        // An empty legal form string becomes -1, otherwise the value is sent as a long; for
        // example "" gives -1 and "2" gives 2.
        params.put(ID_FORME_JURIDIQUE, getDataAsString(ID_FORME_JURIDIQUE).equals("") ? -1 : getDataAsLong(ID_FORME_JURIDIQUE));
        params.put(SIRET, getDataAsString(SIRET));
        params.put(ID_CLIENT_CATEGORIE, getDataAsLong(ID_CLIENT_CATEGORIE) == -1 ? 0 : getDataAsLong(ID_CLIENT_CATEGORIE));
        // When the photo id reads as -1 the integer 0 is sent, otherwise the id goes out as a
        // string, so this key can carry either type.
        params.put(ID_CLIENT_PHOTO, getDataAsLong(ID_CLIENT_PHOTO) == -1 ? 0 : getDataAsString(ID_CLIENT_PHOTO));
        params.put(TEL1, getDataAsString(TEL1));
        params.put(TEL2, getDataAsString(TEL2));
        params.put(MAIL, getDataAsString(MAIL));
        params.put(ADRESSE, getDataAsString(ADRESSE));
        params.put(CP, getDataAsString(CP));
        params.put(VILLE, getDataAsString(VILLE));
        // State and country follow the same rule as civility: -1 is replaced by 0.
        params.put(ID_ETAT, getDataAsLong(ID_ETAT) == -1 ? 0 : getDataAsLong(ID_ETAT));
        params.put(ID_PAYS, getDataAsLong(ID_PAYS) == -1 ? 0 : getDataAsLong(ID_PAYS));
        params.put(ACTIF, getDataAsBoolean(ACTIF));

        params.put(TYPE_CLIENT, getDataAsString(TYPE_CLIENT));
        params.put(TYPE_CONTACT, getDataAsString(TYPE_CONTACT));

        return params;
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
        return 3;
    }

    /**
     * Before the base class builds the database values, a null, empty or whitespace-only legal
     * form is replaced by -1 in the stored data itself. The change therefore stays on this object
     * after the call.
     */
    @Override
    public ContentValues getContentValues() {
        if(StringUtils.isBlank(getDataAsString(ID_FORME_JURIDIQUE))){
            setData(ID_FORME_JURIDIQUE, -1);
        }
        return super.getContentValues();
    }

    /**
     * A non-blank type_contact decides the result: it must match "particulier" in full, so
     * "professionnel" gives false. When type_contact is blank, a legal form id of -1 marks a
     * private client, so a client without a legal form counts as particular.
     */
    public boolean isParticular() {
        String type_contact = getDataAsString(TYPE_CONTACT);
        if(StringUtils.isNotBlank(type_contact)){
            return getDataAsString(TYPE_CONTACT).matches(TypeContactValues.PARTICULAR);
        }else{
            return getDataAsInt(ID_FORME_JURIDIQUE) == -1;
        }
    }

    /**
     * Private clients show their full name and all others their full organisation name, following
     * the rule in isParticular.
     */
    public String getDisplayableName(){
        return isParticular()? getDataAsString(NOM_COMPLET) : getDataAsString(ORGANISATION_COMPLET);
    }

    @Override
    public String[] getDBModel() {
        // id_client is not part of this list, since getKeyName supplies it.
        return new String[]{NOM_COMPLET, ID_CIVILITE, NOM, PRENOM, ORGANISATION_COMPLET, ID_FORME_JURIDIQUE, NOM_ORGANISATION, SIRET,
                ID_CLIENT_CATEGORIE, ID_CLIENT_PHOTO, TEL1, TEL2, MAIL, ADRESSE, CP, VILLE, ID_ETAT, ID_PAYS, NUMERO_CARTE_FIDELITE, SOLDE_POINTS_FIDELITE,
                ENCOURS_AUTORISE, ENCOURS_CONSOMME, ENCOURS_EXIGIBLE, DATE_CREATION, DATE_MODIFICATION, NOTE, ACTIF, SOLDE_COMTPTABLE,
                CHAMPS_EXTERNES, REF_INTERNE, TYPE_CLIENT, REF_ERP, ID_TARIF, TYPE_CONTACT};
    }

    /**
     * On crée les mouvements de points de fidélité
     */
    public static void createDocFidelityMouv(LMClient client, LMDocument document) {
        // Nothing is built unless the document manages loyalty points and the client has a key
        // other than -1.
        if(document.hasFidelityManagement()) {
            if (client.getKeyValue() != -1) {
                // The pattern uses kk, which prints hours from 1 to 24, with a French locale.
                SimpleDateFormat formatterForRequest = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);
                LMFidelityMouvement movement = new LMFidelityMouvement();
                movement.setData("id_client", client.getKeyValue());
                // The movement quantity is the document's loyalty point total, formatted as text
                // by DisplayUtils.formatFloat.
                movement.setData("qte_move", DisplayUtils.formatFloat(document.getSumPtsFidelite()));
                movement.setData("date", formatterForRequest.format(Calendar.getInstance().getTime()));
                movement.setData("id_doc", document.getKeyValue());
                // Links the movement to its source through the document's key and type string, and
                // the comment names the document reference.
                movement.setData("type_doc", document.getDocTypeString());
                movement.setData("commentaire", "Obtention de points via " + document.getReference());
                movement.setData("archive_calcul", "Programme de fidelite client");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }


    /**
     * Android rebuilds clients from a Parcel through this creator and the protected Parcel
     * constructor, which hands the reading to the base class.
     */
    public static final Creator<LMClient> CREATOR = new Creator<LMClient>() {
        @Override
        public LMClient createFromParcel(Parcel source) {
            return new LMClient(source);
        }

        @Override
        public LMClient[] newArray(int size) {
            return new LMClient[size];
        }
    };

    protected LMClient(Parcel in) {
        super(in);
    }




    /**
     * Returns the column name type_client itself, not the client's value for it; getClientType
     * gives the value.
     */
    public String getTypesColName(){
        return TYPE_CLIENT;
    }

    public String getClientType(){
        return getDataAsString(TYPE_CLIENT);
    }

    /**
     * setParticular and setPro overwrite type_contact, which then takes precedence over the legal
     * form in isParticular.
     */
    public void setParticular() {
        setData(TYPE_CONTACT, TypeContactValues.PARTICULAR);
    }

    public void setPro() {
        setData(TYPE_CONTACT, TypeContactValues.PRO);
    }


    /**
     * Only a tariff id above 1 counts as special: 0 and 1 give false, while 2 or more give true.
     */
    public Boolean hasSpecialTarif(){
        return getDataAsInt(ID_TARIF) > 1;
    }


    /**
     * Stores boxed Boolean constants rather than the primitive value.
     */
    public void setActif(boolean actif) {
        setData(ACTIF, actif ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setRefInterne(String ref_interne) {
        setData(REF_INTERNE, ref_interne);
    }

    public String getRefInterne() {
        return getDataAsString(REF_INTERNE);
    }

    public void setNomComplet(String nom_complet) {
        setData(NOM_COMPLET, nom_complet);
    }

    public String getNomComplet(){
        return getDataAsString(NOM_COMPLET);
    }

    public void setIdCivilite(long id_civilite) {
        setData(ID_CIVILITE, id_civilite);
    }

    public long getIdCivilite(){
        return getDataAsLong(ID_CIVILITE);
    }

    public void setNom(String nom) {
        setData(NOM, nom);
    }

    public String getNom(){
        return getDataAsString(NOM);
    }

    public void setPrenom(String prenom) {
        setData(PRENOM, prenom);
    }

    public String getPrenom(){
        return getDataAsString(PRENOM);
    }

    public void setNomOrganisation(String nom_organisation) {
        setData(NOM_ORGANISATION, nom_organisation);
    }

    public String getNomOrganisation(){
        return getDataAsString(NOM_ORGANISATION);
    }

    /**
     * Stores the legal form as a long; -1 here makes isParticular treat the client as private when
     * type_contact is blank.
     */
    public void setIdFormeJuridique(long id_forme_juridique) {
        setData(ID_FORME_JURIDIQUE, id_forme_juridique);
    }

    public long getIdFormeJuridique(){
        return getDataAsLong(ID_FORME_JURIDIQUE);
    }

    public void setSiret(String siret) {
        setData(SIRET, siret);
    }

    public String getSiret(){
        return getDataAsString(SIRET);
    }

    public void setIdClientCateg(long id_client_categorie) {
        setData(ID_CLIENT_CATEGORIE, id_client_categorie);
    }

    public long getIdClientCateg(){
        return getDataAsLong(ID_CLIENT_CATEGORIE);
    }

    public void setIdTarif(long id_tarif) {
        setData(ID_TARIF, id_tarif);
    }

    public long getIdTarif(){
        return getDataAsLong(ID_TARIF);
    }

    public void setIdClientPhoto(long id_client_photo) {
        setData(ID_CLIENT_PHOTO, id_client_photo);
    }

    public long getIdClientPhoto(){
        return getDataAsLong(ID_CLIENT_PHOTO);
    }

    public void setTel1(String tel1) {
        setData(TEL1, tel1);
    }

    public String getTel1(){
        return getDataAsString(TEL1);
    }

    public void setTel2(String tel2) {
        setData(TEL2, tel2);
    }

    public String getTel2(){
        return getDataAsString(TEL2);
    }

    public void setMail(String mail) {
        setData(MAIL, mail);
    }

    public String getMail(){
        return getDataAsString(MAIL);
    }

    public String getAdresse(){
        return getDataAsString(ADRESSE);
    }

    public void setAdresse(String adresse) {
        setData(ADRESSE, adresse);
    }

    public void setCodePostal(String cp) {
        setData(CP, cp);
    }

    public String getCodePostal(){
        return getDataAsString(CP);
    }


    public void setVille(String ville) {
        setData(VILLE, ville);
    }

    public String getVille(){
        return getDataAsString(VILLE);
    }

    /**
     * Passes "" as the fallback to getData before calling toString, unlike the other getters,
     * which go through getDataAsString.
     */
    public String getNote(){
        return getData(NOTE,"").toString();
    }

    public void setNote(String note){
        setData(NOTE, note);
    }

    public float getSoldeComptable(){
        return getDataAsFloat(SOLDE_COMTPTABLE);
    }

    public void setSoldeComtptable(float solde_comptable) {
        setData(SOLDE_COMTPTABLE, solde_comptable);
    }

    public String getTypeContact(){
        return getDataAsString(TYPE_CONTACT);
    }

    public void setOrganisationComplet(String organisation_complet) {
        setData(ORGANISATION_COMPLET, organisation_complet);
    }

    public String getOrganisationComplet(){
        return getDataAsString(ORGANISATION_COMPLET);
    }

    public void setIdPays(long id_pays) {
        setData(ID_PAYS, id_pays);
    }

    public long getIdPays(){
        return getDataAsLong(ID_PAYS);
    }

    /**
     * PROGRAMME DE FIDELITE
     */


    public int getSoldeFidelite() {
        // The loyalty point balance is read as an int, and setSoldeFidelite writes the same
        // column.
        return getDataAsInt(SOLDE_POINTS_FIDELITE);
    }

    public void setSoldeFidelite(int soldeFidelite) {
        setData(SOLDE_POINTS_FIDELITE, soldeFidelite);
    }

}
