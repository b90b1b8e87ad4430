/*
 * Lists a client's sales tickets in a ListView, one row per LMBVente, showing entry date and time,
 * display id, localized status and an amount. The amount is the sum of the sale's payments from
 * getMontantReglementsFromPayments, not the document's TTC total.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.fichesclient;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.rovercash.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class FichesClientTicketHistoAdapter extends BaseAdapter{
    /**
     * A static formatter shared by every instance; its date-and-time pattern comes from
     * LMBDateFormatters.
     */
    private static SimpleDateFormat formatter = LMBDateFormatters.getDateAndTimeFormatter();


    private LayoutInflater inflater;
    private List<LMBVente> ventes;

    public FichesClientTicketHistoAdapter(LayoutInflater inflater, List<LMBVente> ventes) {
        this.inflater = inflater;
        this.ventes = ventes;
    }

    @Override
    public int getCount() {
        return ventes.size();
    }

    @Override
    public Object getItem(int position) {
        return ventes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows carry no distinct id; every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with a null root, so the layout parameters of the XML root are not applied
        // against the list; a new row is built on every call and convertView is ignored.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_fiche_client_ticket_line, null);
        LMBVente vente = ventes.get(position);

        TextView date = (TextView) view.findViewById(R.id.client_line_date);
        TextView ref = (TextView) view.findViewById(R.id.client_line_ref);
        TextView state = (TextView) view.findViewById(R.id.client_line_state);
        TextView amt = (TextView) view.findViewById(R.id.client_line_amt);

        // The date_saisie value is formatted with the shared date-and-time formatter.
        date.setText(LMBDateDisplay.getDisplayableDate(formatter, vente.getDataAsString("date_saisie")));
        ref.setText(vente.getNiceId());
        state.setText(vente.getDisplayableStatus(parent.getContext()));
        // Shows the total of the payments recorded on the sale, formatted with its currency.
        amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getMontantReglementsFromPayments()));

        return view;
    }
}
