/*
 * Model whose records double as an article filter: an article matches when its id_marque equals
 * this record's key, and the filter name is the lib_marque value. A selected flag for the UI
 * travels in the parcel right after the parent's data. Before saving, checkParams requires a label
 * and applies the same LMB_VERSION rule as categories outside the Lite licence, then marks the
 * record active.
 */
package fr.zalritia.core.model.MetaFilter;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.model.LMBMetaFilter;
import fr.zalritia.datas.model.LMConstructeur;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class LMBConstructeur extends LMConstructeur implements LMBMetaFilter<LMBArticle>, SafeSaving {

    public LMBConstructeur() {
        super();
    }

    public LMBConstructeur(HashMap<String, Object> params) {
        super(params);
    }

    private boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String getFilterName() {
        return getDataAsString("lib_marque");
    }

    @Override
    public boolean matches(LMBArticle model) {
        long id_marque = model.getDataAsLong("id_marque");
        return id_marque == this.getKeyValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay in step with the Parcel constructor, which reads this byte right after the
        // parent's data.
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
    }

    private LMBConstructeur(Parcel in) {
        super(in);
        this.selected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<LMBConstructeur> CREATOR = new Parcelable.Creator<LMBConstructeur>() {
        @Override
        public LMBConstructeur createFromParcel(Parcel source) {
            return new LMBConstructeur(source);
        }

        @Override
        public LMBConstructeur[] newArray(int size) {
            return new LMBConstructeur[size];
        }
    };

    @Override
    public void checkParams() throws LMBSavingException {
        // The checks run in this order, so a blank label reports 51 even when the version rule
        // would also fail. actif is set to true only after both checks pass.
        if(StringUtils.isBlank(getLibelle())){
            throw new LMBSavingException(51);
        }
        if(!RoverCashLicense.getCurrentLicense().isRoverCashLite() && Float.valueOf(new MappingManager().getVariableValue(RoverCashConfig.Variables.LMB_VERSION)) < 7){
            throw new LMBSavingException(1);
        }
        setData("actif", true);
    }
}
