/*
 * A loyalty-points payment that writes the document's client back to the active database whenever
 * points may have changed. This happens on document validation, and after the parent class gives
 * points back to or removes points from the client of a credit-note document. In each points hook
 * the parent runs first, so the saved client row already holds the new balance. No cash-register
 * movement is recorded for this payment type. The Parcelable members delegate to the parent.
 */
package fr.zalritia.core.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMFidelity;

import java.math.BigDecimal;
import java.util.HashMap;

public class LMBFidelity extends LMFidelity {

    public LMBFidelity(BigDecimal amt) {
        super(amt);
    }

    public LMBFidelity(BigDecimal amt, HashMap<String, Object> relevantData) {
        super(amt, relevantData);
    }

    @Override
    public void onDocumentValidated(LMDocument doc) {
        // Only the client is saved here; the points themselves are handled by the parent class.
        LMBQueryExecutor.updateInActiveDatabase(doc.getClient(), false);
    }

    @Override
    protected void giveBackPtsToClient(LMDocument documentAvoir) {
        // The parent call must come first, otherwise the update below would store the balance from
        // before the points were returned.
        super.giveBackPtsToClient(documentAvoir);
        LMBQueryExecutor.updateInActiveDatabase(documentAvoir.getClient(), false);
    }

    @Override
    protected void removePtsFromClient(LMDocument documentAvoir) {
        // Same order as above: points are removed before the client row is rewritten.
        super.removePtsFromClient(documentAvoir);
        LMBQueryExecutor.updateInActiveDatabase(documentAvoir.getClient(), false);
    }

    /****************************************
     ************* PARCELABLE ***************
     ****************************************/

    public static final Parcelable.Creator<LMBFidelity> CREATOR = new Parcelable.Creator<LMBFidelity>() {
        @Override
        public LMBFidelity createFromParcel(Parcel in) {
            return new LMBFidelity(in);
        }

        @Override
        public LMBFidelity[] newArray(int size) {
            return new LMBFidelity[size];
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

    private LMBFidelity(Parcel source) {
        super(source);
    }
}
