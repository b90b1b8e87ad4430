/*
 * Makes the LMPaysEtat model a concrete Parcelable type: both constructors and writeToParcel defer
 * to the parent, and CREATOR rebuilds instances through the private Parcel constructor.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMPaysEtat;

import java.util.HashMap;

public class LMBPaysEtat extends LMPaysEtat {

    public LMBPaysEtat(HashMap<String, Object> data) {
        super(data);
    }

    public LMBPaysEtat() {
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

    private LMBPaysEtat(Parcel in) {
        super(in);
    }

    /**
     * Android uses this to recreate instances from a Parcel. Reading goes through the parent's
     * Parcel constructor, so the parent sets the field order and content.
     */
    public static final Parcelable.Creator<LMBPaysEtat> CREATOR = new Parcelable.Creator<LMBPaysEtat>() {
        @Override
        public LMBPaysEtat createFromParcel(Parcel in) {
            return new LMBPaysEtat(in);
        }

        @Override
        public LMBPaysEtat[] newArray(int size) {
            return new LMBPaysEtat[size];
        }
    };
}
