/*
 * Shows one client's history as two switchable lists: purchase lines and sale tickets.
 * onCreateView binds the views, sets up the two selectors with purchases selected, and starts both
 * queries. Each query callback stores its list reversed, gives that list a fresh adapter and
 * recomputes which list, or the no-result placeholder, is visible. The selector click handler and
 * initListToShow share the selection state, so only one list is visible at a time. Tapping a row
 * in either list fetches the matching sale by id and opens it in a ticket popup.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAchat;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.typeface.TextViewSelectable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.FicheClientActivity;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePopupTicket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PFragmentHisto extends Fragment{

    /**
     * Both lists stay null until their query callback runs; initListToShow treats null the same as
     * an empty list.
     */
    private List<LMBClientAchat> achats;
    private List<LMBVente> tickets;

    private LMBClient client;

    private ListView histoAchats;
    private ListView histoTickets;

    private FicheClientActivity activity;

    private LayoutInflater inflater;

    private ImageView imgNoResult;
    private TextView noResult;
    private EditText mailInput;
    private View mailCross;
    private boolean isMailDisplayed = Boolean.FALSE;

    //SELECTOR
    private TextViewSelectable selectoAchat;
    private TextViewSelectable selectorTicket;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be given a "selected_client" argument; loadLists uses its key as the
        // id_client filter for both queries.
        client = getArguments().getParcelable("selected_client");
        activity = (FicheClientActivity) getActivity();
        View histoView = inflater.inflate(R.layout.p_fiche_client_histo, null);
        this.inflater = inflater;
        histoAchats = (ListView)histoView.findViewById(R.id.admin_histo_mouvs);
        histoTickets = (ListView)histoView.findViewById(R.id.admin_histo_tickets);
        imgNoResult = (ImageView)histoView.findViewById(R.id.image_caisse_no_result);
        noResult = (TextView)histoView.findViewById(R.id.caisse_no_result);
        selectoAchat = (TextViewSelectable)histoView.findViewById(R.id.histo_mouv);
        selectorTicket = (TextViewSelectable)histoView.findViewById(R.id.histo_ticket);

        // initSelectors has to run before loadLists, because the query callbacks call
        // initListToShow, which reads the selector state.
        initSelectors();

        loadLists();

        return histoView;
    }

    private void initSelectors(){
        selectoAchat.setBackgroundDrawableSelected(R.drawable.histo_left_selected);
        selectoAchat.setBackgroundDrawableUnselect(R.drawable.histo_left_unselect);

        selectorTicket.setBackgroundDrawableSelected(R.drawable.histo_right_selected);
        selectorTicket.setBackgroundDrawableUnselect(R.drawable.histo_right_unselected);

        // Purchases start as the selected tab, so that list (or the placeholder) is what the user
        // sees first.
        selectoAchat.setSelected();
        selectorTicket.unselect();

        selectoAchat.setOnClickListener(OnSelectorClick);
        selectorTicket.setOnClickListener(OnSelectorClick);
    }

    /**
     * Both queries filter on id_client equal to the client's key. Every callback path, including
     * nothing-found, sets its list to a non-null value and calls initAdapters: true for purchases
     * and false for tickets. Whichever query answers refreshes visibility without waiting for the
     * other.
     */
    private void loadLists(){
        //ClientAchats
        SearchEngine clientAchatSearchEngine = new SearchEngine();
        clientAchatSearchEngine.addFilter(new ColumnFilter("id_client", new UniqueValuable(client.getKeyValue())));
        MetaFront.getListOf(new LMBRequestListCallback<LMBClientAchat>() {
            @Override
            public void onNothingFound() {
                achats = new ArrayList<>();
                initAdapters(Boolean.TRUE);
            }

            @Override
            public void callback(List<LMBClientAchat> result) {
                achats = result;
                // The list is reversed in place, so a result of [A, B, C] is displayed as C, B, A.
                Collections.reverse(achats);
                initAdapters(Boolean.TRUE);
            }
        }, LMBClientAchat.class, clientAchatSearchEngine.generateWhereClause());

        //Tickets
        SearchEngine venteSearchEngine = new SearchEngine();
        venteSearchEngine.addFilter(new ColumnFilter("id_client", new UniqueValuable(client.getKeyValue())));
        MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
            @Override
            public void onNothingFound() {
                tickets = new ArrayList<>();
                initAdapters(Boolean.FALSE);
            }

            @Override
            public void callback(List<LMBVente> result) {
                tickets = result;
                Collections.reverse(tickets);
                initAdapters(Boolean.FALSE);
            }
        }, LMBVente.class, venteSearchEngine.generateWhereClause());
    }

    /**
     * Only the list named by isAchat gets a new adapter and click listener. Visibility is still
     * recomputed, because the selected list may be the other one, which may not have loaded yet.
     */
    private void initAdapters(boolean isAchat){
        if(isAchat){
            histoAchats.setAdapter(new PArticleHistoAdapter(inflater, achats));
            histoAchats.setOnItemClickListener(onArticleListListener);
        }else{
            histoTickets.setAdapter(new PTicketHistoAdapter(inflater, tickets));
            histoTickets.setOnItemClickListener(onTicketListListener);
        }

        initListToShow();
    }

    private AdapterView.OnItemClickListener onArticleListListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            LMBClientAchat clientAchat = (LMBClientAchat)parent.getItemAtPosition(position);
            // A purchase row reaches its sale through id_doc, so the popup shows the whole ticket
            // that contains that line.
            displayPopupTicket(clientAchat.getDataAsString("id_doc"));
        }
    };

    private AdapterView.OnItemClickListener onTicketListListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LMBVente vente = (LMBVente) parent.getItemAtPosition(position);
            displayPopupTicket(String.valueOf(vente.getKeyValue()));
        }
    };

    private void displayPopupTicket(String idTicket) {
        // idTicket is parsed with Long.valueOf, so it must be decimal digits. The fetched record
        // is cast to LMBVente and passed to the popup together with the hosting activity.
        LMBVente vente = (LMBVente) UIFront.getById(new LMBSimpleSelectById(LMBVente.class, Long.valueOf(idTicket)));
        PhonePopupTicket popup = new PhonePopupTicket(activity, vente);
        popup.show();
    }

    /**
     * Each row shows the date, quantity, label and amount including tax. A second lookup fills in
     * the reference of the sale the purchase belongs to.
     */
    public class PArticleHistoAdapter extends BaseAdapter{

        private SimpleDateFormat formatter = LMBDateFormatters.getDateAndTimeFormatter();

        private List<LMBClientAchat> achats;
        private LayoutInflater inflater;

        public PArticleHistoAdapter(LayoutInflater inflater, List<LMBClientAchat> achats) {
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
            // Every row reports id 0. The click listeners read rows with getItemAtPosition
            // instead, so they do not rely on this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_article_client, parent, false);
            LMBClientAchat achat = achats.get(position);

            TextView date = (TextView)view.findViewById(R.id.doc_date);
            TextView qty = (TextView)view.findViewById(R.id.doc_qte);
            TextView lib = (TextView)view.findViewById(R.id.doc_lib);
            TextView amt = (TextView)view.findViewById(R.id.doc_amt);
            final TextView refTicket = (TextView)view.findViewById(R.id.doc_ref);

            // This placeholder text remains until the sale lookup below delivers a result.
            refTicket.setText(CommonsCore.getResourceString(R.string.no_one));

            String dateToDisplay = LMBDateDisplay.getDisplayableDate(formatter, achat.getDataAsString("date"));
            date.setText(dateToDisplay);
            qty.setText(achat.getDataAsString("qte"));
            lib.setText(achat.getDataAsString("lib_article"));
            amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(achat.getDataAsBigDecimal("montant_ttc")));

            // One query per displayed row, for the sale whose id_vente equals this purchase's
            // id_doc. The first result's ref_ticket replaces the placeholder. refTicket is final
            // so the callback can reach it after getView has returned.
            MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
                @Override
                public void callback(List<LMBVente> result) {
                    refTicket.setText(result.get(0).getDataAsString("ref_ticket"));
                }
            }, LMBVente.class, "ventes.id_vente = "+achat.getDataAsString("id_doc"));
            return view;
        }
    }

    public class PTicketHistoAdapter extends BaseAdapter{

        private LayoutInflater inflater;
        private List<LMBVente> ventes;
        private SimpleDateFormat formatter = LMBDateFormatters.getDateAndTimeFormatter();

        public PTicketHistoAdapter(LayoutInflater inflater, List<LMBVente> ventes) {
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_ticket_client, null);
            final LMBVente vente = ventes.get(position);

            TextView date = (TextView)view.findViewById(R.id.doc_date);
            TextView ref = (TextView)view.findViewById(R.id.doc_ref);
            TextView nbArt = (TextView)view.findViewById(R.id.doc_nbArt);
            TextView state = (TextView)view.findViewById(R.id.doc_etat);
            TextView amt = (TextView)view.findViewById(R.id.doc_amt);

            // Ticket rows are dated from date_saisie, whereas purchase rows use the date field.
            date.setText(LMBDateDisplay.getDisplayableDate(formatter, vente.getDataAsString("date_saisie")));
            ref.setText(vente.getNiceId());
            nbArt.setText(String.valueOf(vente.getNbArticles()));

            state.setText(vente.getDisplayableStatus(parent.getContext()));

            // The amount comes from the sale's payments through getMontantReglementsFromPayments.
            amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getMontantReglementsFromPayments()));
            return view;
        }
    }

    /**
     * Clicking the selector that is already selected does nothing. Clicking the other one flips
     * both selectors together, so exactly one stays selected, then refreshes which list is shown.
     */
    private final View.OnClickListener OnSelectorClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.histo_mouv){
                if(!selectoAchat.isSelected()) {
                    selectoAchat.switchState();
                    selectorTicket.switchState();
                    initListToShow();
                }

            }else if(v.getId() == R.id.histo_ticket){
                if(!selectorTicket.isSelected()) {
                   selectoAchat.switchState();
                    selectorTicket.switchState();
                    initListToShow();
                }
            }
        }
    };

    /**
     * Hides the unselected list, then shows the selected list if it has entries; otherwise it
     * hides that list too and shows the no-result image and text. For example, if tickets are
     * selected while their query has not answered yet (tickets still null), the placeholder shows
     * until the callback calls this again.
     */
    private void initListToShow(){
        if(selectoAchat.isSelected()){
            histoTickets.setVisibility(View.GONE);
            if(achats != null && !achats.isEmpty()){
                imgNoResult.setVisibility(View.GONE);
                noResult.setVisibility(View.GONE);
                histoAchats.setVisibility(View.VISIBLE);
            }else{
                histoAchats.setVisibility(View.GONE);
                imgNoResult.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.VISIBLE);
            }
        }else{
            histoAchats.setVisibility(View.GONE);
            if(tickets != null && ! tickets.isEmpty()){
                imgNoResult.setVisibility(View.GONE);
                noResult.setVisibility(View.GONE);
                histoTickets.setVisibility(View.VISIBLE);
            }else{
                histoTickets.setVisibility(View.GONE);
                imgNoResult.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.VISIBLE);
            }
        }
    }
}
