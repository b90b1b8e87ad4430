/*
 * Purchase-history record for a client, stored in the superclass data map.
 * LMBClient.createClientAchats fills one per standard document line and queues it for saving.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMClientAchat;

import java.util.HashMap;

public class LMBClientAchat extends LMClientAchat {

    public LMBClientAchat(HashMap<String, Object> hashMap) { super(hashMap); }

    public LMBClientAchat() {}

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

    private LMBClientAchat(Parcel in) {
        super(in);
    }

    /**
     * The class adds no fields of its own, so writing and reading a Parcel both delegate entirely
     * to LMClientAchat.
     */
    public static final Parcelable.Creator<LMBClientAchat> CREATOR = new Parcelable.Creator<LMBClientAchat>() {
        @Override
        public LMBClientAchat createFromParcel(Parcel source) {
            return new LMBClientAchat(source);
        }

        @Override
        public LMBClientAchat[] newArray(int size) {
            return new LMBClientAchat[size];
        }
    };

}
