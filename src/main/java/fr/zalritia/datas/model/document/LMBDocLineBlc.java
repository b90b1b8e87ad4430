/*
 * Document line that adds an ordered quantity on top of LMBDocLineStandard, with the bought
 * quantity passed to the parent as the line quantity. Persistence fills the parent map first and
 * then adds qte_commandee as formatted text. Parcelling appends the float after the parent data
 * and reads it back at the same point. getLinePtsFidelity derives loyalty points from the article
 * and the line quantity.
 */
package fr.zalritia.datas.model.document;

import android.os.Parcel;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class LMBDocLineBlc extends LMBDocLineStandard
{
    /**
     * Map key for the ordered quantity written by completeMapForPersistency.
     */
    public static final String QTE_COMMANDEE    = "qte_commandee";
    public static final String QTE_ACHETEE      = "qte";
    private float qty_commandee;

    /**
     * qty_acheté goes to the parent as the line quantity, while qty_commandee is kept in this
     * class.
     */
    public LMBDocLineBlc(LMArticle article, BigDecimal prix, float qty_commandee, float qty_acheté, LMBRemise remise, String commentaire, List<LMTaxe> taxes)
    {
        super(article, prix, qty_acheté, remise, commentaire, taxes);
        this.qty_commandee = qty_commandee;
    }
    public LMBDocLineBlc(LMArticle article, BigDecimal prix, float qty_commandee, float qty_acheté, LMBRemise remise, String commentaire)
    {
        // Taxes come from article.getTaxes(), so article must not be null for this constructor.
        super(article, prix, qty_acheté, remise, commentaire, article.getTaxes());
        this.qty_commandee = qty_commandee;
    }

    public float getQtyCommandee()
    {
        return qty_commandee;
    }

    public void setQtyCommandee(float qty_commandee)
    {
        this.qty_commandee = qty_commandee;
    }

    @Override
    public Map<String, Object> completeMapForPersistency(LMDocument document, Map<String, Object> datas){
        // Parent fields are filled first, then the ordered quantity is added as text formatted by
        // DisplayUtils.formatFloat.
        datas = super.completeMapForPersistency(document, datas);
        datas.put(QTE_COMMANDEE, DisplayUtils.formatFloat(qty_commandee));
        return datas;
    }

    public float getLinePtsFidelity(){
        // Multiplies the article's gain_pts_fidelite value by getQuantity(); for example, 2.5
        // points per unit and a quantity of 3 give 7.5. The ordered quantity plays no part.
        return getArticle().getDataAsFloat("gain_pts_fidelite") * getQuantity();
    }




    /**-----------------------------Parceable----------------------------------------------------
     * Permet la passation d'objet d'une {@link Activity} à une autre
     **/
    public static final Creator<LMBDocLineBlc> CREATOR = new Creator<LMBDocLineBlc>() {
        @Override
        public LMBDocLineBlc createFromParcel(Parcel in) {
            return new LMBDocLineBlc(in);
        }

        @Override
        public LMBDocLineBlc[] newArray(int size) {
            return new LMBDocLineBlc[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the parent data; the Parcel constructor reads it at the same point, so
        // both orders must change together.
        dest.writeFloat(this.qty_commandee);
    }
    private LMBDocLineBlc(Parcel in) {
        super(in);
        this.qty_commandee = in.readFloat();
    }
    /** ________________________________FIN Parcelable_______________________________________**/
}
