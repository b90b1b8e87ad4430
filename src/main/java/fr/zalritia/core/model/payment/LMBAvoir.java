/*
 * Credit-note payment that, when its document is validated, queues an update of the linked client
 * credit note after the parent's own validation handling. Only the two-argument constructor links
 * a credit note; the other constructors set it to null.
 */
package fr.zalritia.core.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.datas.model.LMClientAvoir;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMAvoir;

import java.math.BigDecimal;
import java.util.HashMap;

public class LMBAvoir extends LMAvoir {
	public LMBAvoir(BigDecimal amount) {
		super(amount);
		setAvoir(null);
	}

	public LMBAvoir(BigDecimal amount, LMClientAvoir avoir) {
		super(amount);
		setAvoir(avoir);
	}

	public LMBAvoir(BigDecimal amount, HashMap<String, Object> extras) {
		super(amount, extras);
		setAvoir(null);
	}

	@Override
	public void onDocumentValidated(LMDocument document) {
		super.onDocumentValidated(document);
		// Skipped when no credit note is linked or its key is -1 or below, so only a saved credit
		// note is queued for update.
		if(getAvoir()!=null && getAvoir().getKeyValue() > -1) {
			MetaFront.queueUpdateOperation(getAvoir(), false);
		}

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

	public static final Parcelable.Creator<LMBAvoir> CREATOR = new Parcelable.Creator<LMBAvoir>() {
		public LMBAvoir createFromParcel(Parcel in) {
			return new LMBAvoir(in);
		}

		public LMBAvoir[] newArray(int size) {
			return new LMBAvoir[size];
		}
	};

	private LMBAvoir(Parcel in) {
		super(in);
	}


}
