/*
 * Shows one client's purchase history for a date range, either as purchased articles or as sale
 * tickets, switched by two selectors. onCreateView binds the views, and initDatePicker sets a
 * default range of the last three months and starts the first load. refreshTabContentHistoList
 * parses the two date labels, then loadLists runs two queries filtered by date and client id. Once
 * both answer, initAdapters fills both lists and wires the click listeners, and initListToShow
 * shows the selected list or the no-result label. Tapping a row looks up the matching sale and
 * opens it in TicketActivity; if no sale is found, refundProductWithNoTicket queries the article
 * instead.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAchat;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.typeface.TextViewSelectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.datas.query.date.ClientAchatDateFilter;
import fr.zalritia.datas.query.date.VenteDateFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.TicketActivity;
import fr.zalritia.rovercash.tablet.ui.adapter.fichesclient.FichesClientArticleHistoAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.fichesclient.FichesClientTicketHistoAdapter;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FragmentFichesClientHisto extends Fragment {

    /**
     * Static, so all instances share it. It formats picked dates into the labels and parses them
     * back, so a label whose text is not in this pattern makes refreshTabContentHistoList fail and
     * skip the reload.
     */
    private static SimpleDateFormat formatter = LMBDateFormatters.getDateFormatter();

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Set by the loadLists callbacks, in the reverse of the query's order; an empty list, not
     * null, when a query finds nothing.
     */
    private List<LMBClientAchat> achats;
    private List<LMBVente> tickets;
    private LMBClient client;
    /**
     * The last article row tapped; refundProductWithNoTicket later reads its key as the article id
     * and its "qte" as the quantity.
     */
    private LMBClientAchat clientAchat;
    /**
     * Range bounds, re-parsed from the label texts on every refresh rather than kept in step by
     * the pickers.
     */
    private Date from;
    private Date to;

    private ListView histoAchats;
    private ListView histoTickets;
    private TextViewSelectable selectoAchat;
    private TextViewSelectable selectorTicket;
    private TextView noResult;
    private TextView title;
    private TextView dateFrom;
    private TextView dateTo;
    private View datePickerFrom;
    private View datePickerTo;
    private View separator;
    private View ticketHisto;
    private View articleHisto;

    /**
     * Number of the two history queries still pending; the callback that brings it to zero calls
     * initAdapters.
     */
    private int count;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        activity = getActivity();
        // The fragment needs a "selected_client" parcelable argument; its key filters both history
        // queries.
        client = getArguments().getParcelable("selected_client");
        View histoView = inflater.inflate(R.layout.admin_histo_caisse, null);
        articleHisto = histoView.findViewById(R.id.include_for_articles);
        ticketHisto = histoView.findViewById(R.id.include_for_tickets);
        // The layout also holds an admin section, which this screen always hides.
        histoView.findViewById(R.id.include_for_admin).setVisibility(View.GONE);
        title = (TextView) histoView.findViewById(R.id.histo_tab_montant_title);
        noResult = (TextView) histoView.findViewById(R.id.caisse_no_result);
        selectoAchat = (TextViewSelectable) histoView.findViewById(R.id.histo_mouv);
        selectorTicket = (TextViewSelectable) histoView.findViewById(R.id.histo_ticket);
        dateFrom = (TextView) histoView.findViewById(R.id.histo_date_from);
        dateTo = (TextView) histoView.findViewById(R.id.histo_date_to);
        datePickerFrom = histoView.findViewById(R.id.date_picker_from);
        datePickerTo = histoView.findViewById(R.id.date_picker_to);
        histoAchats = (ListView) histoView.findViewById(R.id.admin_histo_mouvs);
        histoTickets = (ListView) histoView.findViewById(R.id.admin_histo_tickets);
        separator = histoView.findViewById(R.id.separator);
        histoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // initDatePicker fills both date labels and starts the first load.
        initDatePicker();
        initSelectors();
        return histoView;
    }

    /**
     * The articles selector starts selected, so the article list shows first; the selectors get
     * their click listener only in initAdapters, after a load completes.
     */
    private void initSelectors(){
        selectoAchat.setText(CommonsCore.getResourceString(R.string.view_by_articles));
        selectorTicket.setText(CommonsCore.getResourceString(R.string.view_by_tickets));
        selectoAchat.setBackgroundDrawableSelected(R.drawable.histo_left_selected);
        selectoAchat.setBackgroundDrawableUnselect(R.drawable.histo_left_unselect);
        selectorTicket.setBackgroundDrawableSelected(R.drawable.histo_right_selected);
        selectorTicket.setBackgroundDrawableUnselect(R.drawable.histo_right_unselected);
        selectoAchat.setSelected();
        selectorTicket.unselect();
    }

    /**
     * Default range: from is three months before now and to is now, so a fresh screen lists the
     * last quarter.
     */
    private void initDatePicker(){
        Date date = Calendar.getInstance().getTime();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, - 3);
        to = date;
        from = cal.getTime();
        dateFrom.setText(LMBDateDisplay.getDisplayableDate(from));
        dateTo.setText(LMBDateDisplay.getDisplayableDate(to));
        datePickerFrom.setOnClickListener(datePickerOnClick);
        datePickerTo.setOnClickListener(datePickerOnClick);
        refreshTabContentHistoList();
    }

    /**
     * A click on the selector already selected does nothing; otherwise both selectors flip, so one
     * stays selected, the title changes and initListToShow swaps the visible list.
     */
    private final View.OnClickListener OnSelectorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.histo_mouv){
                if (!selectoAchat.isSelected()){
                    title.setText(CommonsCore.getResourceString(R.string.histo_tab_mouvement));
                    selectoAchat.switchState();
                    selectorTicket.switchState();
                    initListToShow();
                }
            } else if (v.getId() == R.id.histo_ticket){
                if (!selectorTicket.isSelected()){
                    title.setText(CommonsCore.getResourceString(R.string.histo_tab_montant));
                    selectoAchat.switchState();
                    selectorTicket.switchState();
                    initListToShow();
                }
            }
        }
    };

    private final View.OnClickListener datePickerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog always opens on today's date, not on the date already in the label.
            Calendar calendar = Calendar.getInstance();

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            // One listener serves both picker views; the view id decides which label receives the
            // chosen date.
            if(v.getId() == R.id.date_picker_from) {
                new DatePickerDialog(activity, datePickerFromListener, year, month, day).show();
            } else if(v.getId() == R.id.date_picker_to) {
                new DatePickerDialog(activity, datePickerToListener, year, month, day).show();
            }

        }
    };

    /**
     * DatePicker months are zero-based, hence the +1, and day and month are zero-padded to two
     * digits, e.g. selectedMonth 2 and selectedDay 5 give "03" and "05".
     */
    private final DatePickerDialog.OnDateSetListener datePickerFromListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                    String day;
                    if (selectedDay < 10) day = "0"+selectedDay;
                    else day = ""+selectedDay;
                    String month = (selectedMonth+1) < 10 ? "0"+String.valueOf((selectedMonth+1)) : ""+String.valueOf((selectedMonth+1));
                    String year = ""+selectedYear;

                    String date = LMBDateDisplay.toDisplayableDateString(day, month, year, formatter);
                    dateFrom.setText(date);
                    // Reloads with the new start; the end bound is read from its own label.
                    refreshTabContentHistoList();
                }
            };

    /**
     * Same building of the date string as the start listener, but the result goes to the end
     * label.
     */
    private final DatePickerDialog.OnDateSetListener datePickerToListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                    String day;
                    if (selectedDay < 10) day = "0"+selectedDay;
                    else day = ""+selectedDay;
                    String month = (selectedMonth+1) < 10 ? "0"+String.valueOf((selectedMonth+1)) : ""+String.valueOf((selectedMonth+1));
                    String year = ""+selectedYear;
                    String date = LMBDateDisplay.toDisplayableDateString(day, month, year, formatter);
                    dateTo.setText(date);
                    refreshTabContentHistoList();
                }
            };

    /**
     * Both pickers feed through here because the bounds come from the label texts; on a parse
     * error the error is logged and the lists shown stay unchanged.
     */
    private void refreshTabContentHistoList(){
        try {
            from = formatter.parse(dateFrom.getText().toString());
            to = formatter.parse(dateTo.getText().toString());
            loadLists();
        } catch (ParseException e) {
            LMBLog.e(FragmentFichesClientHisto.class.getSimpleName(), "Error parsing date");
            LMBLog.exception("Exception", e.getMessage(), e);
        }
    }

    private void loadLists(){
        // Both lists load asynchronously; the adapters are set once both have returned
        count = 2;
        SearchEngine clientAchatSearchEngine = new SearchEngine();
        clientAchatSearchEngine.addFilter(new ClientAchatDateFilter(from, to));
        // Each query combines its date filter with an equality test on id_client.
        clientAchatSearchEngine.addFilter(new ColumnFilter("id_client", new UniqueValuable(client.getKeyValue())));
        MetaFront.getListOf(
                new LMBRequestListCallback<LMBClientAchat>() {
                    @Override
                    public void onNothingFound() {
                        count --;
                        // An empty list rather than null, so initListToShow's isEmpty check works
                        // when nothing was found.
                        achats = new ArrayList<>();
                        if(count == 0){
                            initAdapters();
                        }
                    }

                    @Override
                    public void callback(List<LMBClientAchat> result) {
                        count --;
                        achats = result;
                        // Reversed in place, so rows appear in the opposite order to the query
                        // result.
                        Collections.reverse(achats);
                        if(count == 0){
                            initAdapters();
                        }
                    }
                }, LMBClientAchat.class
                , clientAchatSearchEngine.generateWhereClause());

        SearchEngine venteSearchEngine = new SearchEngine();
        venteSearchEngine.addFilter(new VenteDateFilter(from, to));
        venteSearchEngine.addFilter(new ColumnFilter("id_client", new UniqueValuable(client.getKeyValue())));
        MetaFront.getListOf(
                new LMBRequestListCallback<LMBVente>() {
                    @Override
                    public void onNothingFound() {
                        count --;
                        tickets = new ArrayList<>();
                        if(count == 0){
                            initAdapters();
                        }
                    }

                    @Override
                    public void callback(List<LMBVente> result) {
                        count --;
                        tickets = result;
                        Collections.reverse(tickets);
                        if(count == 0){
                            initAdapters();
                        }
                    }
                }, LMBVente.class
                , venteSearchEngine.generateWhereClause());
    }

    /**
     * New adapters are built on every load, and the listeners are set again each time.
     */
    private void initAdapters(){
        histoAchats.setAdapter(new FichesClientArticleHistoAdapter(inflater, achats));
        histoTickets.setAdapter(new FichesClientTicketHistoAdapter(inflater, tickets));
        histoAchats.setOnItemClickListener(onArticleListListener);
        histoTickets.setOnItemClickListener(onTicketListListener);
        selectoAchat.setOnClickListener(OnSelectorClick);
        selectorTicket.setOnClickListener(OnSelectorClick);
        initListToShow();
    }

    /**
     * The selected selector picks the list, and the other list is hidden; an empty list gives way
     * to the no-result label. The separator is only ever made visible here.
     */
    private void initListToShow(){
        if(selectoAchat.isSelected()){
            setArticleHeader();
            histoTickets.setVisibility(View.GONE);
            if (achats.isEmpty()){
                histoAchats.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            } else {
                noResult.setVisibility(View.GONE);
                histoAchats.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
            }
        } else {
            setTicketHeader();
            histoAchats.setVisibility(View.GONE);
            if(tickets.isEmpty()){
                histoTickets.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            } else {
                noResult.setVisibility(View.GONE);
                histoTickets.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the column header that matches the article list and hides the ticket one.
     */
    private void setArticleHeader(){
        articleHisto.setVisibility(View.VISIBLE);
        ticketHisto.setVisibility(View.GONE);
    }

    private void setTicketHeader(){
        articleHisto.setVisibility(View.GONE);
        ticketHisto.setVisibility(View.VISIBLE);
    }

    private AdapterView.OnItemClickListener onArticleListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Kept in a field because refundProductWithNoTicket needs this row after the
            // asynchronous sale lookup.
            clientAchat = (LMBClientAchat) parent.getItemAtPosition(position);
            // An article row points to its sale through "id_doc", while a ticket row uses the
            // sale's own key.
            String idDoc = clientAchat.getDataAsString("id_doc");
            displayTicket(idDoc);
        }
    };

    private AdapterView.OnItemClickListener onTicketListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LMBVente vente = (LMBVente) parent.getItemAtPosition(position);
            displayTicket(String.valueOf(vente.getKeyValue()));
        }
    };

    /**
     * Queries the sale whose ventes.id_vente equals idDoc, built by string concatenation. When
     * found, it opens TicketActivity with the sale as "param_document", waits for a result, and
     * slides the screen in; when not found, it falls back to refundProductWithNoTicket.
     */
    private void displayTicket (String idDoc) {
        MetaFront.getListOf(
                new LMBRequestOneCallback<LMBVente>() {
                    @Override
                    public void onNothingFound() {
                        refundProductWithNoTicket();
                    }

                    @Override
                    public void callback(LMBVente result) {
                        Intent intent = new Intent(getActivity(), TicketActivity.class);
                        intent.setAction("RoverCashDocAction");
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("param_document",result);
                        intent.putExtras(bundle);
                        activity.startActivityForResult(intent, 384);
                        activity.overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_exit);
                    }
                }, LMBVente.class
                , "ventes.id_vente = "+idDoc);
    }

    /**
     * Looks up the article whose id equals the tapped purchase's key. The callback's field
     * initializers run as soon as it is built, before the query: the holder's current document is
     * removed and kept as oldDoc, then currentDoc is whatever the holder returns afterwards.
     */
    private void refundProductWithNoTicket(){
        MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>(){
            CurrentDocumentHolder holder = CurrentDocumentHolder.getInstance();
            LMDocument oldDoc = holder.deleteCurrentDocument();
            LMDocument currentDoc = holder.getCurrentDocument();
            @Override
            public void callback(final List<LMBArticle> articleList) {
                if(currentDoc != null) {
                    final YesNoPopup popup = new YesNoPopup(getActivity(), CommonsCore.getResourceString(R.string.impossible_create_new_ticket));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            currentDoc.setClient(client);
                            Float f = articleList.get(0).getDataAsFloat("pu_ttc");
                            f = - f;
                            // The BigDecimal is built from the Float's string form, so it holds
                            // the short decimal value, e.g. -12.5, not the float's full binary
                            // expansion.
                            BigDecimal pu = new BigDecimal(f.toString());
                            currentDoc.addDocLineStdImpl(articleList.get(0), clientAchat.getDataAsFloat("qte"));
                            currentDoc.updatePuOf(0, pu);
                            activity.finish();
                        }
                    });
                }
            }
        }, LMBArticle.class, "articles.id_article = "+clientAchat.getKeyValue());
    }
}
