/*
 * Shows a list of either cash-register movements or validated sales for a chosen date range,
 * grouped under date labels, and lets the user show, print or send an entry's ticket or start a
 * return from a sale. getContentLayout binds the views, sets both date bounds to the current
 * moment, selects the movements tab and runs the first search. Selector clicks and date picks run
 * the search again through initHistoView. Each MetaFront callback reverses its result,
 * generateListWithSection mixes date-label strings between the models, and PHistoTicketAdapter
 * displays them. The from and to fields are shared state: the date pickers write the text views,
 * and refreshTabContentHistoList parses those texts back into the fields before searching.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.animation.ExpandAnimationBottom;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.DocumentWrapper;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.TicketWrapper;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.ui.typeface.TextViewSelectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMCaisseMouvement;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.NotNullValuable;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.date.CaisseMouvementDateFilter;
import fr.zalritia.datas.query.date.VenteDateFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.adapter.PHistoTicketAdapter;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePopupEnvoiTicket;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Phone history screen; the overrides below give the base activity its title and its content view,
 * and everything else is driven by listeners set up while the content view is built.
 */
public class PHistorique extends LMBPhoneActivity {

    /**
     * Reference to this activity, set in getContentLayout, so anonymous callbacks can pass the
     * activity where plain this would be the callback itself.
     */
    private PHistorique activity;

    /**
     * Shared by all instances; the same formatter builds the picker texts in the date listeners
     * and parses them back in refreshTabContentHistoList, so both sides use one pattern.
     */
    private static SimpleDateFormat formatter = LMBDateFormatters.getDateFormatter();


    /**
     * Floating label above the list; it shows the date of the first visible row and is rewritten
     * on every scroll.
     */
    private TextView dateHeader;
    private LinearLayout mainLayout;
    private LayoutInflater inflater;
    private ListView histoList;
    private View noResult;

    private View viewFrom;
    private View viewTo;
    private TextView textFrom;
    private TextView textTo;
    private TextViewSelectable selectorMouv;
    private TextViewSelectable selectorTicket;
    /**
     * Print queue, replaced by a new queue on each call to printTickets.
     */
    private LMBPrinterQueue ticketPrinter;

    /**
     * Search bounds passed to both date filters; initDatePicker sets them to the same instant and
     * refreshTabContentHistoList replaces them with the parsed picker texts.
     */
    private Date to;
    private Date from;

