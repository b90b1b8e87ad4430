/*
 * Orders clients by creation date, newest first, parsing each client's "date_creation" string with
 * the shared request date formatter.
 */
package fr.zalritia.core.ui.comparator;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class ClientDateComparator implements Comparator<LMBClient> {

    public int compare(LMBClient client1, LMBClient client2){
        SimpleDateFormat formatter =  LMBDateFormatters.getFormatterForRequest();
        try{
            Date date1 = formatter.parse(client1.getDataAsString("date_creation"));
            Date date2 = formatter.parse(client2.getDataAsString("date_creation"));
            // The arguments are swapped so that a later date sorts before an earlier one.
            return date2.compareTo(date1);
        }
        catch (ParseException e){
            // Any unparseable date makes the pair compare as equal, so such a client has no
            // defined position relative to the other.
            e.printStackTrace();
            return 0;
        }
    }

}
