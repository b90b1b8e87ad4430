/*
 * Builds an SQL condition that keeps client purchases dated between two given days, both included.
 * Both days are fixed as yyyyMMdd text when the filter is built. The stored date is rebuilt from
 * its year, month and day characters before the text comparison.
 */
package fr.zalritia.datas.query.date;

import fr.zalritia.datas.query.AbstractFilter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClientAchatDateFilter extends AbstractFilter {


    private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);

    private String from;
    private String to;

    public ClientAchatDateFilter(Date from, Date to){
        this.from = formatter_yyyyMMdd.format(from);
        this.to = formatter_yyyyMMdd.format(to);
    }

    @Override
    public String generateSqlitePart() {
        String dateCol = "clients_achats.date";
        return "("+dateCol+ " is not null and (substr("+dateCol+",1,4)||substr("+dateCol+",6,2)||substr("+dateCol+",9,2)) between '"+from+"' and '"+to+"')";
    }
}
