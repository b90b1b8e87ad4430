/*
 * Lists the sales that are on hold and lets the cashier reload one of them as the current
 * document. refreshWaitingTicketList asks MetaFront for LMBVente records whose status is
 * 'enattente', excluding the sale currently open, and fills the list when the callback arrives.
 * Picking a row opens a yes/no confirmation. Confirming calls
 * CurrentDocumentHolder.requestNewDocument without forcing; if the holder reports that the current
 * document already has payment methods or lines, a second confirmation repeats the request with
 * force enabled. The popup closes once a switch is requested; a "no" at any step leaves it open.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.adapter.WaitingTicketListAdapter;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.ArrayList;
import java.util.List;

public class PopUpWaitingTickets extends Activity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_wait_ticket);

        // A release or cancel outside popup_ins closes the popup with a fade; every touch on the
        // outer area is consumed.
        findViewById(R.id.popup_ext).setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                View ins = findViewById(R.id.popup_ins);
                if ((event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                    if (event.getX() < ins.getX() || event.getX() > ins.getX() + ins.getWidth() ||
                            event.getY() < ins.getY() || event.getY() > ins.getY() + ins.getHeight()) {
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                        finish();
                    }
                }

                return true;

            }
        });

        findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The list has no adapter until the asynchronous query returns, so taps before then select
        // nothing.
        listView = (ListView) findViewById(R.id.waiting_ticket_list);
        refreshWaitingTicketList();
    }

    /**
     * The query condition embeds the current document's key, so a current document must exist
     * whenever this runs; the open sale is excluded so it cannot be reloaded onto itself.
     */
    public void refreshWaitingTicketList() {
        MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
            @Override
            public void onNothingFound() {
                // An empty result is routed through callback with an empty list, so the adapter is
                // still replaced and an older list does not linger.
                callback(new ArrayList<LMBVente>(0));
            }

            @Override
            public void callback(final List<LMBVente> result) {
                listView.setAdapter(new WaitingTicketListAdapter(PopUpWaitingTickets.this, result));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onVenteSelected(position);
                    }
                });
            }
        }, LMBVente.class, "ventes.vente_statut='enattente' AND ventes.id_vente<>"+CurrentDocumentHolder.getInstance().getCurrentDocument().getKeyValue());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The position comes from the list's own adapter, whose getItem must return an LMBVente for
     * the cast to succeed.
     */
    private void onVenteSelected(int position) {

        final LMBVente vente = (LMBVente) listView.getAdapter().getItem(position);

        YesNoPopup popup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.recharge_ticket) + " " + vente.getNiceId() + " ?");
        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes) {
                    // false asks the holder not to replace a document that needs confirmation; the
                    // returned Result says which warning, if any, to show.
                    CurrentDocumentHolder.Result result = CurrentDocumentHolder.getInstance().requestNewDocument(vente, false);
                    if (result == CurrentDocumentHolder.Result.REQUEST_CONFIRMATION_HAS_PAY_METHS) {

                        YesNoPopup popup = new YesNoPopup(PopUpWaitingTickets.this,CommonsCore.getResourceString(R.string.warning_current_doc_has_paymeths));
                        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean yes) {
                                if(yes) {
                                    // The second request passes true to replace the current
                                    // document despite its existing payments or lines.
                                    CurrentDocumentHolder.getInstance().requestNewDocument(vente, true);
                                    onBackPressed();
                                }
                            }
                        });
                        popup.show();
                    } else if (result == CurrentDocumentHolder.Result.REQUEST_CONFIRMATION_HAS_DOC_LINES){
                        YesNoPopup popup = new YesNoPopup(PopUpWaitingTickets.this,CommonsCore.getResourceString(R.string.warning_current_doc_has_doclines));
                        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean yes) {
                                if(yes) {
                                    CurrentDocumentHolder.getInstance().requestNewDocument(vente, true);
                                    onBackPressed();
                                }
                            }
                        });
                        popup.show();
                    } else {
                        // No confirmation was required, so the switch has already been requested
                        // and the popup just closes.
                        onBackPressed();
                    }

                }
            }
        });
        popup.show();
    }
}
