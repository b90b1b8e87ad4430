/*
 * Tax model stored in the taxes table, identified by its ref_taxe string and carrying an amount in
 * mt_taxe. Lists of taxes move to and from JSON arrays holding only those two fields, and bad
 * entries are logged rather than thrown. Before saving, checkParams fills the derived columns for
 * VAT references and rejects every other reference. compare orders taxes by ordre_calcul, and TVAS
 * holds five preset VAT entries.
 */
package fr.zalritia.datas.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMTaxe extends LMBMetaModel implements Comparator<LMTaxe>, SafeSaving {
    public static final String SQL_TABLE = "taxes";
    public static final String PRIMARY = "id_taxe";
    public static final String REF_TAXE = "ref_taxe";
    public static final String LIB = "lib";
    public static final String ABREVIATION = "abreviation";
    public static final String FAMILLE = "famille";
    public static final String CODEC_CALCUL = "codec_calcul";
    public static final String ORDRE_CALCUL = "ordre_calcul";
    public static final String ACTIVE = "active";
    public static final String MT_TAXE = "mt_taxe";

    /**
     * Shared static list, filled once by the block below in the order 0, 2.1, 5.5, 10, 20.
     */
    public static final List<LMTaxe> TVAS = new ArrayList<>(0);
    static {
        LMTaxe TVA0 = (LMTaxe) new LMTaxe().setData(REF_TAXE, "TVA0").setData(MT_TAXE, "0,00");
        LMTaxe TVA2_1 = (LMTaxe) new LMTaxe().setData(REF_TAXE, "TVA2.1").setData(MT_TAXE, "0.00");
        LMTaxe TVA5_5 = (LMTaxe) new LMTaxe().setData(REF_TAXE, "TVA5.5").setData(MT_TAXE, "0.00");
        LMTaxe TVA10 = (LMTaxe) new LMTaxe().setData(REF_TAXE, "TVA10").setData(MT_TAXE, "0.00");
        LMTaxe TVA20 = (LMTaxe) new LMTaxe().setData(REF_TAXE, "TVA20").setData(MT_TAXE, "0.00");
        TVAS.add(TVA0);
        TVAS.add(TVA2_1);
        TVAS.add(TVA5_5);
        TVAS.add(TVA10);
        TVAS.add(TVA20);
    }

    @Override
    public String toString(){
        String s;
        // A VAT reference is shown with its rate, so TVA5.5 displays as "TVA 5.5%"; any other
        // reference is shown as the reference, a space and the amount.
        if(getDataAsString(REF_TAXE).startsWith("TVA")){
            String taxeStr = getDataAsString(REF_TAXE).substring(3);
            s= "TVA " + taxeStr + "%";
        }else{
            s= getDataAsString(REF_TAXE) + " " + getDataAsString(MT_TAXE);
        }
        return s;
    }


    public LMTaxe(HashMap<String, Object> params){
        super(params);
    }

    public LMTaxe(){super();}


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // Returns every stored value through getAllDatas instead of an empty map.
        return getAllDatas();
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return null;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    @Override
    public String[] getDBModel() {
        // The column list leaves out both the id_taxe key and mt_taxe.
        return new String[]{REF_TAXE, LIB, ABREVIATION, FAMILLE, CODEC_CALCUL, ORDRE_CALCUL, ACTIVE};
    }

    @Override
    public int compare(LMTaxe lhs, LMTaxe rhs) {
        int thisOrder = lhs.getDataAsInt(ORDRE_CALCUL);
        int otherOrder = rhs.getDataAsInt(ORDRE_CALCUL);
        // Gives ascending ordre_calcul order; taxes with the same order compare as equal.
        return thisOrder - otherOrder;
    }

    /**
     * A blank string gives an empty list, and text that is not a JSON array is logged and also
     * gives an empty list.
     */
    public static List<LMTaxe> fromString(String taxes){
        List<LMTaxe> taxeList;
        if(StringUtils.isBlank(taxes)){
            taxeList = new ArrayList<>(0);
        } else {
            JSONArray taxArray;
            try {
                taxArray = new JSONArrayParcelable(taxes);
                taxeList = fromJSONArray(taxArray);
            } catch (JSONException e) {
                LMBLog.e("LMBTaxe", "Cannot convert taxes from string to JSONArray");
                LMBLog.exception("TaxesFromString", e.getMessage(), e);
                taxeList = new ArrayList<>(0);
            }
        }
        return taxeList;
    }

    /**
     * Any element that cannot be read is logged and skipped, so the result may be shorter than the
     * array.
     */
    public static List<LMTaxe> fromJSONArray(JSONArray array){
        List<LMTaxe> taxeList = new ArrayList<>(array.length());
        JSONObject taxObject;
        for (int i = 0; i < array.length(); i++) {
            try {
                taxObject = array.getJSONObject(i);
                taxeList.add(fromJSONObject(taxObject));
            } catch (Exception e) {
                LMBLog.e("LMBTaxe", "Cannot read one tax from JSONArray as JSONObject");
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }
        return taxeList;
    }

    public String getRefTaxe() {
        return getDataAsString(REF_TAXE);
    }
    public boolean isTva(){
        return getDataAsString(REF_TAXE).startsWith("TVA");
    }

    /**
     * ref_taxe is set first, so if only mt_taxe is missing the reference is kept and the amount
     * stays unset; if ref_taxe is missing, neither field is set.
     */
    public static LMTaxe fromJSONObject(JSONObject json){
        LMTaxe taxe = new LMTaxe();
        try {
            taxe.setData(REF_TAXE, json.getString(REF_TAXE));
            taxe.setData(MT_TAXE, json.getString(MT_TAXE));
        } catch (JSONException e) {
            LMBLog.e("LMBTaxe", "Couldn't retrieve ref_taxe or mt_taxe from JSON tax");
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return taxe;
    }

    /**
     * Writes only ref_taxe and mt_taxe, both as strings, so fromJSONObject can read the result
     * back.
     */
    public static JSONObject toJSONObject(LMTaxe taxe){
        JSONObject obj = new JSONObjectParcelable();
        try {
            obj.put(REF_TAXE, taxe.getDataAsString(REF_TAXE));
            obj.put(MT_TAXE, taxe.getDataAsString(MT_TAXE));
        } catch (JSONException e) {
            //Impossible
        }
        return obj;
    }

    public static JSONArray toJSONArray(List<LMTaxe> taxes){
        JSONArray array = new JSONArrayParcelable();
        for(LMTaxe taxe : taxes){
            array.put(toJSONObject(taxe));
        }
        return array;
    }

    /**
     * A list holding TVA20 with amount 3.33 becomes a one-element array with ref_taxe "TVA20" and
     * mt_taxe "3.33".
     */
    public static String toString(List<LMTaxe> taxes){
        JSONArray array = toJSONArray(taxes);
        return array.toString();
    }

    /**
     * Compares only ref_taxe, ignoring case, and ignores the amount; null gives false.
     */
    public boolean isSameAs(LMTaxe tax) {
        return tax != null && StringUtils.equalsIgnoreCase(getDataAsString(REF_TAXE), tax.getDataAsString(REF_TAXE));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<LMTaxe> CREATOR = new Parcelable.Creator<LMTaxe>() {
        @Override
        public LMTaxe createFromParcel(Parcel source) {
            return new LMTaxe(source);
        }

        @Override
        public LMTaxe[] newArray(int size) {
            return new LMTaxe[size];
        }
    };

    private LMTaxe(Parcel in) {
        super(in);
    }

    @Override
    public void checkParams() throws LMBSavingException {
        // A reference such as TVA5.5 gets abreviation TVA5.5, famille TVA, ordre_calcul 10, active
        // 1 and lib "TVA 5.5%". Any reference not starting with TVA makes saving fail with code 3.
        String ref = getRefTaxe();
        if(ref.startsWith("TVA")){
            setData(LMTaxe.ABREVIATION, ref);
            setData(LMTaxe.FAMILLE, "TVA");
            setData(LMTaxe.ORDRE_CALCUL, 10);
            setData(LMTaxe.ACTIVE, 1);
            setData(LMTaxe.LIB, "TVA " + ref.substring(3) + "%");
        }else{
            throw new LMBSavingException(3);
        }
    }
}
