/*
 * Client category model that requires a non-blank label before saving. LMBClient.getCategClient
 * loads it by id, and LMBClient.checkParams treats a failed lookup as an invalid category id.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMClientCategorie;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class LMBClientCategorie extends LMClientCategorie implements SafeSaving{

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

    private LMBClientCategorie(Parcel in) {
        super(in);
    }

    /**
     * Reading and writing a Parcel both delegate to LMClientCategorie, which holds all the state.
     */
    public static final Parcelable.Creator<LMBClientCategorie> CREATOR = new Parcelable.Creator<LMBClientCategorie>() {
        @Override
        public LMBClientCategorie createFromParcel(Parcel source) {
            return new LMBClientCategorie(source);
        }

        @Override
        public LMBClientCategorie[] newArray(int size) {
            return new LMBClientCategorie[size];
        }
    };

    /**
     * isBlank rejects null, "" and whitespace-only labels alike, throwing code 61 before anything
     * is written.
     */
    @Override
    public void checkParams() throws LMBSavingException {
        if(StringUtils.isBlank(getLib())){
            throw new LMBSavingException(61);
        }
    }

    /* **********************************************************************************
     * CLASS METHODS
     */

    public LMBClientCategorie(HashMap<String, Object> hashMap) { super(hashMap); }

    public LMBClientCategorie() {}

}
