/*
 * Builds an SQL condition that keeps articles whose stock in at least one of five stock columns
 * lies in a range. The value must be above min and, unless max is the INFINITE sentinel, below
 * max. Both bounds are exclusive.
 */
package fr.zalritia.datas.query.articles;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.query.AbstractFilter;

public class InStockFilter extends AbstractFilter{

    private float min;
    private float max;

    /**
     * Marks that there is no upper bound. A max of exactly -1 given to the three-argument
     * constructor is also read as unbounded.
     */
    private static final int INFINITE = -1;

    public InStockFilter(){
        this(0);
    }

    public InStockFilter(float min){
        this(min, INFINITE);
    }

    public InStockFilter(float min,float max){
        // Rejects an inverted range except when max is the sentinel, so new InStockFilter(5) is
        // accepted even though -1 < 5.
        if(max<min && max!=INFINITE){
            throw new IllegalArgumentException("Maximum requested stock value can't be lower than minimum requested value !");
        }
        this.min = min;
        this.max = max;
    }

    @Override
    public String generateSqlitePart() {
        String[] cols = new String[]{"stock1", "stock2", "stock3", "stock4", "stock5"};

        StringBuilder selection = new StringBuilder("(");
        // Each column gives one parenthesised term, and the terms are joined by or. For example,
        // min 0 and max 10 give ((articles.stock1>0 and articles.stock1<10) or ... or
        // (articles.stock5>0 and articles.stock5<10)), with the numbers written by DisplayUtils.
        for (int i= 0 ; i < cols.length ; i++) {
            String col = cols[i];
            selection.append("(");
            selection.append("articles");
            selection.append(".");
            selection.append(col);
            selection.append(">");
            selection.append(DisplayUtils.formatFloat(min));
            if(this.max!=INFINITE) {
                selection.append(" ");
                selection.append("and");
                selection.append(" ");
                selection.append("articles");
                selection.append(".");
                selection.append(col);
                selection.append("<");
                selection.append(DisplayUtils.formatFloat(max));
            }
            selection.append(")");
            if (i < cols.length - 1) {
                selection.append(" ");
                selection.append("or");
                selection.append(" ");
            }
        }
        selection.append(")");
        return selection.toString();
    }

}
