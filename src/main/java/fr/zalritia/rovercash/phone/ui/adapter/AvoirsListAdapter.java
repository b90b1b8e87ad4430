/*
 * Backs a list of a client's LMBClientAvoir entries with a header row at index 0 followed by one
 * row per entry, so every index into the list is shifted by one. Each row is inflated fresh and
 * filled with the day part of the date, the readable id, a status label, and the amount rounded to
 * two decimals with the currency string.
 */
package fr.zalritia.rovercash.phone.ui.adapter;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBClientAchat;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.rovercash.R;

import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AvoirsListAdapter extends BaseAdapter {

    private SimpleDateFormat formatter;
    private SimpleDateFormat formatterDay;
    private List<LMBClientAvoir> list;
    private LayoutInflater inflater;

    public AvoirsListAdapter(List<LMBClientAvoir> list, LayoutInflater inflater) {
        formatter = LMBDateFormatters.getDateAndTimeFormatter();
        formatterDay = LMBDateFormatters.getDateFormatter();
        this.list = list;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // The extra row is the header at position 0.
        return list.size()+1;
    }

    @Override
    public Object getItem(int i) {
        Object res;
        try{
            // Position 0 gives index -1, which throws, so the catch returns an empty
            // LMBClientAchat instead; any other out-of-range index ends the same way.
            res = this.list.get(i-1);
        } catch (Exception e){
            res = new LMBClientAchat();
        }

        return res;
    }

    @Override
    public long getItemId(int i) {
        // Stays -1 for the header row and for any index the list cannot serve.
        long res = -1;
        try{
            res = this.list.get(i-1).getKeyValue();
        } catch (Exception e){

        }
        return res;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int i, View cView, ViewGroup viewGroup) {
        // A new row is inflated on every call, and cView is never reused.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_avoirs_client, viewGroup, false);
        TextView col_date = (TextView) view.findViewById(R.id.avoir_date);
        TextView col_designation = (TextView) view.findViewById(R.id.avoir_designation);
        TextView col_state = (TextView) view.findViewById(R.id.avoir_state);
        TextView col_montant = (TextView) view.findViewById(R.id.avoir_montant);

        // The header row keeps the layout's own texts and only turns them bold.
        if(i == 0){
            col_date.setTypeface(null, Typeface.BOLD);
            col_designation.setTypeface(null, Typeface.BOLD);
            col_state.setTypeface(null, Typeface.BOLD);
            col_montant.setTypeface(null, Typeface.BOLD);
        } else {
            LMBClientAvoir avoir = this.list.get(i-1);
            String state = avoir.getDataAsString("statut");
            String dateStr = avoir.getDataAsString("date");
            // The last three characters are dropped before parsing with the date-and-time
            // formatter; if parsing fails, the trimmed string is shown as is.
            dateStr = dateStr.substring(0, dateStr.length()-3);
            Date date = null;
            try {
                date = formatter.parse(dateStr);
                col_date.setText(formatterDay.format(date));
            } catch (ParseException e) {
                col_date.setText(dateStr);
            }
            col_designation.setText(avoir.getNiceId());
            // state is used as a regular expression matched against "0", so a status of "0" shows
            // "Dispo", while e.g. "1" shows the used label.
            col_state.setText("0".matches(state) ? "Dispo" : "Utilis\u00e9");
            // Rounds half up to two places, e.g. 12.345 becomes 12.35, before the currency is
            // appended.
            col_montant.setText(Html.fromHtml(avoir.getDataAsBigDecimal("montant").setScale(2, RoundingMode.HALF_UP).toPlainString()+" "+ CommonsCore.getResourceString(R.string.devise)));
        }

        return view;
    }
}
