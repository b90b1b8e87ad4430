/*
 * Client-account payment line, and the fallback class that refModeToPayMeth returns for any
 * unknown reglement reference. It reports an empty reference and reglement mode 0 whatever the
 * amount sign, so its JSON detail is read back as this same class.
 */
package fr.zalritia.datas.model.payment;

import android.content.Context;
import android.os.Parcel;

import fr.zalritia.datas.R;
import fr.zalritia.datas.model.document.LMDocument;

import java.math.BigDecimal;
import java.util.HashMap;

public class LMClientAcc extends LMBPayMethAbs {

    public static final Creator<LMClientAcc> CREATOR = new Creator<LMClientAcc>() {
        @Override
        public LMClientAcc createFromParcel(Parcel in) {
            return new LMClientAcc(in);
        }

        @Override
        public LMClientAcc[] newArray(int size) {
            return new LMClientAcc[size];
        }
    };

    public LMClientAcc(BigDecimal amount) {
        super(amount);
    }

    public LMClientAcc(BigDecimal amount, HashMap<String, Object> infos) {
        super(amount, infos);
    }

    @Override
    public String getPayMethName(Context context) {
        return context.getResources().getString(R.string.pay_meth_client_acc);
    }

    @Override
    public String getRefPayMeth() {
        // The empty reference matches none of the references tested in refModeToPayMeth, so
        // fromJSON rebuilds an LMClientAcc from it.
        return "";
    }

    @Override
    public int getIdReglementMode() {
        return 0;
    }

    /**
     * Left empty like the base hook, so validating the document has no effect on this payment
     * line.
     */
    @Override
    public void onDocumentValidated(LMDocument payedDoc) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel order is id_caisse_move, amount, extras, and the Parcel constructor reads
        // them back in the same order.
        dest.writeLong(getIdCaisseMove());
        dest.writeSerializable(getAmount());
        dest.writeSerializable(getExtras());
    }

    protected LMClientAcc(Parcel in) {
        setIdCaisseMove(in.readLong());
        setAmount((BigDecimal) in.readSerializable());
        setExtras((HashMap<String, Object>) in.readSerializable());
    }
}
