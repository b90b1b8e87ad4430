/*
 * A gift-cheque payment that adds no behaviour to its parent. The constructors forward the amount
 * and optional data. The Parcelable members let it pass between Android components by delegating
 * both writing and reading to the parent.
 */
package fr.zalritia.core.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.payment.LMGiftCheq;

import java.math.BigDecimal;
import java.util.HashMap;

public class LMBGiftCheq extends LMGiftCheq {

    public LMBGiftCheq(BigDecimal amt) {
        super(amt);
    }

    public LMBGiftCheq(BigDecimal amt, HashMap<String, Object> relevantData) {
        super(amt, relevantData);
    }

    /****************************************
     ************* PARCELABLE ***************
     ****************************************/

    public static final Parcelable.Creator<LMBGiftCheq> CREATOR = new Parcelable.Creator<LMBGiftCheq>() {
        @Override
        public LMBGiftCheq createFromParcel(Parcel in) {
            // The private Parcel constructor reads fields in whatever order the parent's
            // writeToParcel wrote them.
            return new LMBGiftCheq(in);
        }

        @Override
        public LMBGiftCheq[] newArray(int size) {
            return new LMBGiftCheq[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBGiftCheq(Parcel source) {
        super(source);
    }
}
