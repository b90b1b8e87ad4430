/*
 * Payment method whose amount sign chooses between an incoming and an outgoing reference and
 * settlement-mode id. It parcels the cash-move id, amount and extras, and overrides none of the
 * document callbacks.
 */
package fr.zalritia.datas.model.payment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.R;

import java.math.BigDecimal;
import java.util.HashMap;

public class LMGiftCheq extends LMBPayMethAbs {

  public final static String E_CHC = "E_CHC";
  public final static String S_CHC = "S_CHC";
  public final static int ID_MODE_IN = 5;
  public final static int ID_MODE_OUT = 11;

  public static final Parcelable.Creator<LMGiftCheq> CREATOR = new Parcelable.Creator<LMGiftCheq>() {
    @Override
    public LMGiftCheq createFromParcel(Parcel in) {
      return new LMGiftCheq(in);
    }

    @Override
    public LMGiftCheq[] newArray(int size) {
      return new LMGiftCheq[size];
    }
  };

  /**
   * Must read in the order writeToParcel writes: cash-move id, then amount, then extras.
   */
  protected LMGiftCheq(Parcel in) {
    this.setIdCaisseMove(in.readLong());
    this.setAmount((BigDecimal) in.readSerializable());
    this.setExtras((HashMap) in.readSerializable());
  }

  public LMGiftCheq(BigDecimal amount) {
    super(amount);
  }

  public LMGiftCheq(BigDecimal amount, HashMap<String, Object> paymentExtras) {
    super(amount, paymentExtras);
  }

  @Override
  public String getPayMethName(Context context) {
    return context.getResources().getString(R.string.pay_meth_cheq_g);
  }

  /**
   * Zero counts as outgoing: an amount of 0 gives S_CHC, while 15 gives E_CHC.
   */
  @Override
  public String getRefPayMeth() {
    // si montant positif : E
    return getAmount().doubleValue() > 0 ? E_CHC : S_CHC;
  }

  /**
   * Returns 5 for amounts above zero and 11 otherwise; for example, -20 gives 11.
   */
  @Override
  public int getIdReglementMode() {
    // si montant positif : E
    return getAmount().doubleValue() > 0 ? ID_MODE_IN : ID_MODE_OUT;
  }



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
