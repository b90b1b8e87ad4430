/*
 * Backs the list of held sales shown on the WaitingTickets screen. getView inflates a new row for
 * each sale and fills it with the entry date, TTC total, seller pseudo, client name and ticket id.
 * A details toggle expands or collapses a hidden line and rotates its arrow. A delete button is
 * wired only when the seller's rights allow it and the sale has no payments. Confirming deletion
 * in a YesNoPopup removes the sale from ListVentesHolder and from the active database, then asks
 * the WaitingTickets activity to reload its list.
 */
package fr.zalritia.rovercash.phone.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.phone.ui.activity.WaitingTickets;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter pour la liste des tickets en attente
 *
 */
public class WaitingTicketsAdapter extends BaseAdapter {

    /**
     * Backing list kept by reference; getCount, getItem, getItemId and the click handlers all
     * index into this same list by position.
     */
    private List<LMBVente> ventes;
    /**
     * Parses the stored date_saisie text; its pattern comes from LMBDateFormatters.
     */
    private SimpleDateFormat dateTimeFormatter = LMBDateFormatters.getDateAndTimeFormatter();
    /**
     * Display pattern where kk is the 1–24 hour of day, so a time just after midnight shows as
     * 24:05:00 rather than 00:05:00.
     */
    private SimpleDateFormat frenchDateFormatter = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
    private LayoutInflater inflater;
    private Activity activity;

    public WaitingTicketsAdapter(Activity activity, List<LMBVente> list) {
        this.ventes = list;
        this.activity = activity;
        inflater = activity.getLayoutInflater();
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
        // Row id is the sale's database key, so an id follows the sale rather than its position.
        return ventes.get(position).getKeyValue();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and every call inflates a new row, so the listeners below only
        // ever capture this row's views.
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_waiting_tickets, parent, false);

        final LMBVente vente = ventes.get(position);

        TextView dateHeure = (TextView) view.findViewById(R.id.date_heure);
        TextView montant = (TextView) view.findViewById(R.id.montant);

        /*
         * On défini la date et l'heure du ticket dans la liste avec la bonne date
         * La date par défaut doit être jj/mm/aaaa + l'heure standard
         */
        try {
            // A date that fails to parse is swallowed by the empty catch, and the field keeps its
            // layout text.
            Date date = dateTimeFormatter.parse(vente.getDataAsString("date_saisie"));
            dateHeure.setText(frenchDateFormatter.format(date));
        } catch (ParseException e) {
        }
        // toPlainString avoids scientific notation, e.g. a total of 1.5E+2 displays as 150.
        montant.setText(vente.getTTCSumAmt(true).toPlainString() + " €");

        TextView vendeur = (TextView) view.findViewById(R.id.waiting_ticket_vendeur);
        vendeur.setText(CommonsCore.getResourceString(R.string.tea_vendeur) + " : " + vente.getVendeur().getDataAsString("pseudo"));

        TextView client = (TextView) view.findViewById(R.id.waiting_ticket_client);
        client.setText(vente.getClient().getDataAsString("nom_complet"));

        TextView ticket = (TextView) view.findViewById(R.id.waiting_ticket_number);
        ticket.setText(vente.getNiceId());

        final View hiddenLine = (View) view.findViewById(R.id.wtickets_hidden_line);
        View details = view.findViewById(R.id.details);
        final View detailsImg = view.findViewById(R.id.details_img);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A height of 0 counts as collapsed: the line expands to 40dp converted to pixels
                // and the arrow turns from 0 to 90 degrees; any other height collapses it and
                // turns the arrow back.
                if (hiddenLine.getLayoutParams().height == 0) {
                    LMBPhoneActivity.expand(hiddenLine, (int) DisplayUtils.convertDpToPixel(40, activity));
                    LMBPhoneActivity.rotate(detailsImg, 0, 90);
                } else {
                    LMBPhoneActivity.collapse(hiddenLine);
                    LMBPhoneActivity.rotate(detailsImg, 90, 0);
                }

            }
        });
        View deleteTicket = (View) view.findViewById(R.id.delete);

        // Deletion needs both the seller's right and an empty payment list; otherwise the button
        // gets no listener and its icon is hidden.
        if (vente.getVendeur().canAdminDeleteTicket() && vente.getPayments().getPaymentsList().size() == 0) {
            deleteTicket.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The sale is fetched again by position when the click happens, not taken from
                    // the value captured at bind time.
                    LMBVente vente = ventes.get(position);

                    final String text = CommonsCore.getResourceString(R.string.delete_this_ticket) + " " + vente.getNiceId() + " ?";
                    final YesNoPopup popup = new YesNoPopup(activity, text);
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean choice) {
                            if (choice) {
                                // suppression du ticket
                                LMBVente vente = ventes.get(position);
                                // Removal happens in memory first, then in the database, then the
                                // list is rebuilt; the cast requires the adapter to have been
                                // built with a WaitingTickets activity.
                                ListVentesHolder.getInstance().removeVente(vente);
                                LMBQueryExecutor.deleteInActiveDatabase(vente);
                                ((WaitingTickets) activity).refreshWaitingTicketList();
                            }
                        }
                    });
                    popup.show();
                }
            });

        } else {
            // on cache le bouton
            View img = view.findViewById(R.id.delete_img);
            img.setVisibility(View.GONE);
        }

        return view;
    }

}
