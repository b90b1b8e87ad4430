/*
 * Groups the discounts of a line into one standard discount, any number of extra ones, and one
 * global discount, always in that order. The JSON array is [standard, extras..., global],
 * getAllRemises returns the same sequence, and getSumRemiseAmt adds amounts in it. fromString and
 * fromJSON read such an array back and toJSONArray writes it. Missing or unreadable entries become
 * LMBRemise.ZERO, so a wrapper built from JSON always has non-null standard and global parts.
 */
package fr.zalritia.core.model;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBRemise;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@Deprecated
public class LMBRemiseWrapper {

    private LMBRemise mStdRemise;
    private LMBRemise mGlobalRemise;
    private List<LMBRemise> mExtraRemises;


    public static final LMBRemiseWrapper ZERO = new LMBRemiseWrapper();

    /**
     * With no arguments every part is LMBRemise.ZERO and the extras list is a new empty ArrayList
     * that can grow.
     */
    public LMBRemiseWrapper() {
        this(LMBRemise.ZERO);
    }

    public LMBRemiseWrapper(LMBRemise stdRemise) {
        this(stdRemise, LMBRemise.ZERO);
    }

    public LMBRemiseWrapper(LMBRemise stdRemise, LMBRemise globalRemise) {
        this(stdRemise, globalRemise, new ArrayList<>(0));
    }

    public LMBRemiseWrapper(LMBRemise stdRemise, LMBRemise globalRemise, List<LMBRemise> extraRemises) {
        this.mStdRemise = stdRemise;
        this.mGlobalRemise = globalRemise;
        this.mExtraRemises = extraRemises;
    }


    /********************************
     * Pratique :
     ********************************/
    public BigDecimal getSumRemiseAmt(boolean forceHTVal) {
        // Each addition is rounded to two decimals HALF_UP, so rounded amounts are summed. For
        // example, standard 1.005 and global 2.004 give 1.01, then 3.014 rounded to 3.01.
        BigDecimal sum = BigDecimal.ZERO;
        sum = sum.add(mStdRemise.getRemiseAmt(forceHTVal)).setScale(2, RoundingMode.HALF_UP);
        for (int i = 0, mExtraRemisesSize = mExtraRemises.size(); i < mExtraRemisesSize; i++) {
            LMBRemise mExtraRemise = mExtraRemises.get(i);
            sum = sum.add(mExtraRemise.getRemiseAmt(forceHTVal)).setScale(2, RoundingMode.HALF_UP);
        }
        sum = sum.add(mGlobalRemise.getRemiseAmt(forceHTVal)).setScale(2, RoundingMode.HALF_UP);
        return sum;
    }

    /**
     * True only when every part is zero, and an empty extras list counts as zero.
     */
    public boolean isZero() {
        return mStdRemise.isZero() && mGlobalRemise.isZero() && judgeRemises(mExtraRemises);
    }

    private boolean judgeRemises(List<LMBRemise> mExtraRemises) {
        for (int i = 0, mExtraRemisesSize = mExtraRemises.size(); i < mExtraRemisesSize; i++) {
            LMBRemise mExtraRemise = mExtraRemises.get(i);
            if (!mExtraRemise.isZero()) {
                return false;
            }
        }
        return true;
    }

    /********************************
     * Getter/Setter :
     ********************************/
    public LMBRemise getStdRemise() {
        return mStdRemise;
    }

    public void setStdRemise(LMBRemise mStdRemise) {
        this.mStdRemise = mStdRemise;
    }

    public LMBRemise getGlobalRemise() {
        return mGlobalRemise;
    }

    public void setGlobalRemise(LMBRemise mGlobalRemise) {
        this.mGlobalRemise = mGlobalRemise;
    }

    public List<LMBRemise> getExtraRemises() {
        return mExtraRemises;
    }

    public void setExtraRemises(List<LMBRemise> mExtraRemises) {
        this.mExtraRemises = mExtraRemises;
    }

    public void addExtraRemises(LMBRemise extraRemise){
        mExtraRemises.add(extraRemise);
    }

    public LMBRemise removeExtraRemiseAt(int pos){
        return mExtraRemises.remove(pos);
    }

    /**
     * Returns a new list in JSON order, standard first and global last, so its size is the extras
     * count plus two.
     */
    public List<LMBRemise> getAllRemises() {
        List<LMBRemise> allRemises = new ArrayList<>(mExtraRemises.size() + 2);
        allRemises.add(mStdRemise);
        allRemises.addAll(mExtraRemises);
        allRemises.add(mGlobalRemise);
        return allRemises;
    }

