/*
 * Orders cash register controls and cash movements by time, so that a mixed list of both can be
 * sorted chronologically. Each object's timestamp is read from its "date" key if it is a control,
 * or from "date_move" if it is a movement. Both strings are parsed with the shared request date
 * formatter, and the two resulting Dates are compared.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.utils;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.datas.model.LMBMetaModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class CaisseMouvsCtrlsComparator implements Comparator<LMBMetaModel> {

    @Override
    public int compare(LMBMetaModel o1, LMBMetaModel o2) {
        int toRet = 0;

        // Fetched anew on each comparison and used for both parses.
        SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();

        // The four branches cover every pairing of control and movement; only the keys read differ
        // between them.
        if(o1 instanceof LMBCaisseControle && o2 instanceof LMBCaisseControle){
            LMBCaisseControle ctrl1 = (LMBCaisseControle) o1;
            LMBCaisseControle ctrl2 = (LMBCaisseControle) o2;
            try {
                Date date1 = formatter.parse(ctrl1.getDataAsString("date"));
                Date date2 = formatter.parse(ctrl2.getDataAsString("date"));
                // Negative when the first object is earlier, so sorting puts the oldest first.
                toRet = date1.compareTo(date2);
            } catch (ParseException e) {

            }
        } else if(o1 instanceof LMBCaisseControle && o2 instanceof LMBCaisseMouvement) {
            LMBCaisseControle ctrl1 = (LMBCaisseControle) o1;
            LMBCaisseMouvement mouv2 = (LMBCaisseMouvement) o2;
            try {
                Date date1 = formatter.parse(ctrl1.getDataAsString("date"));
                Date date2 = formatter.parse(mouv2.getDataAsString("date_move"));
                toRet = date1.compareTo(date2);
            } catch (ParseException e) {

            }
        } else if(o1 instanceof LMBCaisseMouvement && o2 instanceof LMBCaisseControle) {
            LMBCaisseMouvement mouv1 = (LMBCaisseMouvement) o1;
            LMBCaisseControle ctrl2 = (LMBCaisseControle) o2;
            try {
                Date date1 = formatter.parse(mouv1.getDataAsString("date_move"));
                Date date2 = formatter.parse(ctrl2.getDataAsString("date"));
                toRet = date1.compareTo(date2);
            } catch (ParseException e) {

            }
        } else if(o1 instanceof LMBCaisseMouvement && o2 instanceof LMBCaisseMouvement) {
            LMBCaisseMouvement mouv1 = (LMBCaisseMouvement) o1;
            LMBCaisseMouvement mouv2 = (LMBCaisseMouvement) o2;
            try {
                Date date1 = formatter.parse(mouv1.getDataAsString("date_move"));
                Date date2 = formatter.parse(mouv2.getDataAsString("date_move"));
                toRet = date1.compareTo(date2);
            } catch (ParseException e) {

            }
        }

        // Stays 0 when either date fails to parse or when an object is neither a control nor a
        // movement, so such pairs sort as equal.
        return toRet;
    }
}
