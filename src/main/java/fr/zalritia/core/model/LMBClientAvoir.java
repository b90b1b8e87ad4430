/*
 * Client credit-note model on top of LMClientAvoir that adds a formatted display id and Parcelable
 * support, which only delegates to the superclass.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMClientAvoir;

import java.util.HashMap;

public class LMBClientAvoir extends LMClientAvoir {

    public LMBClientAvoir(HashMap<String, Object> hashMap) { super(hashMap); }

    public LMBClientAvoir() {}

    /**
     * Prefixes "AVC-" and left-pads the key with zeros to five digits. For example, 42 gives
     * "AVC-00042". A key of five or more digits, such as 123456, gets no padding: "AVC-123456".
     */
    public String getNiceId() {

        String nice = "AVC-";

        for(int i = 0; i < 5-String.valueOf(getKeyValue()).length(); i++){
            nice += "0";
        }

        nice += getKeyValue();

        return nice;
    }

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

    private LMBClientAvoir(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMBClientAvoir> CREATOR = new Parcelable.Creator<LMBClientAvoir>() {
        @Override
        public LMBClientAvoir createFromParcel(Parcel source) {
            return new LMBClientAvoir(source);
        }

        @Override
        public LMBClientAvoir[] newArray(int size) {
            return new LMBClientAvoir[size];
        }
    };
}
