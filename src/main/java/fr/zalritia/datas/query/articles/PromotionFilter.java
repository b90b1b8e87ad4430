/*
 * Gives a fixed SQL condition that selects discounted articles: those with a positive crossed-out
 * price that differs from the current price. The filter holds no state of its own, and writing to
 * or reading from a Parcel is handed to the parent class.
 */
package fr.zalritia.datas.query.articles;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.query.AbstractFilter;

public class PromotionFilter extends AbstractFilter {

    public PromotionFilter(){
    }


    @Override
    public String generateSqlitePart() {
        return "articles.pu_ttc_barre is not null and articles.pu_ttc_barre>0 and articles.pu_ttc_barre != articles.pu_ttc";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Lets Android rebuild the filter from a Parcel through the protected constructor, which only
     * calls the parent's Parcel constructor.
     */
    public static final Parcelable.Creator<PromotionFilter> CREATOR = new Parcelable.Creator<PromotionFilter>() {
        @Override
        public PromotionFilter createFromParcel(Parcel source) {
            return new PromotionFilter(source);
        }

        @Override
        public PromotionFilter[] newArray(int size) {
            return new PromotionFilter[size];
        }
    };

    protected PromotionFilter(Parcel in) {
        super(in);
    }

}
