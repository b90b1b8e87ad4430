/*
 * Lists the sales on hold as tiles in a grid, leaving out the document currently open, and lets
 * the user delete or recall each one. refreshWaintingTickets queries sales with status "enattente"
 * whose id differs from the current document's, reverses the result and binds it to the grid
 * adapter. Each tile has a delete and a recall icon; tapping one swaps the option bar for a
 * confirm button, and tapping elsewhere on the tile restores the bar. A confirmed delete queues a
 * delete operation, reloads the list and may offer to delete all remaining tickets. A recall asks
 * the current document holder to switch to that sale, confirming first when the open document
 * already has payments or lines.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.datas.query.UnlikeValuable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;

import java.util.Collections;
import java.util.List;

public class PhoneWaitingTickets extends Activity {

    /**
     * The last list loaded, kept so the bulk-delete prompt can queue a delete for every ticket in
     * it.
     */
    private List<LMBVente> waitingTickets;
    private GridView grid;
    private View noResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_wainting_tickets_activity);

        findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        grid = findViewById(R.id.p_wainting_grid);
        noResult = findViewById(R.id.no_result);

        refreshWaintingTickets();
    }

    /**
     * Counts single deletions since the last bulk-delete prompt; the prompt's answer resets it to
     * 0.
     */
    private int deletedTicket = 0;
    private void askFullDelete(){
        // The bulk prompt appears only once at least four tickets have been deleted one by one and
        // more than one ticket is still in the list.
        if(deletedTicket>=4 && waitingTickets.size()>1){
            PhoneYesNoPopup popup = new PhoneYesNoPopup(this, CommonsCore.getResourceString(R.string.delete_all_waiting_tic));
            popup.setCancelable(false);
            popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    // Only a yes queues the deletions, but either answer resets the counter and
                    // reloads the grid.
                    if(yes){
                        for (LMBVente vente : waitingTickets) {
                            MetaFront.queueDeleteOperation(vente);
                        }
                    }
                    deletedTicket = 0;
                    refreshWaintingTickets();
                }
            });
            popup.show();
        }
    }

    private void refreshWaintingTickets() {
        // Requires a current document, because its key is dereferenced to build the exclusion
        // filter.
        Long currentId = CurrentDocumentHolder.getInstance().getCurrentDocument().getKeyValue();

        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("vente_statut", new UniqueValuable("enattente")));
        // Excludes the sale already open, so it cannot be recalled onto itself or deleted from
        // here.
        searchEngine.addFilter(new ColumnFilter("id_vente", new UnlikeValuable(currentId.longValue())));

        MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {

            @Override
            public void onNothingFound() {
                super.onNothingFound();
                noResult.setVisibility(View.VISIBLE);
                grid.setVisibility(View.GONE);
            }

            @Override
            public void callback(List<LMBVente> ventes) {
                waitingTickets = ventes;
                // Reversed in place, and waitingTickets refers to the same list, so the adapter
                // and the bulk delete both use the reversed order.
                Collections.reverse(ventes);
                grid.setAdapter(new WaitingTicketAdapter(ventes));
            }
        }, LMBVente.class, searchEngine.generateWhereClause());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Adapter over the loaded sales; item ids are always 0, so rows are handled by position only.
     */
    private class WaitingTicketAdapter extends BaseAdapter {

        List<LMBVente> tickets;

        public WaitingTicketAdapter(List<LMBVente> tickets) {
            this.tickets = tickets;
        }

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public Object getItem(int i) {
            return tickets.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LMBVente vente = tickets.get(i);
            // Inflates a new tile on every call and ignores the recycled view, so each tile gets
            // fresh listeners bound to its own sale.
            View itemView = getLayoutInflater().inflate(R.layout.p_waiting_ticket_vignette, viewGroup, false);
            TextView tic = itemView.findViewById(R.id.p_waiting_tic);
            TextView date = itemView.findViewById(R.id.p_waiting_date);
            TextView hour = itemView.findViewById(R.id.p_waiting_hour);
            TextView client = itemView.findViewById(R.id.p_waiting_client);
            TextView vendeur = itemView.findViewById(R.id.p_waiting_vendeur);
            TextView amt = itemView.findViewById(R.id.p_waiting_price);
            View box = itemView.findViewById(R.id.to_delete);
            View back = itemView.findViewById(R.id.to_recall);
            // The tile, the delete icon and the recall icon each get their own listener instance;
            // onClick tells them apart by the clicked view's id.
            itemView.setOnClickListener(new onOptionSelected(vente, itemView));
            box.setOnClickListener(new onOptionSelected(vente, itemView));
            back.setOnClickListener(new onOptionSelected(vente, itemView));

            String venteDate = vente.getDataAsString("date_saisie");
            tic.setText(vente.getNiceId());
            date.setText(LMBDateDisplay.getDisplayableDate(venteDate));
            hour.setText(LMBDateDisplay.getDisplayableTime(venteDate));
            client.setText(vente.getClient().getDataAsString("nom_complet"));
            // The seller's login is loaded separately by id, and the text is set whenever that
            // callback delivers the seller.
            MetaFront.getById(new LMBRequestOneCallback<LMBVendeur>() {
                @Override
                public void callback(LMBVendeur result) {
                    vendeur.setText(result.getDataAsString("login"));
                }
            }, LMBVendeur.class, vente.getDataAsLong("id_vendeur"));
            amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getTTCSumAmt(true)));

            return itemView;
        }

        /**
         * Looks up all option views of one tile once, at construction, so the listener can toggle
         * between the option bar and the confirm buttons.
         */
        private class onOptionSelected implements View.OnClickListener{
            private LMBVente vente;
            private View view;

            View delete;
            View recall;
            View contenair;
            ImageView box;
            ImageView back;

            public onOptionSelected(LMBVente vente, View view) {
                this.vente = vente;
                this.view = view;
                delete = view.findViewById(R.id.q_delete);
                recall = view.findViewById(R.id.q_recall);
                contenair = view.findViewById(R.id.p_wainting_options_contenair);
                box = view.findViewById(R.id.to_delete);
                back = view.findViewById(R.id.to_recall);
            }

            @Override
            public void onClick(View v) {
                if(v.getId() == box.getId()){
                    contenair.setVisibility(View.GONE);
                    delete.setVisibility(View.VISIBLE);
                    // Confirming queues the delete, reloads the list, counts the deletion, then
                    // checks whether the bulk-delete prompt is due.
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MetaFront.queueDeleteOperation(vente);
                            refreshWaintingTickets();
                            deletedTicket++;
                            askFullDelete();
                        }
                    });
                }
                else if(v.getId() == back.getId()){
                    contenair.setVisibility(View.GONE);
                    recall.setVisibility(View.VISIBLE);
                    recall.setOnClickListener(onRecall);
                }
                else {
                    // Any click other than the two icons hides both confirm buttons and shows the
                    // option bar again.
                    recall.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                    contenair.setVisibility(View.VISIBLE);
                }
            }

            /**
             * First calls requestNewDocument with false as a check; if the holder needs
             * confirmation because the open document has payments or lines, a popup asks, and yes
             * repeats the call with true before closing. For any other result the activity just
             * finishes.
             */
            private View.OnClickListener onRecall = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CurrentDocumentHolder.Result result = CurrentDocumentHolder.getInstance().requestNewDocument(vente, false);
                    if(result == CurrentDocumentHolder.Result.REQUEST_CONFIRMATION_HAS_PAY_METHS){
                        PhoneYesNoPopup popup = new PhoneYesNoPopup(PhoneWaitingTickets.this, CommonsCore.getResourceString(R.string.warning_current_doc_has_paymeths));
                        popup.setCancelable(false);
                        popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean yes) {
                                if(yes) {
                                    CurrentDocumentHolder.getInstance().requestNewDocument(vente, true);
                                    // onBackPressed runs the default back handling and then
                                    // finish, so this closes the screen once the sale is recalled.
                                    onBackPressed();
                                }
                            }
                        });
                        popup.show();
                    }
                    else if(result == CurrentDocumentHolder.Result.REQUEST_CONFIRMATION_HAS_DOC_LINES){
                        PhoneYesNoPopup popup = new PhoneYesNoPopup(PhoneWaitingTickets.this, CommonsCore.getResourceString(R.string.warning_current_doc_has_doclines));
                        popup.setCancelable(false);
                        popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean yes) {
                                if(yes) {
                                    CurrentDocumentHolder.getInstance().requestNewDocument(vente, true);
                                    onBackPressed();
                                }
                            }
                        });
                        popup.show();
                    }
                    else {
                        // No confirmation was requested, so the screen closes right away.
                        finish();
                    }
                }
            };
        }
    }
}
