/*
 * Extends LMVendeur with three extra stored columns, password, rapid_pass and actif. It also
 * provides a shared ADMIN instance, built once when the class loads. getDBModel appends those
 * three columns after the parent's list, which keeps the parent's order and puts the new ones
 * last. Parcelling relies entirely on the parent, with no field of its own.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.security.LMBDigest;
import fr.zalritia.datas.model.LMVendeur;

import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

public class LMBVendeur extends LMVendeur implements Parcelable {

    /**
     * Filled in by the static block below: pseudo and login are set, the record is marked active,
     * the password is an MD5 digest from LMBDigest, rapid_pass is empty, and every perm_ flag
     * listed there is "1".
     */
    public static final LMBVendeur ADMIN = new LMBVendeur();
    public static final String PASSWORD = "password";
    public static final String RAPID_PASS = "rapid_pass";
    public static final String ACTIF = "actif";

    static {
        ADMIN.setData("pseudo", "Vendeur");
        ADMIN.setData("login", "Vendeur");
        ADMIN.setData(ACTIF, "1");
        ADMIN.setData(PASSWORD, LMBDigest.MD5("admin"));
        ADMIN.setData(RAPID_PASS, "");
        ADMIN.setData("perm_admin_clients", "1");
        ADMIN.setData("perm_admin_clients", "1");
        ADMIN.setData("perm_admin_articles", "1");
        ADMIN.setData("perm_remiser_ligne", "1");
        ADMIN.setData("perm_modifier_prix_ligne", "1");
        ADMIN.setData("perm_enregistrer_retour", "1");
        ADMIN.setData("perm_supprimer_ticket", "1");
        ADMIN.setData("perm_caisse_gestion", "1");
        ADMIN.setData("perm_remboursement_reglement", "1");
        ADMIN.setData("perm_statistiques_ca", "1");
        ADMIN.setData("perm_statistiques_marges", "1");
        ADMIN.setData("perm_statistiques_ventes", "1");
        ADMIN.setData("perm_admin_config", "1");
        ADMIN.setData("perm_historique_ventes", "1");
    }

    public LMBVendeur() {
        super();
    }

    public LMBVendeur(HashMap<String, Object> params) {
        super(params);
    }

    @Override
    public String[] getDBModel() {
        String[] vendeurDBmodel = super.getDBModel();
        String[] lmbVendeurDBModel = new String[]{
                PASSWORD
                , RAPID_PASS
                , ACTIF
        };
        // ArrayUtils.addAll returns a new array with the parent's columns followed by the three
        // listed here. For example, parent [a, b] gives [a, b, password, rapid_pass, actif].
        return (String[]) ArrayUtils.addAll(vendeurDBmodel, lmbVendeurDBModel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBVendeur(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMBVendeur> CREATOR = new Parcelable.Creator<LMBVendeur>() {
        @Override
        public LMBVendeur createFromParcel(Parcel source) {
            return new LMBVendeur(source);
        }

        @Override
        public LMBVendeur[] newArray(int size) {
            return new LMBVendeur[size];
        }
    };
}
