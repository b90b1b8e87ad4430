/*
 * Extends the standard article line for sales with loyalty points. completeMapForPersistency adds
 * the line's points to the parent map, computed from the article's per-unit gain and the quantity.
 * Parcelling reuses the parent's fields unchanged.
 */
package fr.zalritia.datas.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class LMBDocLineVente extends LMBDocLineStandard implements Parcelable {

    public static final String GAIN_POINTS_FIDELITE = "gain_points_fidelite";



    public LMBDocLineVente(LMArticle article, BigDecimal pu_ttc, Float quantity, LMBRemise remise, String comment, List<LMTaxe> taxes) {
        super(article, pu_ttc, quantity, remise, comment, taxes);
    }

    /**
     * Takes the taxes from the article itself. The quantity is unboxed by the parent constructor,
     * so a null quantity throws.
     */
    public LMBDocLineVente(LMArticle article, BigDecimal pu_ttc, Float quantity, LMBRemise remise, String comment) {
        super(article, pu_ttc, quantity, remise, comment, article.getTaxes());
    }

    @Override
    public Map<String, Object> completeMapForPersistency(LMDocument document, Map<String, Object> map) {
        Map<String, Object> result = super.completeMapForPersistency(document, map);
        result.put(GAIN_POINTS_FIDELITE, DisplayUtils.formatFloat(getLinePtsFidelity()));
        return result;
    }

    /**
     * Per-unit gain times quantity: 1.5 points and quantity 4 give 6, and a negative quantity
     * gives negative points.
     */
    public float getLinePtsFidelity() {
        return getArticle().getDataAsFloat("gain_pts_fidelite") * getQuantity();
    }

    public static final Parcelable.Creator<LMBDocLineVente> CREATOR = new Parcelable.Creator<LMBDocLineVente>() {
        @Override
        public LMBDocLineVente createFromParcel(Parcel source) {
            return new LMBDocLineVente(source);
        }

        @Override
        public LMBDocLineVente[] newArray(int size) {
            return new LMBDocLineVente[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * No fields of its own are written, so reading the parent's fields completes the object.
     */
    private LMBDocLineVente(Parcel in) {
        super(in);
    }
}
