/*
 * Seller record kept as key/value data in the LMBMetaModel base, with string constants naming its
 * stored columns and permission flags. Each can... check reads one flag through getDataAsString.
 * It grants the permission only when the text "1" matches the stored value taken as a regular
 * expression, so a stored "1" grants and "0" denies. getDBModel lists all the columns loaded for
 * the seller, while getParams builds a smaller map of identity and configuration fields for
 * persistence. Parcelling is left entirely to the base class.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.util.HashMap;
import java.util.Map;

public class LMVendeur extends LMBMetaModel implements Parcelable
{
    /**
     * Table name returned by getSQLTable.
     */
    public static final String SQL_TABLE = "vendeurs";

    /**
     * Primary key column; getKeyName returns it, so getParams stores the key value under this
     * name.
     */
    public static final String PRIMARY          = "id_vendeur";
    /**
     * Compared against each permission flag's stored value, which is used as the pattern, so a
     * flag grants only when this text matches it.
     */
    public static final String ALLOWED_TO       = "1";
    public static final String LOGIN            = "login";
    public static final String PSEUDO           = "pseudo";
    public static final String PHOTO            = "photo";
    public static final String CONFIGURATIONS   = "configurations";
    public static final String REF_CONTACT_EXTERNE = "ref_contact_externe";
    public static final String CHAMPS_EXTERNES  = "champs_externes";

    //PERMISSION
    public static final String CATALOGUE_GERER_ARTICLE  = "perm_admin_articles";
    public static final String REMISER_LIGNE            = "perm_remiser_ligne";
    public static final String MODIFIER_PRIX_LIGNE      = "perm_modifier_prix_ligne";
    public static final String MODIFIER_LIB_LIGNE       = "perm_modifier_ligne";
    public static final String ENREGISTRER_RETOUR       = "perm_enregistrer_retour";
    public static final String SUPPRIMER_TICKET         = "perm_supprimer_ticket";

    //Gestion de la caisse
    public static final String CAISSE_GESTION           = "perm_caisse_gestion";

    public static final String REFUND                   = "perm_remboursement_reglement";

    //STATISTIQUES
    public static final String STATISTIQUES_CA          = "perm_statistiques_ca";
    public static final String STATISTIQUES_MARGES      = "perm_statistiques_marges";
    public static final String STATISTIQUES_VENTES      = "perm_statistiques_ventes";
    //STATISTIQUES - FIN

    public static final String ADMIN_CONFIG             = "perm_admin_config";
    public static final String ADMIN_CLIENTS            = "perm_admin_clients";
    public static final String HISTO_VENTE              = "perm_historique_ventes";
    //PERMISSION - FIN

    public boolean canUpdateDocLineLib(){
        // The stored flag value is the regex and "1" is the input, so a stored "1" gives true and
        // a stored "0" gives false.
        return ALLOWED_TO.matches(getDataAsString(MODIFIER_LIB_LIGNE));
    }

    /**
     * Returned by getEvtModelName.
     */
    private static final String EVT_MODEL_NAME = "vendeur";
    public boolean canAdminConfig(){
        String permission = getDataAsString(ADMIN_CONFIG);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminCheckClientHisto(){
        String permission = getDataAsString(HISTO_VENTE);
        return ALLOWED_TO.matches(permission);
    }
    /**
     * Reads the same REFUND flag as canAdminDoRefund, so these two checks always give the same
     * answer.
     */
    public boolean canAdminDoAnnulation(){
        String permission = getDataAsString(REFUND);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminDoRefund(){
        String permission = getDataAsString(REFUND);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminCaisseGestion(){
        String permission = getDataAsString(CAISSE_GESTION);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminStatsCA(){
        String permission = getDataAsString(STATISTIQUES_CA);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminStatsMarges(){
        String permission = getDataAsString(STATISTIQUES_MARGES);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminStatsVentes(){
        String permission = getDataAsString(STATISTIQUES_VENTES);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminAtLeastOneStat(){
        // The single | binds tighter than ||, so this reads CA || (marges | ventes). When CA is
        // granted nothing else is read; otherwise both the marges and ventes flags are read before
        // the result is known.
        return canAdminStatsCA() || canAdminStatsMarges() | canAdminStatsVentes();
    }
    public boolean canAdminClients(){
        String permission = getDataAsString(ADMIN_CLIENTS);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminRemiserLigne(){
        String permission = getDataAsString(REMISER_LIGNE);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminModifierPrixLigne(){
        String permission = getDataAsString(MODIFIER_PRIX_LIGNE);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminEnregistrerRetour(){
        String permission = getDataAsString(ENREGISTRER_RETOUR);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminDeleteTicket(){
        String permission = getDataAsString(SUPPRIMER_TICKET);
        return ALLOWED_TO.matches(permission);
    }
    public boolean canAdminCatalogueGererArticle(){
        String permission = getDataAsString(CATALOGUE_GERER_ARTICLE);
        return ALLOWED_TO.matches(permission);
    }

    public LMVendeur(){

    }

    /**
     * Hands the raw column map to the base model, which the getData... calls read from.
     */
    public LMVendeur(HashMap<String, Object> datas)
    {
        super(datas);
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // Only the key, login, pseudo, configurations and the two external fields go in. Photo and
        // the permission flags listed in getDBModel are left out of this map.
        Map<String, Object> map = new HashMap<>();
        map.put(getKeyName(), getKeyValue());
        map.put(LOGIN, getDataAsString(LOGIN));
        map.put(PSEUDO, getDataAsString(PSEUDO));
        // Passes a new empty JSONObjectParcelable as the default for configurations, unlike the
        // other fields, which go through getDataAsString.
        map.put(CONFIGURATIONS, getData(CONFIGURATIONS, new JSONObjectParcelable()));
        map.put(REF_CONTACT_EXTERNE, getDataAsString(REF_CONTACT_EXTERNE));
        map.put(CHAMPS_EXTERNES, getDataAsString(CHAMPS_EXTERNES));
        return map;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName(){
        return EVT_MODEL_NAME;
    }

    @Override
    public int getIdRefType() {
        return 26;
    }

    @Override
    public String[] getDBModel(){
        // Column list for this model: photo, identity fields, every permission flag constant, then
        // configuration and external fields.
        return new String[]{
            PHOTO
            , PSEUDO
            , LOGIN
            , ADMIN_CLIENTS
            , CATALOGUE_GERER_ARTICLE
            , REMISER_LIGNE
            , MODIFIER_PRIX_LIGNE
            , MODIFIER_LIB_LIGNE
            , ENREGISTRER_RETOUR
            , SUPPRIMER_TICKET
            , CAISSE_GESTION
            , REFUND
            , STATISTIQUES_CA
            , STATISTIQUES_MARGES
            , STATISTIQUES_VENTES
            , ADMIN_CONFIG
            , HISTO_VENTE
            , CONFIGURATIONS
            , REF_CONTACT_EXTERNE
            , CHAMPS_EXTERNES
        };
    }

    @Override
    public String toString(){
        // The seller is turned into text as its pseudo alone.
        return getDataAsString(PSEUDO);
    }

    /**-----------------------------Parceable----------------------------------------------------
     * Permet la passation d'objet d'une {@link Activity} à une autre
     **/
    public static final Creator<LMVendeur> CREATOR = new Creator<LMVendeur>() {
        @Override
        public LMVendeur createFromParcel(Parcel in) {
            // Rebuilds through the protected Parcel constructor, which reads everything back
            // through the base class.
            return new LMVendeur(in);
        }

        @Override
        public LMVendeur[] newArray(int size) {
            return new LMVendeur[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Everything written comes from the base class, and the Parcel constructor reads it back
        // through super(in) in the same order. Any field written here must also be read there at
        // the same point.
        super.writeToParcel(dest, flags);
    }
    protected LMVendeur(Parcel in) {
        super(in);
    }
    /** ________________________________FIN Parcelable_______________________________________**/
}
