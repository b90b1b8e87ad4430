/*
 * Lists the sales on hold from ListVentesHolder and, after a confirmation popup, makes the tapped
 * one the current sale and opens TicketClient. Before the switch, a current sale with lines is put
 * on hold. The chosen sale gets the current seller, is queued for a database update and is taken
 * off the on-hold list. This screen then finishes.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.phone.ui.adapter.WaitingTicketsAdapter;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.List;

public class WaitingTickets extends LMBPhoneActivity {

    private ListView list;

    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_waiting_tickets, parent, false);
        list = layout.findViewById(R.id.list);
        refreshWaitingTicketList();
        return layout;
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        return null;
    }

    /**
     * The adapter is rebuilt from the holder's current on-hold list, and the click listener is
     * attached again on each call.
     */
    public void refreshWaitingTicketList() {
        list.setAdapter(new WaitingTicketsAdapter(this, ListVentesHolder.getInstance().getList()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int p, long id) {
                // This read only serves the prompt text. The confirm callback fetches item p again
                // from the adapter.
                LMBVente newVente = (LMBVente) list.getAdapter().getItem(p);

                String text = new StringBuilder(CommonsCore.getResourceString(R.string.recharge_ticket)).append(" ").append(newVente.getNiceId()).append(" ?").toString();

                YesNoPopup popup = new YesNoPopup(WaitingTickets.this, text);
                popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean confirmed) {
                        if (confirmed) {
                            LMBVente newVente = (LMBVente) list.getAdapter().getItem(p);

                            // An empty current sale is dropped rather than put on hold, so empty
                            // tickets never pile up in the list.
                            if (!ListVentesHolder.getInstance().getCurrentVente().isEmpty()) {
                                LMBVente oldVente = ListVentesHolder.getInstance().getCurrentVente();
                                ListVentesHolder.getInstance().addVente(oldVente);
                            }
                            newVente.setVendeur(ListVendeursHolder.getInstance().getCurrent());
                            MetaFront.queueUpdateOperation(newVente, false);
                            // The chosen sale is removed from the on-hold list before it becomes
                            // current, so it is never both waiting and current.
                            ListVentesHolder.getInstance().removeVente(newVente);
                            ListVentesHolder.getInstance().setCurrentVente(newVente);
                            Intent intent = new Intent(WaitingTickets.this, TicketClient.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                            // Finishing removes this screen from the back stack, so leaving
                            // TicketClient does not return to this list.
                            finish();
                        }
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    protected LinearLayout getFooterLayout() {
        return null;
    }

    @Override
    protected UserAction getHeaderUserAction() {
        return new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction userAction, Context context, ViewGroup parentView) {
                // The header back action goes through onBackPressed, the same path as the system
                // back key.
                WaitingTickets.this.onBackPressed();
            }
        }).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL);
    }
}
