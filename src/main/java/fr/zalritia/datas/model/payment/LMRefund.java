/*
 * Outgoing-only payment method that reports S_REF and settlement mode 13 whatever the sign of its
 * amount. It has no constructor taking extras, so extras are set only when the payment is restored
 * from a parcel or by the parent's one-argument constructor.
 */
package fr.zalritia.datas.model.payment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.R;

import java.math.BigDecimal;
import java.util.HashMap;

public class LMRefund extends LMBPayMethAbs {

	public final static String S_REF = "S_REF";
	public final static int ID_MODE_OUT = 13;

	public LMRefund(BigDecimal amt) {
		super(amt);
	}

	@Override
	public String getPayMethName(Context context) {
		return context.getResources().getString(R.string.pay_meth_refund);
	}

	@Override
	public String getRefPayMeth() {
		// The reference is fixed, so a positive amount also yields S_REF.
		return S_REF;
	}

	@Override
	public int getIdReglementMode() {
		return ID_MODE_OUT;
	}

    /**
     * Reads the cash-move id, amount and extras in the order writeToParcel writes them.
     */
    protected LMRefund(Parcel in) {
        this.setIdCaisseMove(in.readLong());
        this.setAmount((BigDecimal) in.readSerializable());
        this.setExtras((HashMap) in.readSerializable());
    }

    public static final Parcelable.Creator<LMRefund> CREATOR = new Parcelable.Creator<LMRefund>() {
        @Override
        public LMRefund createFromParcel(Parcel in) {
            return new LMRefund(in);
        }

        @Override
        public LMRefund[] newArray(int size) {
            return new LMRefund[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getIdCaisseMove());
        dest.writeSerializable(getAmount());
        dest.writeSerializable(getExtras());
    }
}
