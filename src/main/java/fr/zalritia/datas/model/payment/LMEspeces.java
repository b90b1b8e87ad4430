/*
 * Cash payment line whose only state is the base amount, id_caisse_move and extras; the amount
 * sign selects the label, the E_ESP or S_ESP reference and the in or out reglement mode, and the
 * instance is parcelled field by field.
 */
package fr.zalritia.datas.model.payment;

import android.content.Context;
import android.os.Parcel;

import fr.zalritia.datas.R;

import java.math.BigDecimal;
import java.util.HashMap;

public class LMEspeces extends LMBPayMethAbs {

    public static final int ID_MODE_IN = 1;
    public static final int ID_MODE_OUT = 7;

    public static final String S_ESP = "S_ESP";
    public static final String E_ESP = "E_ESP";

    public static final Creator<LMEspeces> CREATOR = new Creator<LMEspeces>() {
        @Override
        public LMEspeces createFromParcel(Parcel in) {
            return new LMEspeces(in);
        }

        @Override
        public LMEspeces[] newArray(int size) {
            return new LMEspeces[size];
        }
    };

    /**
     * The extras start as an empty map from the base constructor.
     */
    public LMEspeces(BigDecimal amount) {
        super(amount);
    }


    @Override
    public String getPayMethName(Context context) {
        // Zero and positive amounts show the cash label and negative amounts the cash_neg label,
        // but zero is sent as S_ESP with mode 7 because the reference test is strictly positive.
        return getAmount().compareTo(BigDecimal.ZERO) >= 0 ?
                context.getResources().getString(R.string.pay_meth_cash) :
                context.getResources().getString(R.string.pay_meth_cash_neg);
    }

    @Override
    public String getRefPayMeth() {
        return getAmount().doubleValue()>0 ? E_ESP : S_ESP;
    }

    @Override
    public int getIdReglementMode() {
        return getAmount().doubleValue() > 0 ? ID_MODE_IN : ID_MODE_OUT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as id_caisse_move, amount, extras and read back in the same order; the amount
        // carries the CEILING rounding of getAmount(), so 5.001 comes back as 5.01.
        dest.writeLong(getIdCaisseMove());
        dest.writeSerializable(getAmount());
        dest.writeSerializable(getExtras());
    }

    protected LMEspeces(Parcel in) {
        setIdCaisseMove(in.readLong());
        setAmount((BigDecimal) in.readSerializable());
        setExtras((HashMap<String, Object>) in.readSerializable());
    }
}
