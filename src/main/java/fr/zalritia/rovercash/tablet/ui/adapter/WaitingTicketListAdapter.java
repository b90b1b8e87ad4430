/*
 * Lists a popup's waiting sales, one freshly inflated row per sale, showing the creation date,
 * reference, customer full name, seller pseudo and total with currency. A delete button is wired
 * only when the current seller may delete tickets and the sale has no payments. After a yes in a
 * confirmation popup, the sale is queued for deletion and the owning popup reloads its list.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpWaitingTickets;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.List;

public class WaitingTicketListAdapter extends BaseAdapter {
    private PopUpWaitingTickets popupWaitingTicket;
    /**
     * Held by reference: the adapter only reads it, so the count and the items follow whatever
     * list the popup passed in.
     */
    private List<LMBVente> ventes;

    private LayoutInflater inflater;
    public WaitingTicketListAdapter(PopUpWaitingTickets popupWaitingTicket, List<LMBVente> ventes){
        this.ventes = ventes;
        this.popupWaitingTicket = popupWaitingTicket;

        inflater = (LayoutInflater) this.popupWaitingTicket.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
        // Ids are the sales' key values, so they stay tied to a sale even if the list order
        // changes.
        return ventes.get(position).getKeyValue();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LinearLayout view;

        // A new row is inflated on every call, so each binding starts from the layout defaults.
        view = (LinearLayout) inflater.inflate(R.layout.object_wait_ticket_line, parent, false);


        final LMBVente vente = ventes.get(position);

        TextView date = (TextView) view.findViewById(R.id.wait_ticket_date);
        date.setText(LMBDateDisplay.getDisplayableDateFormatted(vente.getCreationDate()));

        TextView num = (TextView) view.findViewById(R.id.wait_ticket_num);
        num.setText(vente.getNiceId());

        TextView client = (TextView) view.findViewById(R.id.wait_ticket_client);
        client.setText(vente.getClient().getDataAsString("nom_complet"));

        TextView vendeurTxtView = (TextView) view.findViewById(R.id.wait_ticket_vendeur);
        vendeurTxtView.setText(vente.getVendeur().getDataAsString("pseudo"));

        TextView montant = (TextView) view.findViewById(R.id.wait_ticket_montant);
        montant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getTTCSumAmt(true)));

        // The current seller is read at every bind, so a change of seller takes effect the next
        // time rows are drawn.
        final LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();

        // With no current seller, the delete button keeps its layout visibility and gets no click
        // listener.
        if (vendeur != null) {
            View deleteTicket = view.findViewById(R.id.wait_ticket_delete);
            // Both conditions are required; for example, a sale with one recorded payment hides
            // the button even for a seller allowed to delete.
            if (vendeur.canAdminDeleteTicket() && vente.getPayments().getPaymentsList().size() == 0) {
                deleteTicket.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        final YesNoPopup popup = new YesNoPopup(v.getContext(),
                                                                CommonsCore.getResourceString(R.string.delete_this_ticket)+" "+vente.getNiceId()+" ?");
                                                        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                                                            @Override
                                                            public void onPopupValidated(boolean yes) {
                                                                // Declining leaves everything unchanged. On yes, the
                                                                // sale is queued for deletion through MetaFront and
                                                                // not removed from ventes here; the popup's refresh
                                                                // rebuilds the list.
                                                                if (yes) {
                                                                    MetaFront.queueDeleteOperation(vente);
                                                                    popupWaitingTicket.refreshWaitingTicketList();
                                                                }
                                                            }
                                                        });
                                                        popup.show();
                                                    }
                                                }
                );
            } else {
                deleteTicket.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
