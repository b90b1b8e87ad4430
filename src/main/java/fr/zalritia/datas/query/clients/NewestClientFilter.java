/*
 * Builds an SQL condition that keeps clients created within the last daysDelay days, today
 * included, with seven days by default. The window is taken from the current date each time the
 * SQL is generated.
 */
package fr.zalritia.datas.query.clients;

import fr.zalritia.datas.query.AbstractFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NewestClientFilter  extends AbstractFilter {

    private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);
    private static final int DEFAULT_NEWEST_DELAY = 7;

    private int daysDelay;

    public NewestClientFilter(){
        this(DEFAULT_NEWEST_DELAY);
    }

    public NewestClientFilter(int daysRange){
        this.daysDelay = daysRange;
    }

    @Override
    public String generateSqlitePart() {
        Calendar cal = Calendar.getInstance();
        String to = formatter_yyyyMMdd.format(cal.getTime());
        // Stepping the calendar back by daysDelay days gives the lower bound. With the default of
        // 7, the range covers eight calendar days because between includes both ends.
        cal.add(Calendar.DAY_OF_YEAR, -daysDelay);
        String from = formatter_yyyyMMdd.format(cal.getTime());
        String dateCol = "clients.date_creation";
        return "("+dateCol+ " is not null and (substr("+dateCol+",1,4)||substr("+dateCol+",6,2)||substr("+dateCol+",9,2)) between '"+from+"' and '"+to+"')";
    }

}
