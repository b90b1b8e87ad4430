/*
 * Represents a discount on a sale line. It derives the total discount, its tax-free part and a
 * percentage from an article price and a per-unit discount, and labels the discount manual or
 * promotional. The values round-trip through JSON, where the percentage travels inside a
 * "=Cumule-<n>%" text built by getCodecRemise and parsed back by codecCalculToProm. They also
 * round-trip through a Parcel, and getRemiseAmt turns the stored total back into a per-unit amount
 * by dividing by the quantity.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBRemise implements Parcelable {
    /**
     * Built from an empty article with a zero price and a zero discount, so the percent division
     * is 0/0; BigDecimal rejects the NaN and the catch leaves the percent at zero.
     */
    public static final LMBRemise ZERO = new LMBRemise(new LMArticle(), BigDecimal.ZERO, 1, BigDecimal.ZERO, true);

    public enum CODE_REMISE {
        MANUELLE,
        PROMO,
        FIDELITE
    }

    /**
     * Enum-to-text map used when writing JSON; REMISE_CODES below is its reverse for reading, and
     * a text absent from it yields a null code.
     */
    public static Map<CODE_REMISE, String> CODE_REMISES = new HashMap<>(3);
    static{
        CODE_REMISES.put(CODE_REMISE.MANUELLE, "MANUELLE");
        CODE_REMISES.put(CODE_REMISE.PROMO, "PROMO");
        CODE_REMISES.put(CODE_REMISE.FIDELITE, "FIDELITE");
    }

    public static Map<String, CODE_REMISE> REMISE_CODES = new HashMap<>(3);
    static{
        REMISE_CODES.put("MANUELLE", CODE_REMISE.MANUELLE);
        REMISE_CODES.put("PROMO", CODE_REMISE.PROMO);
        REMISE_CODES.put("FIDELITE", CODE_REMISE.FIDELITE);
    }

    public static final String CODE_REMISE_KEY = "code_remise";
    public static final String CODEC_CALCUL = "codec_calcul";
    public static final String MONTANT_HT = "montant_ht";
    public static final String MONTANT_TTC = "montant_ttc";
    public static final String DISPLAY_AS_AMT = "display_as_amt";

    private CODE_REMISE codeRemise;
    private String codecRemise;

    private BigDecimal remisePercent;
    private BigDecimal remiseAmtHt;
    private BigDecimal remiseAmt;

    private float qty;

    private boolean displayAsAmount = true;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these fields in exactly this order. The code is stored as
        // its ordinal, with -1 for null, so reordering CODE_REMISE changes what a stored ordinal
        // means.
        dest.writeInt(codeRemise == null ? -1 : this.codeRemise.ordinal());
        dest.writeString(this.codecRemise);
        dest.writeSerializable(this.remisePercent);
        dest.writeSerializable(this.remiseAmtHt);
        dest.writeSerializable(this.remiseAmt);
        dest.writeFloat(this.qty);
        dest.writeByte(this.displayAsAmount ? (byte) 1 : (byte) 0);
    }

    private LMBRemise(Parcel in) {
        int tmpCodeRemise = in.readInt();
        this.codeRemise = tmpCodeRemise == -1 ? null : CODE_REMISE.values()[tmpCodeRemise];
        this.codecRemise = in.readString();
        this.remisePercent = (BigDecimal) in.readSerializable();
        this.remiseAmtHt = (BigDecimal) in.readSerializable();
        this.remiseAmt = (BigDecimal) in.readSerializable();
        this.qty = in.readFloat();
        this.displayAsAmount = in.readByte() != 0;
    }

    public LMBRemise(LMArticle article, BigDecimal customPuTtc, float qty, BigDecimal promAmt, boolean displayAsAmt){
        this.displayAsAmount = displayAsAmt;
        this.qty = qty;
        // The total is the per-unit discount times the quantity, e.g. 5 per unit with qty 2 gives
        // 10.
        this.remiseAmt = promAmt.multiply(new BigDecimal(qty));

        this.remiseAmtHt = Maths.getHTOf(this.remiseAmt, LMTaxe.fromString(article.getDataAsString("liste_taxes_vente")));
        try {
            // Percent of the unit price, computed in double: 5 off a price of 20 gives 0.25 * 100
            // = 25. A zero price makes the result infinite or NaN, which new BigDecimal rejects,
            // so the catch falls back to zero.
            this.remisePercent = new BigDecimal(promAmt.doubleValue() / customPuTtc.doubleValue() * 100d);
        }catch (Exception e) {
            this.remisePercent = BigDecimal.ZERO;
        }
        // PROMO is chosen only when the article has a nonzero base promo amount and the given
        // discount equals it by compareTo; every other case, including a zero base promo, is
        // MANUELLE.
        this.codeRemise = article.getBasePromoAmt().compareTo(BigDecimal.ZERO) == 0 ?
                (promAmt.compareTo(BigDecimal.ZERO) == 0 ?
                        CODE_REMISE.MANUELLE : CODE_REMISE.MANUELLE) :
                (promAmt.compareTo(article.getBasePromoAmt()) == 0 ?
                        CODE_REMISE.PROMO : CODE_REMISE.MANUELLE);
        this.codecRemise = getCodecRemise(this.remisePercent);
    }

    /**
     * Used when reading JSON: the amounts are taken as given rather than recomputed, and the codec
     * text is rebuilt from the percent.
     */
    private LMBRemise(CODE_REMISE codeRemise, BigDecimal remiseAmtHt, BigDecimal remiseAmt, BigDecimal remisePercent, float qty, boolean displayAsAmt) {
        this.displayAsAmount = displayAsAmt;
        this.qty = qty;

        this.remiseAmt = remiseAmt;
        this.remiseAmtHt = remiseAmtHt;
        this.remisePercent = remisePercent;
        this.codeRemise = codeRemise;
        this.codecRemise = getCodecRemise(remisePercent);
    }

    public boolean isZero(){
        // Compares the per-unit amount, so a zero quantity also counts as zero.
        return getRemiseAmt(false).compareTo(BigDecimal.ZERO) == 0;
    }

    public float getQuantity(){
        return qty;
    }

    /**
     * The quantity is not part of the JSON and must come from the caller, and the percent is
     * recovered from the codec_calcul text rather than from the amounts. A missing key or a wrong
     * type is logged and gives a null result.
     */
    public static LMBRemise fromJSONObject(JSONObject remiseJSON, float qty){
        LMBRemise remise;
        try {
            CODE_REMISE code_remise = REMISE_CODES.get(remiseJSON.getString(CODE_REMISE_KEY));
            String codecRemise = remiseJSON.getString(CODEC_CALCUL);//=Cumule
            BigDecimal remiseAmtHt = new BigDecimal(remiseJSON.getDouble(MONTANT_HT));
            BigDecimal remiseAmt = new BigDecimal(remiseJSON.getDouble(MONTANT_TTC));
            boolean displayAsAmt = remiseJSON.getBoolean(DISPLAY_AS_AMT);

            BigDecimal remiseProm = codecCalculToProm(codecRemise);
            remise = new LMBRemise(code_remise, remiseAmtHt, remiseAmt, remiseProm, qty, displayAsAmt);
        } catch (JSONException e) {
            LMBLog.w(LMBRemise.class.getSimpleName(), "cannot convert / read remise from string to json");
            LMBLog.exception("JSONException", e.getMessage(), e);
            remise = null;
        }
        return remise;
    }

    public static LMBRemise fromJSONString(String remiseStr, float qty){
        try {
            // The text is first tried as an array whose first element is the discount. If that
            // fails or the element is null, it is retried as a single object, and null comes back
            // when that fails too.
            JSONArray jsonArray = new JSONArrayParcelable(remiseStr);
            if(!jsonArray.isNull(0)){
                return LMBRemise.fromJSONObject(jsonArray.getJSONObject(0), qty);
            }
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
        }
        LMBRemise remise;
        try {
            JSONObject remiseJSON = new JSONObjectParcelable(remiseStr);
            remise = fromJSONObject(remiseJSON, qty);
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
            remise = null;
        }
        return remise;
    }

    /**
     * Expects the shape made by getCodecRemise: "=Cumule-25%" is cut to "-25", and abs turns it
     * into 25.
     */
    public static BigDecimal codecCalculToProm(String codecCalc){
        String amountCodec = "=Cumule-";
        // Keeps the leading '-' and drops the trailing '%'
        String promSubString = codecCalc.substring(amountCodec.length() - 1, codecCalc.length() - 1);
        return new BigDecimal(promSubString).abs();
    }

    /**
     * Writes the keys that fromJSONObject reads, with amounts as plain decimal strings; the
     * quantity is left out.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject remise = new JSONObjectParcelable();
        remise.put(DISPLAY_AS_AMT, displayAsAmount);
        remise.put(CODE_REMISE_KEY, CODE_REMISES.get(codeRemise));
        remise.put(CODEC_CALCUL, codecRemise);
        remise.put(MONTANT_HT, remiseAmtHt.toPlainString());
        remise.put(MONTANT_TTC, remiseAmt.toPlainString());

        return remise;
    }

    public BigDecimal getRemisePercent() {
        return remisePercent;
    }

    public static String getCodecRemise(BigDecimal remisePercent) {
        return "=Cumule-" + remisePercent.toPlainString() + "%";
    }

    public BigDecimal getRemiseAmt(boolean fullAmount) {
        // The per-unit amount is computed in double, so a total of 10 over qty 2 gives 5; qty 0
        // returns zero instead of dividing.
        return fullAmount ? remiseAmt : (qty == 0 ? BigDecimal.ZERO : new BigDecimal(remiseAmt.doubleValue() / qty));
    }

    public boolean displayAsAmount(){
        return displayAsAmount;
    }

    public static final Parcelable.Creator<LMBRemise> CREATOR = new Parcelable.Creator<LMBRemise>() {
        @Override
        public LMBRemise createFromParcel(Parcel in) {
            return new LMBRemise(in);
        }

        @Override
        public LMBRemise[] newArray(int size) {
            return new LMBRemise[size];
        }
    };
}
