/*
 * Holds two Parcelable values side by side and writes them into a Parcel; LMBLong wraps a
 * primitive long so it can fill either slot.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LMBPair<F extends Parcelable, S extends Parcelable> implements Parcelable {

    /**
     * Mutable box around a long whose parcel form is that single long, read back by the private
     * constructor through CREATOR.
     */
    public static class LMBLong implements Parcelable {
        public long val;

        public LMBLong(long val) {
            this.val = val;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(val);
        }

        private LMBLong(Parcel in) {
            this.val = in.readLong();
        }

        public static final Parcelable.Creator<LMBLong> CREATOR = new Parcelable.Creator<LMBLong>() {
            public LMBLong createFromParcel(Parcel in) {
                return new LMBLong(in);
            }

            public LMBLong[] newArray(int size) {
                return new LMBLong[size];
            }
        };
    }

    public F first = null;
    public S second = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads first, then second, so this write order must stay
        // the same; a null field is written as a null marker and comes back as null.
        dest.writeParcelable(this.first, flags);
        dest.writeParcelable(this.second, flags);
    }

    private LMBPair(Parcel in) {
        // Both reads use the class loader of LMBMetaModel to resolve the concrete classes.
        this.first = in.readParcelable(LMBMetaModel.class.getClassLoader());
        this.second = in.readParcelable(LMBMetaModel.class.getClassLoader());
    }

    public LMBPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static final Parcelable.Creator<LMBPair> CREATOR = new Parcelable.Creator<LMBPair>() {
        public LMBPair createFromParcel(Parcel in) {
            return new LMBPair(in);
        }

        public LMBPair[] newArray(int size) {
            return new LMBPair[size];
        }
    };
}
