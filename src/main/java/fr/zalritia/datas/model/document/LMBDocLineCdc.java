/*
 * Document line that adds a delivered quantity, qty_livree, beside the quantity held by
 * LMBDocLineStandard. It persists the parent map plus qte_livree as formatted text. It parcels the
 * float after the parent data and reads it back in the same order.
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

public class LMBDocLineCdc extends LMBDocLineStandard
{
    /**
     * Map key under which completeMapForPersistency stores the delivered quantity.
     */
    public static final String QTE_LIVREE       = "qte_livree";
    private float qty_livree;

    /**
     * qty goes to the parent as the line quantity; qty_livree is stored separately in this class.
     */
    public LMBDocLineCdc(LMArticle article, BigDecimal prix, float qty, float qty_livree, LMBRemise remise, String commentaire, List<LMTaxe> taxes)
    {
        super(article, prix, qty, remise, commentaire, taxes);
        this.qty_livree = qty_livree;
    }

    public LMBDocLineCdc(LMArticle article, BigDecimal prix, float qty, float qty_livree, LMBRemise remise, String commentaire)
    {
        // Taxes are read from the article, so article must not be null here.
        super(article, prix, qty, remise, commentaire, article.getTaxes());
        this.qty_livree = qty_livree;
    }

    public float getQteLivree(){
        return qty_livree;
    }

    public void setQtyLivree(float qty){
        qty_livree = qty;
    }

    @Override
    public Map<String, Object> completeMapForPersistency(LMDocument document, Map<String, Object> datas){
        // The parent map is filled first, so qte_livree is added after the parent entries and
        // would replace one with the same key.
        datas = super.completeMapForPersistency(document, datas);
        datas.put(QTE_LIVREE, DisplayUtils.formatFloat(qty_livree));
        return datas;
    }


    /**-----------------------------Parceable----------------------------------------------------
     * Permet la passation d'objet d'une {@link Activity} à une autre
     **/
    public static final Creator<LMBDocLineCdc> CREATOR = new Creator<LMBDocLineCdc>() {
        @Override
        public LMBDocLineCdc createFromParcel(Parcel in) {
            return new LMBDocLineCdc(in);
        }

        @Override
        public LMBDocLineCdc[] newArray(int size) {
            return new LMBDocLineCdc[size];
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
        // Appended after the parent data and read back at the same point in the Parcel
        // constructor.
        dest.writeFloat(qty_livree);
    }
    private LMBDocLineCdc(Parcel in) {
        super(in);
        // Reads the float last, matching writeToParcel.
        this.qty_livree = in.readFloat();
    }
    /** ________________________________FIN Parcelable_______________________________________**/
}
