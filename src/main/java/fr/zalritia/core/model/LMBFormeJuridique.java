/*
 * Subclass of LMFormeJuridique that adds the Parcelable CREATOR. CREATOR rebuilds an instance
 * through the private constructor, which hands the Parcel to the parent, and writeToParcel defers
 * fully to the parent. The public constructors pass a parameter map, or nothing, to the parent.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMFormeJuridique;

import java.util.HashMap;

public class LMBFormeJuridique extends LMFormeJuridique {
    public static final Parcelable.Creator<LMBFormeJuridique> CREATOR = new Parcelable.Creator<LMBFormeJuridique>() {
        @Override
        public LMBFormeJuridique createFromParcel(Parcel source) {
            return new LMBFormeJuridique(source);
        }

        @Override
        public LMBFormeJuridique[] newArray(int size) {
            return new LMBFormeJuridique[size];
        }
    };

    public LMBFormeJuridique(HashMap<String, Object> params) {
        super(params);
    }

    public LMBFormeJuridique() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBFormeJuridique(Parcel in) {
        super(in);
    }
}
