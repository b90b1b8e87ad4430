/*
 * Supplier category model that adds Parcelable support and a pre-save check through SafeSaving.
 * Parcel reading and writing defer entirely to LMFournisseurCategorie.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMFournisseurCategorie;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class LMBFournisseurCategorie extends LMFournisseurCategorie implements SafeSaving {
    public static final Parcelable.Creator<LMBFournisseurCategorie> CREATOR = new Parcelable.Creator<LMBFournisseurCategorie>() {
        @Override
        public LMBFournisseurCategorie createFromParcel(Parcel source) {
            return new LMBFournisseurCategorie(source);
        }

        @Override
        public LMBFournisseurCategorie[] newArray(int size) {
            return new LMBFournisseurCategorie[size];
        }
    };

    public LMBFournisseurCategorie(HashMap<String, Object> params) {
        super(params);
    }

    public LMBFournisseurCategorie() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBFournisseurCategorie(Parcel in) {
        super(in);
    }

    @Override
    public void checkParams() throws LMBSavingException {
        // StringUtils.isBlank treats null, empty and whitespace-only labels alike, so "   " is
        // rejected. A label such as " Bio " passes unchanged, because nothing is trimmed.
        if (StringUtils.isBlank(getLib())) {
            throw new LMBSavingException(71);
        }
    }
}
