/*
 * Makes the LMPays model a concrete Parcelable type: both constructors and writeToParcel defer to
 * the parent, and CREATOR rebuilds instances through the private Parcel constructor.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMPays;

import java.util.HashMap;

public class LMBPays extends LMPays {

    public LMBPays(HashMap<String, Object> data) {
        super(data);
    }

    public LMBPays() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBPays(Parcel in) {
        super(in);
    }

    /**
     * Android uses this to recreate instances from a Parcel. Reading goes through the parent's
     * Parcel constructor, so the parent sets the field order.
     */
    public static final Parcelable.Creator<LMBPays> CREATOR = new Parcelable.Creator<LMBPays>() {
        @Override
        public LMBPays createFromParcel(Parcel in) {
            return new LMBPays(in);
        }

        @Override
        public LMBPays[] newArray(int size) {
            return new LMBPays[size];
        }
    };
}
