/*
 * Models a supplier row of the fournisseurs table. It covers civility, last and first names,
 * organisation, legal form and siret, plus category, photo, tel1, tel2, mail, address, state,
 * country, dates, note, active flag, champs_externes and ref_erp. Values live in LMBMetaModel
 * under the column constants, and typed setters and getters cover the most used ones. The two
 * outputs differ: getParams builds a selected, normalised map field by field, while
 * getContentValues first fills a blank full name from last and first name and then defers to the
 * base class.
 */
package fr.zalritia.datas.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMFournisseur extends LMBMetaModel {
    public static final String SQL_TABLE = "fournisseurs";

    public static final String PRIMARY = "id_fournisseur";

    public static final String NOM_COMPLET = "nom_complet";
    public static final String ID_CIVILITE = "id_civilite";
    public static final String NOM = "nom";
    public static final String PRENOM = "prenom";
    public static final String ORGANISATION_COMPLET = "organisation_complet";
    public static final String ID_FORME_JURIDIQUE = "id_forme_juridique";
    public static final String NOM_ORGANISATION = "nom_organisation";
    public static final String SIRET = "siret";
    public static final String ID_FOURNISSEUR_CATEGORIE = "id_fournisseur_categorie";
    public static final String ID_CONTACT_PHOTO = "id_contact_photo";
    public static final String TEL1 = "tel1";
    public static final String TEL2 = "tel2";
    public static final String MAIL = "mail";
    public static final String ADRESSE = "adresse";
    public static final String CP = "cp";
    public static final String VILLE = "ville";
    public static final String ID_ETAT = "id_etat";
    public static final String ID_PAYS = "id_pays";
    public static final String DATE_CREATION = "date_creation";
    public static final String DATE_MODIFICATION = "date_modification";
    public static final String NOTE = "note";
    public static final String ACTIF = "actif";
    public static final String CHAMPS_EXTERNES = "champs_externes";
    public static final String REF_ERP = "ref_erp";

    public static final String EVT_MODEL_NAME = "fournisseur";

    public static final Parcelable.Creator<LMFournisseur> CREATOR = new Parcelable.Creator<LMFournisseur>() {
        @Override
        public LMFournisseur createFromParcel(Parcel in) {
            return new LMFournisseur(in);
        }

        @Override
        public LMFournisseur[] newArray(int size) {
            return new LMFournisseur[size];
        }
    };

    public LMFournisseur(HashMap<String, Object> parameters) {
        super(parameters);
    }

    public LMFournisseur() {
        super();
    }

    protected LMFournisseur(Parcel in) {
        super(in);
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // Builds a new map field by field instead of returning all stored data. Only the key plus
        // the listed columns go out; nom_organisation, date_creation, date_modification, note and
        // champs_externes are left out even though getDBModel lists them.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(getKeyName(), getKeyValue());
        params.put(REF_ERP, getDataAsString(REF_ERP));
        params.put(NOM_COMPLET, getDataAsString(NOM_COMPLET));
        // A stored -1 is sent as 0 and any other value is sent as read, so an id_civilite of 3
        // stays 3 and -1 becomes 0. The same -1 to 0 test covers the other id_ fields below.
        params.put(ID_CIVILITE, getDataAsLong(ID_CIVILITE) == -1 ? 0 : getDataAsLong(ID_CIVILITE));
        params.put(NOM, getDataAsString(NOM));
        params.put(PRENOM, getDataAsString(PRENOM));
        params.put(ORGANISATION_COMPLET, getDataAsString(ORGANISATION_COMPLET));
        params.put(ID_FORME_JURIDIQUE, getDataAsLong(ID_FORME_JURIDIQUE) == -1 ? 0 : getDataAsLong(ID_FORME_JURIDIQUE));
        params.put(SIRET, getDataAsString(SIRET));
        params.put(ID_FOURNISSEUR_CATEGORIE, getDataAsLong(ID_FOURNISSEUR_CATEGORIE) == -1 ? 0 : getDataAsLong(ID_FOURNISSEUR_CATEGORIE));
        // The -1 test reads the long value, but a photo id other than -1 is sent as a String.
        // Because the ternary mixes an int and a String, the map holds either an Integer 0 or a
        // String under this key.
        params.put(ID_CONTACT_PHOTO, getDataAsLong(ID_CONTACT_PHOTO) == -1 ? 0 : getDataAsString(ID_CONTACT_PHOTO));
        params.put(TEL1, getDataAsString(TEL1));
        params.put(TEL2, getDataAsString(TEL2));
        params.put(MAIL, getDataAsString(MAIL));
        params.put(ADRESSE, getDataAsString(ADRESSE));
        params.put(CP, getDataAsString(CP));
        params.put(VILLE, getDataAsString(VILLE));
        params.put(ID_ETAT, getDataAsLong(ID_ETAT) == -1 ? 0 : getDataAsLong(ID_ETAT));
        params.put(ID_PAYS, getDataAsLong(ID_PAYS) == -1 ? 0 : getDataAsLong(ID_PAYS));
        params.put(ACTIF, getDataAsBoolean(ACTIF));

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
        return 20;
    }

    @Override
    public ContentValues getContentValues() {
        // StringUtils.isBlank counts null, empty and whitespace-only strings as blank, so a full
        // name of "  " is rebuilt too; a name that is already filled is kept as it is.
        if (StringUtils.isBlank(getDataAsString(NOM_COMPLET))) {
            // This writes into the model before delegating, so the composed name stays in the
            // object's data after the call and is what super.getContentValues reads; with nom "A"
            // and prenom "B" the full name becomes "A B".
            setData(NOM_COMPLET, getDataAsString(NOM) + " " + getDataAsString(PRENOM));
        }
        return super.getContentValues();
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                NOM_COMPLET,
                ID_CIVILITE,
                NOM,
                PRENOM,
                ORGANISATION_COMPLET,
                ID_FORME_JURIDIQUE,
                NOM_ORGANISATION,
                SIRET,
                ID_FOURNISSEUR_CATEGORIE,
                ID_CONTACT_PHOTO,
                TEL1,
                TEL2,
                MAIL,
                ADRESSE,
                CP,
                VILLE,
                ID_ETAT,
                ID_PAYS,
                DATE_CREATION,
                DATE_MODIFICATION,
                NOTE,
                ACTIF,
                CHAMPS_EXTERNES,
                REF_ERP
        };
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
     * Setting a full name that is not blank here stops getContentValues from rebuilding it from
     * nom and prenom.
     */
    public void setNomComplet(String nomComplet) {
        setData(NOM_COMPLET, nomComplet);
    }

    public String getNomComplet() {
        return getDataAsString(NOM_COMPLET);
    }

    public void setNom(String nom) {
        setData(NOM, nom);
    }

    public String getNom() {
        return getDataAsString(NOM);
    }

    public void setPrenom(String prenom) {
        setData(PRENOM, prenom);
    }

    public String getPrenom() {
        return getDataAsString(PRENOM);
    }

    /**
     * The -1 to 0 mapping exists only in getParams, so getIdCivilite returns a stored -1
     * unchanged; the same holds for the other id getters below.
     */
    public void setIdCivilite(long id_civilite) {
        setData(ID_CIVILITE, id_civilite);
    }

    public long getIdCivilite() {
        return getDataAsLong(ID_CIVILITE);
    }

    public void setOrganisationComplet(String organisation_complet) {
        setData(ORGANISATION_COMPLET, organisation_complet);
    }

    public String getOrganisationComplet() {
        return getDataAsString(ORGANISATION_COMPLET);
    }

    public void setIdFormeJuridique(long id_forme_juridique) {
        setData(ID_FORME_JURIDIQUE, id_forme_juridique);
    }

    public long getIdFormeJuridique() {
        return getDataAsLong(ID_FORME_JURIDIQUE);
    }

    public void setIdFournisseurCategorie(long id_fournisseur_categorie) {
        setData(ID_FOURNISSEUR_CATEGORIE, id_fournisseur_categorie);
    }

    public long getIdFournisseurCategorie() {
        return getDataAsLong(ID_FOURNISSEUR_CATEGORIE);
    }
}