    /**
     * An unparsable string gives a wrapper whose parts are all zero rather than an error, and qty
     * is passed to each parsed discount.
     */
    public static LMBRemiseWrapper fromString(String jsonArrayString, float qty) {
        JSONArray array;
        try {
            array = new JSONArrayParcelable(jsonArrayString);
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
            return new LMBRemiseWrapper();
        }
        return fromJSON(array, qty);
    }

    /**
     * Index 0 is the standard discount. The last index is the global one only when there are at
     * least two entries, and the indexes between them are extras. Three entries give standard at
     * 0, one extra at 1 and global at 2, while a single entry fills only the standard part.
     */
    public static LMBRemiseWrapper fromJSON(JSONArray array, float qty) {
        int size = array.length();
        LMBRemise stdRemise;
        if (size > 0 && !array.isNull(0)) {
            try {
                stdRemise = LMBRemise.fromJSONObject(array.getJSONObject(0), qty);
            } catch (JSONException e) {
                stdRemise = LMBRemise.ZERO;
            }
        } else {
            stdRemise = LMBRemise.ZERO;
        }


        LMBRemise globalRemise;
        if (size > 1 && !array.isNull(array.length() - 1)) {
            try {
                globalRemise = LMBRemise.fromJSONObject(array.getJSONObject(array.length() - 1), qty);
            } catch (JSONException e) {
                globalRemise = LMBRemise.ZERO;
            }
        } else {
            globalRemise = LMBRemise.ZERO;
        }

        List<LMBRemise> extraRemises;
        if (size > 2) {
            extraRemises = new ArrayList<>(size - 2);
            for (int i = 1; i < size - 1; i++) {
                LMBRemise extraRemise;
                // Null or invalid extras are kept as ZERO instead of dropped, so the remaining
                // extras keep their positions.
                if (!array.isNull(i)) {
                    try {
                        extraRemise = LMBRemise.fromJSONObject(array.getJSONObject(i), qty);
                    } catch (JSONException e) {
                        extraRemise = LMBRemise.ZERO;
                    }
                } else {
                    extraRemise = LMBRemise.ZERO;
                }
                extraRemises.add(extraRemise);
            }
        } else {
            extraRemises = new ArrayList<>(0);
        }

        return new LMBRemiseWrapper(stdRemise, globalRemise, extraRemises);

    }

    /**
     * The array follows the order read by fromJSON. When a discount fails to serialise, the error
     * is logged and a null is put in its place.
     */
    public JSONArray toJSONArray() {
        JSONArray array = new JSONArrayParcelable();
        try {
            array.put(mStdRemise.toJSONObject());
        } catch (JSONException e) {
            array.put(null);
            LMBLog.exception("JSONException", e.getMessage(), e);
        }
        for (int i = 0, mExtraRemisesSize = mExtraRemises.size(); i < mExtraRemisesSize; i++) {
            LMBRemise mExtraRemise = mExtraRemises.get(i);
            try {
                array.put(mExtraRemise.toJSONObject());
            } catch (JSONException e) {
                array.put(null);
                LMBLog.exception("JSONException", e.getMessage(), e);
            }
        }

        try {
            array.put(mGlobalRemise.toJSONObject());
        } catch (JSONException e) {
            array.put(null);
            LMBLog.exception("JSONException", e.getMessage(), e);
        }

        return array;
    }

    /**
     * Compares only amounts without HT forcing, using compareTo so scale is ignored and 2.0 equals
     * 2.00. Extras must match in count and order.
     */
    public boolean isSameAs(LMBRemiseWrapper remiseWrapper) {
        if(mGlobalRemise.getRemiseAmt(false).compareTo(remiseWrapper.getGlobalRemise().getRemiseAmt(false)) != 0){
            return false;
        }
        if(mStdRemise.getRemiseAmt(false).compareTo(remiseWrapper.getStdRemise().getRemiseAmt(false)) != 0){
            return false;
        }
        if(mExtraRemises.size() != remiseWrapper.getExtraRemises().size()){
            return false;
        }
        for (int i = 0, mExtraRemisesSize = mExtraRemises.size(); i < mExtraRemisesSize; i++) {
            LMBRemise mExtraRemise = mExtraRemises.get(i);
            BigDecimal remiseAmt = mExtraRemise.getRemiseAmt(false);
            BigDecimal remiseAmt1 = remiseWrapper.getExtraRemises().get(i).getRemiseAmt(false);
            if(remiseAmt.compareTo(remiseAmt1) != 0){
                return false;
            }
        }

        return true;
    }
}