    /**
     * Per-instance formatter used by getSimpleDate to turn stored dates into section labels.
     */
    SimpleDateFormat dateFormatter = LMBDateFormatters.getDateFormatter();
    /**
     * Action keys that actionTicket compares with equals to choose between show, print and send.
     */
    private static final String ACTION_SHOW_TICKETS = "affiche_ticket";
    private static final String ACTION_SEND_TICKETS = "envoi_ticket";
    private static final String ACTION_PRINT_TICKETS = "imprimer_ticket";




    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.menu_histo);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        // Every view is looked up before initDatePicker and initSelectors run, because both use
        // these fields; initHistoView comes last because it reads the selector state and the from
        // and to bounds those calls set.
        this.mainLayout = (LinearLayout) inflater.inflate(R.layout.p_historique, parent, false);
        this.activity = this;
        this.inflater = inflater;
        this.histoList = ((ListView) this.mainLayout.findViewById(R.id.p_list_histo));
        this.noResult = mainLayout.findViewById(R.id.no_result);
        this.dateHeader = mainLayout.findViewById(R.id.p_date_section);
        this.viewFrom = mainLayout.findViewById(R.id.p_date_picker_from);
        this.viewTo = mainLayout.findViewById(R.id.p_date_picker_to);
        this.textFrom = viewFrom.findViewById(R.id.date_picker_text);
        this.textTo = viewTo.findViewById(R.id.date_picker_text);
        this.selectorMouv = mainLayout.findViewById(R.id.histo_mouv);
        this.selectorTicket = mainLayout.findViewById(R.id.histo_ticket);

        initDatePicker();

        hideFooter();
        hideHeaderImgRight();
        setHeaderOnBackArrow();
        initSelectors();

        initHistoView();

        return mainLayout;
    }

    /**
     * Runs the search for whichever tab is selected; when neither selector reports selected, no
     * search runs and the list keeps its current content.
     */
    private void initHistoView() {
        if (selectorMouv.isSelected()) {
            executeMouvSearch();
        } else if (selectorTicket.isSelected()) {
            executeTicketSearch();
        }
    }

    /**
     * Loads movements in the from–to range; an empty result shows the no-result view and hides
     * both the list and the date label.
     */
    private void executeMouvSearch() {
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new CaisseMouvementDateFilter(from, to));
        MetaFront.getListOf(new LMBRequestListCallback<LMBCaisseMouvement>() {
                                @Override
                                public void onNothingFound() {
                                    noResult.setVisibility(View.VISIBLE);
                                    histoList.setVisibility(View.GONE);
                                    dateHeader.setVisibility(View.GONE);
                                }

                                @Override
                                public void callback(List<LMBCaisseMouvement> result) {
                                    // The list is reversed in place, so rows appear in the
                                    // opposite order to the query result before sectioning.
                                    Collections.reverse(result);
                                    noResult.setVisibility(View.GONE);
                                    histoList.setVisibility(View.VISIBLE);
                                    dateHeader.setVisibility(View.VISIBLE);

                                    generateListWithSection(result);
                                }

                            }
                , LMBCaisseMouvement.class
                , searchEngine.generateWhereClause());
    }

    /**
     * Same flow as the movement search, but for sales, with an extra filter that keeps only rows
     * whose date_validation is not null.
     */
    private void executeTicketSearch() {
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new VenteDateFilter(from, to));
        searchEngine.addFilter(new ColumnFilter("date_validation", new NotNullValuable()));
        MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
                                @Override
                                public void onNothingFound() {
                                    noResult.setVisibility(View.VISIBLE);
                                    histoList.setVisibility(View.GONE);
                                    dateHeader.setVisibility(View.GONE);
                                }

                                @Override
                                public void callback(List<LMBVente> result) {
                                    Collections.reverse(result);
                                    noResult.setVisibility(View.GONE);
                                    histoList.setVisibility(View.VISIBLE);
                                    dateHeader.setVisibility(View.VISIBLE);

                                    generateListWithSection(result);
                                }

                            }
                , LMBVente.class
                , searchEngine.generateWhereClause());
    }

    /**
     * Builds one flat list of models and date strings: a label string is inserted before each
     * model whose date differs from the previous one. For labels A, A, B the list becomes [m1, m2,
     * "B", m3]; the first label is not a row but goes into dateHeader. Reads result.get(0), so it
     * expects at least one element.
     */
    private void generateListWithSection(List<? extends LMBMetaModel> result) {
        List<Object> fullList = new ArrayList<>();

        dateHeader.setText(getSimpleDate(result.get(0)));

        for (int i = 0; i < result.size(); i++) {
            fullList.add(result.get(i));
            if (i < result.size() - 1) {
                // String.matches treats the next label as a regular expression, and equal labels
                // give true, so no label string is inserted between rows of the same date.
                if (!getSimpleDate(result.get(i)).matches(getSimpleDate(result.get(i + 1)))) {
                    fullList.add(getSimpleDate(result.get(i + 1)));
                }
            }
        }

        histoList.setAdapter(new PHistoTicketAdapter(fullList, this, inflater));
        histoList.setOnScrollListener(onHistoListScrolling);
        // A click runs the expand animation on the row's line_to_expand view, then binds that
        // row's option buttons to the model at the clicked position.
        histoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    View tool = view.findViewById(R.id.line_to_expand);
                    ExpandAnimationBottom animation = new ExpandAnimationBottom(tool, 350);
                    tool.startAnimation(animation);
                    initExpandMenuListener((LMBMetaModel) histoList.getAdapter().getItem(position), tool);
                } catch (NullPointerException e) {
                    //si on clique sur un plus ancien (Entetes)
                }
            }
        });
    }

    /**
     * Opens PhoneTicketActivity with the document passed as a Parcelable under the key
     * selected_doc.
     */
    private void showTicketFromDoc(LMDocument doc) {
        Intent intent = new Intent(this, PhoneTicketActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("selected_doc", doc);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Binds the four option buttons of an expanded row to the given model; the listeners are set
     * again on every click, so they act on the model of the latest clicked row.
     */
    private void initExpandMenuListener(final LMBMetaModel model, View view) {
        /*
        Si le model sélectionné est un mouvement de caisse, il n'y a pas Back
         */
        if (model instanceof LMBCaisseMouvement) {
            view.findViewById(R.id.option_back).setVisibility(View.GONE);
        }

        view.findViewById(R.id.option_show_ticket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTicket(model, ACTION_SHOW_TICKETS);
            }
        });

        view.findViewById(R.id.option_print_tickets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTicket(model, ACTION_PRINT_TICKETS);
            }
        });

        view.findViewById(R.id.option_send_tickets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTicket(model, ACTION_SEND_TICKETS);
            }
        });

        view.findViewById(R.id.option_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A return needs the current seller's canAdminEnregistrerRetour permission;
                // without it only a toast is shown. With it, a yes/no popup must be confirmed
                // before anything is loaded.
                ListVendeursHolder list = ListVendeursHolder.getInstance();
                if (list.getCurrent().canAdminEnregistrerRetour()) {
                    PhoneYesNoPopup popup = new PhoneYesNoPopup(PHistorique.this, CommonsCore.getResourceString(R.string.confirm_sell_back));
                    popup.setCancelable(false);
                    popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean yes) {
                            if (yes) {
                                // The sale is reloaded by the model's class and key value, and the
                                // checks run on that loaded copy: a sale that is itself a return,
                                // or already has a return, gets an error popup, and any other sale
                                // gets a new return sale built from it.
                                MetaFront.getById(new LMBRequestOneCallback<LMBVente>() {
                                    @Override
                                    public void onNothingFound() {
                                        PhoneMessagePopup popup = new PhoneMessagePopup(PHistorique.this, CommonsCore.getResourceString(R.string.no_doc_found), CommonsCore.getResourceString(R.string.go_on));
                                        popup.show();
                                    }

                                    @Override
                                    public void callback(LMBVente vente) {
                                        if (vente.isRetour()) {
                                            PhoneMessagePopup popup = new PhoneMessagePopup(PHistorique.this, CommonsCore.getResourceString(R.string.vente_new_retour_error_is_retour));
                                            popup.show();
                                        } else if (vente.hasRetour()) {
                                            PhoneMessagePopup popup = new PhoneMessagePopup(PHistorique.this, CommonsCore.getResourceString(R.string.vente_new_retour_error_is_returned));
                                            popup.show();
                                        } else {
                                            LMBVente venteRetour = LMBVente.createVenteRetourFrom(vente);
                                            suggestVenteRetour(venteRetour);
                                        }
                                    }
                                }, model.getClass(), model.getKeyValue());
                            }
                        }
                    });
                    popup.show();
                } else {
                    ToastPopup toast = new ToastPopup(PHistorique.this, CommonsCore.getResourceString(R.string.droits_insuffisants));
                    toast.show();
                }
            }
        });
    }

    /**
     * Documents are used directly for the three actions. For a movement, the linked document is
     * loaded first and the same three actions then run on the loaded result inside the callback.
     */
    private void actionTicket(LMBMetaModel model, final String action) {
        if (model instanceof LMDocument) {
            final LMDocument vente = (LMDocument) model;
            if (ACTION_SHOW_TICKETS.equals(action)) {
                showTicketFromDoc((LMDocument)model);
            } else if (ACTION_PRINT_TICKETS.equals(action)) {
                printTickets(vente);
            } else if (ACTION_SEND_TICKETS.equals(action)) {
                PhonePopupEnvoiTicket popupEnvoi = new PhonePopupEnvoiTicket(this, vente);
                popupEnvoi.show();
            }

        } else if (model instanceof LMCaisseMouvement) {
            // The blank document built from type_doc only supplies its runtime class, which
            // chooses what kind of document is loaded by id_doc.
            LMDocument document = DocumentUtils.docTypeToBlankDocument(model.getDataAsString("type_doc"));
            MetaFront.getById(new LMBRequestOneCallback<LMDocument>() {
                                  @Override
                                  public void callback(final LMDocument result) {
                                      if (ACTION_SHOW_TICKETS.equals(action)) {
                                          showTicketFromDoc(result);
                                      } else if (ACTION_PRINT_TICKETS.equals(action)) {
                                          printTickets(result);
                                      } else if (ACTION_SEND_TICKETS.equals(action)) {
                                          // The activity field is used here because this refers to
                                          // the anonymous callback.
                                          PhonePopupEnvoiTicket popupEnvoi = new PhonePopupEnvoiTicket(activity, result);
                                          popupEnvoi.show();
                                      }
                                  }
                              }
                    , document.getClass()
                    , model.getDataAsInt("id_doc"));
        }
    }

    /**
     * Queues every extra ticket from the document's payments, then the document itself, so they
     * print in that order. With no active printer device, an info message is posted and the queue
     * is never printed.
     */
    private void printTickets(LMDocument vente) {
        ticketPrinter = new LMBPrinterQueue();
        ticketPrinter = new LMBPrinterQueue();

        // getPayments is cast to LMBPayments to reach getReglementsExtraGIETickets.
        List<TicketWrapper> tickets = ((LMBPayments) vente.getPayments()).getReglementsExtraGIETickets();
        for (TicketWrapper ticket : tickets) {
            ticketPrinter.queueTicket(ticket);
        }
        ticketPrinter.queueTicket(new DocumentWrapper(getApplicationContext(),vente, Boolean.TRUE,Boolean.FALSE,Boolean.FALSE));
        AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
        if (printer != null) {
            printer.print(getApplicationContext(), ticketPrinter, new SimplePrinterCallback());
        } else {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
        }
    }

    /**
     * Makes the new return sale the current document (second argument false) and leaves this
     * screen with onBackPressed.
     */
    private void suggestVenteRetour(LMBVente newVente) {
        CurrentDocumentHolder.getInstance().setCurrentDocument(newVente, false);
        onBackPressed();
    }

    /**
     * Movements take their label from date_move and sales from date_saisie; any other model passes
     * an empty string to getDisplayableDate.
     */
    private String getSimpleDate(LMBMetaModel truc) {
        String date = "";

        if (truc instanceof LMBCaisseMouvement) {
            date = truc.getDataAsString("date_move");
        } else if (truc instanceof LMBVente) {
            date = truc.getDataAsString("date_saisie");
        }

        return LMBDateDisplay.getDisplayableDate(dateFormatter, date);
    }

    /**
     * Clicking the unselected tab switches both selectors, so one stays selected and the other
     * does not. Clicking the tab that is already selected changes no state, but the search still
     * runs again.
     */
    private final View.OnClickListener OnSelectorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.histo_mouv) {
                if (!selectorMouv.isSelected()) {
                    selectorMouv.switchState();
                    selectorTicket.switchState();
                }
            } else if (v.getId() == R.id.histo_ticket) {
                if (!selectorTicket.isSelected()) {
                    selectorMouv.switchState();
                    selectorTicket.switchState();
                }
            }
            initHistoView();
        }
    };

    /**
     * The movements tab starts selected and the ticket tab unselected, so the first search in
     * getContentLayout lists movements.
     */
    private void initSelectors() {
        selectorMouv.setBackgroundDrawableSelected(R.drawable.histo_left_selected);
        selectorMouv.setBackgroundDrawableUnselect(R.drawable.histo_left_unselect);

        selectorTicket.setBackgroundDrawableSelected(R.drawable.histo_right_selected);
        selectorTicket.setBackgroundDrawableUnselect(R.drawable.histo_right_unselected);

        selectorMouv.setSelected();
        selectorTicket.unselect();

        selectorMouv.setOnClickListener(OnSelectorClick);
        selectorTicket.setOnClickListener(OnSelectorClick);
    }

    /**
     * Both bounds start as the same instant, and both picker texts show today's date.
     */
    private void initDatePicker() {
        Date date = Calendar.getInstance().getTime();
        to = date;
        from = date;
        String today = LMBDateDisplay.getDisplayableDate(date);
        textFrom.setText(today);
        textTo.setText(today);

        viewFrom.setOnClickListener(datePickerOnClick);
        viewTo.setOnClickListener(datePickerOnClick);
    }

    /**
     * The dialog always opens on today's date, not on the date already shown in the picker text.
     */
    private final View.OnClickListener datePickerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            if (v.getId() == R.id.p_date_picker_from) {
                new DatePickerDialog(PHistorique.this, datePickerFromListener, year, month, day).show();
            } else if (v.getId() == R.id.p_date_picker_to) {
                new DatePickerDialog(PHistorique.this, datePickerToListener, year, month, day).show();
            }
        }
    };

    /**
     * Day and month are zero-padded before formatting, and the month gets +1 because DatePicker
     * months start at 0. Example: day 5 with month index 2 gives "05" and "03".
     */
    private final DatePickerDialog.OnDateSetListener datePickerFromListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String day = (selectedDay < 10) ? ("0" + selectedDay) : "" + selectedDay;
            String month = ((selectedMonth + 1) < 10) ? ("0" + String.valueOf(selectedMonth + 1)) : "" + String.valueOf(selectedMonth + 1);
            String year = "" + selectedYear;

            String date = LMBDateDisplay.toDisplayableDateString(day, month, year, formatter);
            textFrom.setText(date);
            refreshTabContentHistoList();
        }
    };

    /**
     * Same formatting as the from listener, written to the to text instead; each pick searches
     * again.
     */
    private final DatePickerDialog.OnDateSetListener datePickerToListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String day = (selectedDay < 10) ? ("0" + selectedDay) : "" + selectedDay;
            String month = ((selectedMonth + 1) < 10) ? ("0" + String.valueOf(selectedMonth + 1)) : "" + String.valueOf(selectedMonth + 1);
            String year = "" + selectedYear;

            String date = LMBDateDisplay.toDisplayableDateString(day, month, year, formatter);
            textTo.setText(date);
            refreshTabContentHistoList();
        }
    };

    /**
     * Both texts are parsed before searching. If the to text fails to parse, from has already been
     * replaced, the exception is only logged, and no search runs.
     */
    private void refreshTabContentHistoList() {
        try {
            this.from = formatter.parse(textFrom.getText().toString());
            this.to = formatter.parse(textTo.getText().toString());
            initHistoView();
        } catch (ParseException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
    }

    /**
     * Keeps the floating label in step with the first visible row: a label row shows its own
     * string, and a model row shows its date through getSimpleDate.
     */
    private AbsListView.OnScrollListener onHistoListScrolling = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            Object truc = histoList.getAdapter().getItem(firstVisibleItem);
            if (truc instanceof String) {
                dateHeader.setText(truc.toString());
            } else {
                dateHeader.setText(getSimpleDate((LMBMetaModel) truc));
            }
        }
    };
}
