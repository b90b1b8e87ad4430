/*
 * Lists a client's purchased articles in a ListView, one row per LMBClientAchat, showing date,
 * quantity, article label and TTC amount. For each row, getView also asks MetaFront for the sale
 * whose id matches the purchase's id_doc. When the callback returns such a sale, its ticket
 * reference is written into the row.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.fichesclient;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBClientAchat;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.rovercash.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class FichesClientArticleHistoAdapter extends BaseAdapter{
    /**
     * A static formatter shared by every instance; its date-and-time pattern comes from
     * LMBDateFormatters.
     */
    private static SimpleDateFormat formatter = LMBDateFormatters.getDateAndTimeFormatter();

    private LayoutInflater inflater;
    private List<LMBClientAchat> achats;

    public FichesClientArticleHistoAdapter(LayoutInflater inflater, List<LMBClientAchat> achats){
        this.inflater = inflater;
        this.achats = achats;
    }

    @Override
    public int getCount() {
        return achats.size();
    }

    @Override
    public Object getItem(int position) {
        return achats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows carry no distinct id; every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_fiche_client_article_line, parent, false);
        LMBClientAchat achat = achats.get(position);

        TextView date = (TextView) view.findViewById(R.id.client_line_date);
        TextView qty = (TextView) view.findViewById(R.id.client_line_qte);
        TextView lib = (TextView) view.findViewById(R.id.client_line_des);
        TextView amt = (TextView) view.findViewById(R.id.client_line_amt);
        TextView refTicket = (TextView) view.findViewById(R.id.client_line_ref);
        // Placeholder text shown until the sale lookup supplies a ticket reference, and kept if
        // the lookup finds none.
        refTicket.setText(CommonsCore.getResourceString(R.string.no_one));

        // The stored date string is turned into display text through the shared formatter.
        String dateToDisplay = LMBDateDisplay.getDisplayableDate(formatter, achat.getDataAsString("date"));

        date.setText(dateToDisplay);
        qty.setText(achat.getDataAsString("qte"));
        lib.setText(achat.getDataAsString("lib_article"));
        amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(achat.getDataAsBigDecimal("montant_ttc")));

        // The filter is a where clause built from id_doc, so id_doc 42 gives "ventes.id_vente =
        // 42". The callback writes to the refTicket view of this row, which the closure captures.
        MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
            @Override
            public void callback(List<LMBVente> result) {
                // Keep the default text when no matching sale exists
                if (result != null && !result.isEmpty()) {
                    refTicket.setText(result.get(0).getDataAsString("ref_ticket"));
                }
            }
        }, LMBVente.class, "ventes.id_vente = " + achat.getDataAsString("id_doc"));
        return view;
    }
}
