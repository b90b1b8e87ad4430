/*
 * Client-account payment with no behaviour of its own: both constructors pass straight to the
 * parent, and parcelling writes and reads through the parent.
 */
package fr.zalritia.core.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.payment.LMClientAcc;

import java.math.BigDecimal;
import java.util.HashMap;

public class LMBClientAcc extends LMClientAcc {
	public LMBClientAcc(BigDecimal amount) {
		super(amount);
	}

	public LMBClientAcc(BigDecimal amount, HashMap<String, Object> extras) {
		super(amount, extras);
	}

	////////////////////////////////////////////////////////////////////
	/////////////////////		Parcelable		////////////////////////
	////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	/**
	 * Restores instances through the private Parcel constructor, so unparcelled objects come back
	 * as this subclass.
	 */
	public static final Parcelable.Creator<LMBClientAcc> CREATOR = new Parcelable.Creator<LMBClientAcc>() {
		public LMBClientAcc createFromParcel(Parcel in) {
			return new LMBClientAcc(in);
		}

		public LMBClientAcc[] newArray(int size) {
			return new LMBClientAcc[size];
		}
	};

	private LMBClientAcc(Parcel in) {
		super(in);
	}
}
