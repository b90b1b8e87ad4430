/*
 * Supplier model that adds Parcelable support, lookups of its linked civility, legal form and
 * category, and a pre-save check. Each lookup runs a select by id through UIFront and returns the
 * found row directly. checkParams first fills a blank full name from surname and first name. It
 * then throws LMBSavingException if the name is still blank, if a positive link id matches no row,
 * or if the configured version is below 7.0. Otherwise it stamps a creation or modification date.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.datas.model.LMFournisseur;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;

import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class LMBFournisseur extends LMFournisseur implements SafeSaving {
    public static final Parcelable.Creator<LMBFournisseur> CREATOR = new Parcelable.Creator<LMBFournisseur>() {
        @Override
        public LMBFournisseur createFromParcel(Parcel source) {
            return new LMBFournisseur(source);
        }

        @Override
        public LMBFournisseur[] newArray(int size) {
            return new LMBFournisseur[size];
        }
    };

    public LMBFournisseur(HashMap<String, Object> params) {
        super(params);
    }

    public LMBFournisseur() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBFournisseur(Parcel in) {
        super(in);
    }

    public LMBCivilite getCivilite() {
        return UIFront.getById(new LMBSimpleSelectById<>(LMBCivilite.class, getIdCivilite()));
    }

    public LMBFormeJuridique getFormeJuridique() {
        return UIFront.getById(new LMBSimpleSelectById<>(LMBFormeJuridique.class, getIdFormeJuridique()));
    }

    public LMBFournisseurCategorie getFournisseuCategorie() {
        return UIFront.getById(new LMBSimpleSelectById<>(LMBFournisseurCategorie.class, getIdFournisseurCategorie()));
    }

    @Override
    public void checkParams() throws LMBSavingException {
        // The space is always inserted, so when both parts are blank the result is " ", which
        // isBlank still rejects just below.
        if (StringUtils.isBlank(getNomComplet())) {
            setNomComplet(getNom()+" "+getPrenom());
        }
        // The checks run in this order and the first failure throws, so a blank name is reported
        // even when a category link is also broken.
        if (StringUtils.isBlank(getNomComplet())) {
            throw new LMBSavingException(31);
        } else if (getIdCivilite() > 0 && getCivilite() == null) {
            throw new LMBSavingException(32);
        } else if (getIdFormeJuridique() > 0 && getFormeJuridique() == null) {
            throw new LMBSavingException(33);
        } else if (getIdFournisseurCategorie() > 0 && getFournisseuCategorie() == null) {
            throw new LMBSavingException(34);
        } else if (Float.valueOf((String)new MappingManager().getVariableValue(RoverCashConfig.Variables.LMB_VERSION)) < 7.0f){
            throw new LMBSavingException(1);
        }
        // A negative key value takes the creation branch; 0 or more takes the modification branch.
        // Both use the request date formatter on the current time.
        if (getKeyValue() < 0){
            setData("date_creation", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        } else{
            setData("date_modification", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        }
    }
}
