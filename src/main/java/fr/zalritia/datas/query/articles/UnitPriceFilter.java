/*
 * Builds an SQL condition that keeps articles whose unit price lies strictly between optional
 * bounds. The price is tax-included by default, or tax-excluded when ttcMode is false. Either
 * bound may be null to leave that side open, but not both.
 */
package fr.zalritia.datas.query.articles;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.query.AbstractFilter;

import java.math.BigDecimal;

public class UnitPriceFilter extends AbstractFilter{

    private BigDecimal min;
    private BigDecimal max;
    private boolean ttcMode;

    public UnitPriceFilter(BigDecimal min, BigDecimal max) {
        this(min, max, true);
    }

    public UnitPriceFilter(BigDecimal min, BigDecimal max, boolean ttcMode){
        // Only a min greater than max is rejected, so equal bounds are accepted.
        if(min!=null && max!=null && min.compareTo(max) == 1){
            throw new IllegalArgumentException("Maximum requested stock value can't be lower than minimum requested value !");
        }
        if(min==null && max==null){
            throw new NullPointerException("Both minimum and maximum requested price value can't be null !");
        }
        this.min = min;
        this.max = max;
        this.ttcMode = ttcMode;
    }

    @Override
    public String generateSqlitePart() {
        StringBuilder selection = new StringBuilder("(");

        // The and joiner is needed only when both bounds are present. With min 5 and max null the
        // result is ((articles.pu_ttc>5)); with both bounds set it is ((articles.pu_ttc>min and
        // articles.pu_ttc<max)), with numbers formatted by DisplayUtils.
        boolean occurred = min!=null && max!=null ;

        selection.append("(");
        if(min!=null) {
            selection.append("articles");
            selection.append(".");
            selection.append(ttcMode ? "pu_ttc" : "pu_ht");
            selection.append(">");
            // The BigDecimal is turned into a float before formatting, so any precision beyond a
            // float is lost in the SQL text.
            selection.append(DisplayUtils.formatFloat(min.floatValue()));
        }
        if(occurred) {
            selection.append(" ");
            selection.append("and");
            selection.append(" ");
        }
        if(max !=null) {
            selection.append("articles");
            selection.append(".");
            selection.append(ttcMode ? "pu_ttc" : "pu_ht");
            selection.append("<");
            selection.append(DisplayUtils.formatFloat(max.floatValue()));
        }
        selection.append(")");
        selection.append(")");
        return selection.toString();
    }
}
