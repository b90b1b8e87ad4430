/*
 * Drives the till's home screen. It shows the current document (sale, order, quote or delivery
 * note) with its lines, client, loyalty points and total, next to a search area that fills client,
 * document and article thumbnails. Typing, scanning or clearing the search all go through
 * searchAll: a blank term reloads favourite articles, and any other term starts three asynchronous
 * lookups that each decrement COUNT and switch between the result and no-result views when the
 * last one finishes. The current document lives in CurrentDocumentHolder, and each change made
 * here is followed by refreshDocLineList or refreshDocumentTotalAmt to redraw it. onResume
 * compares snapshot fields with the current settings to decide when the article area must be
 * rebuilt.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBlc;
import fr.zalritia.datas.model.document.LMCommande;
import fr.zalritia.datas.model.document.LMDevis;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultiAbstractFilter;
import fr.zalritia.datas.query.QueryUtils;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.StringColumnFilter;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.datas.query.UnlikeValuable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.roverCashUtils.RequestImageUpdate;
import fr.zalritia.rovercash.roverCashUtils.SuggestRateApp;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpWaitingTickets;
import fr.zalritia.rovercash.tablet.ui.adapter.TicketDragSortListAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.accueil.ArticleListAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.accueil.ArticleVignettesAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.accueil.ClientVignettesAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.accueil.DocumentVignettesAdapter;
import fr.zalritia.rovercash.tablet.ui.listener.ItemToReceiveListener;
import fr.zalritia.rovercash.tablet.ui.persistency.FieldPersistency;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.RadioPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Page d'accueil de l'application. C'est la première page a être affiché quand on arrive sur la tablet.
 */
public class Accueil extends LMBTabletActivity implements TicketDragSortListAdapter.OnListSortedListener {

    private static final int SPAN_COUNT = 4;

    /**
     * Caps on the thumbnails shown per search: at most five documents, taken after the merged list
     * is reversed, and at most three clients.
     */
    private static final int MAX_DOC_RESULT_SIZE = 5, MAX_CLIENT_RESULT_SIZE = 3;

    /**
     * Used as both the request code and the expected result code for client creation;
     * onActivityResult only applies the new client when both equal this value and the intent
     * carries extras.
     */
    public static final int REQUEST_CLIENT_CREATION = 785;
    /**
     * Extras key under which the created client comes back; onActivityResult reads it and casts it
     * to LMBClient.
     */
    public static final String RESULT_OK_CLIENT = "result_ok_client";

    private View catalogue, mainResult, noResult, camera, clearSearch, userActionBlock, clearClientBlock, clearClientCross,
            changeDocTypeButton, putVenteWaiting, displayWaitingVentes, buttonSeparator, addLineInfo;
    private TextView alreadyWaitingVentesNb, documentId, documentClient, documentClientPtsFidelity, cancelDocument, documentTotAmt, fidelityPoints, clientListLib, docsListLib, articlesListLib;
    private EditText searchBar;
    @SuppressWarnings("rawtypes")
    private DragSortListView docLinesListView;
    private ListView articlesListView;
    private View clientListSep, docsListSep, articlesListSep;
    private RecyclerView clientList, documentsList, articlesList;
    private LinearLayout fidelityBlock;
    /**
     * COUNT is the number of search branches (documents, clients, articles) still pending and is
     * reset to 3 by searchAll. searchCountDoc is the number of pending document queries (4 or 1).
     * nbCol is the article grid's column count, set once the grid is measured, and the height
     * formulas divide by it.
     */
    private int COUNT, searchCountDoc, nbCol;
    /**
     * Set by any search branch that found something; decrementCounter reads it once COUNT reaches
     * zero to choose between the result and no-result views.
     */
    private boolean resultToShow;
    private Button validateDocument;
    /**
     * Collects the results of the parallel document queries; each searchDocuments call replaces it
     * with a fresh list.
     */
    private List<LMDocument> searchResultsDoc;
    private DrawerLayout clientAction;

    /**
     * Request code for opening a found document in TicketActivity; a result of 384 clears the
     * search and redraws the ticket.
     */
    public static final int REQUEST_DOC_ACTION = 636;

    /**
     * Met en attente la vente en cours après confirmation
     */
    private final View.OnClickListener putVenteWaitingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens for quotes, orders or delivery notes, or for an empty sale, so no
            // blank ticket is ever parked.
            if (CurrentDocumentHolder.getInstance().isVente() && !CurrentDocumentHolder.getInstance().getCurrentDocument().isEmpty()) {
                YesNoPopup popup = new YesNoPopup(Accueil.this, CommonsCore.getResourceString(R.string.confirm_mise_en_attente));
                popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean accepted) {
                        if (accepted) {
                            // After confirmation an empty sale becomes current. refreshDocLineList
                            // then redraws the ticket and, through refreshDocumentTotalAmt,
                            // re-queries the count of waiting sales shown beside the button.
                            CurrentDocumentHolder.getInstance().setCurrentDocument(new LMBVente(), false);
                            refreshDocLineList();
                        }
                    }
                });
                popup.show();
            }
        }
    };

    /**
     * Ouvre le popup de visu/choix des ventes en attente
     */
    private final View.OnClickListener displayWaitingVentesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is a separate activity started without a result code; when the user comes
            // back, onResume redraws the ticket from whatever document is then current.
            Intent i = new Intent(Accueil.this, PopUpWaitingTickets.class);
            startActivity(i);
            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }
    };

    /**
     * Ouvre le popup de conversion de vente en commande/devis
     */
    private final View.OnClickListener changeTypeDoc = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The two choices carry ids 0 and 1, which onChoiceDone maps to order and quote. The
            // button is hidden for Std and Lite licences in getContentLayout.
            final RadioPopup radioPopup = new RadioPopup(Accueil.this, CommonsCore.getResourceString(R.string.switch_type_doc));
            radioPopup.addSelectableItem(new Selectable() {
                @Override
                public long getId() {
                    return 0;
                }

                @Override
                public String getLabel() {
                    return CommonsCore.getResourceString(R.string.acfh_commande_sing);
                }
            });
            radioPopup.addSelectableItem(new Selectable() {
                @Override
                public long getId() {
                    return 1;
                }

                @Override
                public String getLabel() {
                    return CommonsCore.getResourceString(R.string.acfh_devis);
                }
            });


            // Because the first item is preselected, validating without touching the radios
            // converts the sale to an order.
            radioPopup.setFirstItemSelected(true);
            radioPopup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
                @Override
                public void onChoiceDone(Selectable selectedItem) {

                    // Conversion only happens when the current document is a sale; for any other
                    // type the choice is ignored, but the title and total are still redrawn.
                    if (selectedItem.getId() == 0 && CurrentDocumentHolder.getInstance().isVente()) {
                        LMBCommande doc = LMBCommande.createCommandeFrom(CurrentDocumentHolder.getInstance().getCurrentDocument());

                        CurrentDocumentHolder.getInstance().requestNewDocument(doc, true);
                    } else if (selectedItem.getId() == 1 && CurrentDocumentHolder.getInstance().isVente()) {
                        LMBDevis doc = LMBDevis.createDevisFrom(CurrentDocumentHolder.getInstance().getCurrentDocument());

                        CurrentDocumentHolder.getInstance().requestNewDocument(doc, true);
                    }

                    // Only the header and total are refreshed here, not the line list.
                    refreshDocTitle(CurrentDocumentHolder.getInstance().getCurrentDocument());
                    refreshDocumentTotalAmt();
                }
            });

            radioPopup.show();
        }
    };

    /**
     * Clear la barre de recherche, et reset les articles favoris
     */
    private final View.OnClickListener clearSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            KeyboardUtils.hideKeyboard(Accueil.this, searchBar);
            // The persisted field values and the text are cleared before searchAll(null), so the
            // blank branch runs: it reloads favourite articles and hides the client and document
            // rows.
            FieldPersistency.purge(Accueil.this);
            searchBar.setText("");
            clearSearch.setVisibility(View.GONE);
            searchAll(null);
        }
    };

    /**
     * Ouvre l'annuaire
     */
    private final View.OnClickListener annuaireListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closes the client drawer first, then opens the directory through the base class
            // launcher.
            clientAction.closeDrawer(Gravity.RIGHT);
            Intent i = new Intent(Accueil.this, Annuaire.class);
            startLMBTabletActivity(i, null);
        }
    };

    /**
     * Ouvre le catalogue
     */
    private final View.OnClickListener catalogueListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(Accueil.this, Catalogue.class);
            startLMBTabletActivity(i, null);
        }
    };

    /**
     * Ajout d'une info de doc line (Message)
     */
    private final View.OnClickListener addLineInfoAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputPopup popup = new InputPopup(Accueil.this, CommonsCore.getResourceString(R.string.msg));
            popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String choice) {
                    // The entered text becomes the info line's first argument, with an empty
                    // second one. The line is added to the current document before the ticket list
                    // is rebuilt.
                    LMBDocLineInfo input = new LMBDocLineInfo(choice, "");
                    CurrentDocumentHolder.getInstance().getCurrentDocument().addDocLineInfo(input);
                    refreshDocLineList();
                }
            });
            popup.setLargeInput(true);
            popup.show();
        }
    };

    /**
     * Annulation de la vente en cours, ouvre une nouvelle vente
     */
    private final View.OnClickListener cancelDocumentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cancel button is only visible when the current document is not a sale (see
            // refreshDocumentTotalAmt). This turns the quote, order or delivery note into a sale
            // built from it and makes that sale current.
            LMBVente doc = LMBVente.createVenteFrom(CurrentDocumentHolder.getInstance().getCurrentDocument());

            CurrentDocumentHolder.getInstance().requestNewDocument(doc, true);
            refreshDocLineList();
            refreshDocumentTotalAmt();
        }
    };

    /**
     * Ouvre le tiroir de l'annuaire sur l'accueil
     */
    private View.OnClickListener onSwitchClient = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A transparent scrim keeps the ticket visible behind the client drawer.
            clientAction.setScrimColor(getResources().getColor(R.color.transparent));
            clientAction.openDrawer(Gravity.RIGHT);

        }
    };

    /**
     * Valide le ticket et ouvre la page d'encaissement
     */
    final private View.OnClickListener validateDocumentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A value of -1 means the licence sets no cap on sales; any other value is the maximum
            // number of validated sales.
            long nbMaxVentes = new MappingManager().getVariableValue(RoverCashLicense.MAX_VENTES);
            //Une licence a été restreinte à son nombre de ticket
            if (nbMaxVentes != -1) {
                // Counts the sales already validated in the local database. Example: with a cap of
                // 50 and 50 validated sales, the test fails and the click does nothing, with no
                // message shown.
                long nbVentesAlreadyValidated = LMBQueryExecutor.getCountOf(new LMBVente(), "ventes.vente_statut='validee'");
                if (nbVentesAlreadyValidated < nbMaxVentes) {
                    LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
                    LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
                    String caisseState = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
                    payIfPrerequisitesOkay(doc, vendeur, caisseState);
                }
            } else {
                // Without a cap, the same prerequisites check runs directly.
                LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
                LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
                String caisseState = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
                payIfPrerequisitesOkay(doc, vendeur, caisseState);
            }

        }
    };

    /**
     * Affiche ou non le bouton de suppression du texte de la recherche
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only text counts as blank, so the clear cross stays hidden.
            if (StringUtils.isNotBlank(searchBar.getText().toString())) {
                clearSearch.setVisibility(View.VISIBLE);
            } else {
                clearSearch.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Initialise le listener de la barre de recherche
     */
    private final TextView.OnEditorActionListener searchBarEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the key-down event runs the search, so one press and release of Enter searches
            // once; returning true consumes the event.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                KeyboardUtils.hideKeyboard(Accueil.this, searchBar);
                // The raw text is passed on; searchAll does the quote escaping and the splitting.
                searchAll(searchBar.getText().toString());
                searchBar.requestFocus();
                clearSearch.setVisibility(View.VISIBLE);
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Lance la création d'un nouveau client (= ouverture de CreateClient avec RequestCode)
     */
    private View.OnClickListener createClientListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only sellers with client-admin rights may create clients; others get a toast and the
            // drawer stays open.
            if (ListVendeursHolder.getInstance().getCurrent().canAdminClients()) {
                clientAction.closeDrawer(Gravity.RIGHT);
                Intent i = new Intent(Accueil.this, CreateClient.class);
                // The result comes back to onActivityResult under REQUEST_CLIENT_CREATION, where
                // the new client is set on the current document.
                startActivityForResult(i, REQUEST_CLIENT_CREATION);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            } else {
                ToastPopup toast = new ToastPopup(Accueil.this, CommonsCore.getResourceString(R.string.droits_insuffisants));
                toast.show();
            }

        }
    };

    /**
     * Ouvre la vue photo en scannant un code bar.
     */
    private View.OnClickListener cameraListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Delegates to the base class; the decoded text arrives in onBarcodeScanned.
            requestBarcodeScan();
        }
    };

    /**
     * These snapshots are taken when the activity object is built, before getContentLayout runs.
     * onResume compares them with the current settings to decide whether the article area must be
     * rebuilt.
     */
    private boolean lastStateEncaissementLibre = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
    private int lastStateFavorisSize = ListFavorisHolder.getInstance().getList().size();
    /**
     * onResume compares this by reference (!=), so any other client instance counts as a change.
     */
    private LMClient lastClient = CurrentDocumentHolder.getInstance().getCurrentDocument().getClient();
    private String lastSellinMode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE);
    private String lastAffMode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_ACCUEIL_ARTICLE_MODE);

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup root) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.activity_caisse, root, false);

        showAppIcon();

        catalogue = layout.findViewById(R.id.go_catalogue);
        noResult = layout.findViewById(R.id.accueil_no_result);
        mainResult = layout.findViewById(R.id.result_accueil);
        searchBar = (EditText) layout.findViewById(R.id.search);
        clearSearch = layout.findViewById(R.id.clearSearch);
        camera = layout.findViewById(R.id.camera);
        clientAction = (DrawerLayout) layout.findViewById(R.id.accueil_client_drawer);
        userActionBlock = layout.findViewById(R.id.action_block);
        clearClientBlock = layout.findViewById(R.id.client_block);
        clearClientCross = layout.findViewById(R.id.clear_client);

        // fidelity
        fidelityBlock = (LinearLayout) layout.findViewById(R.id.fidelity_container);
        fidelityPoints = (TextView) layout.findViewById(R.id.fidelity_points_won);

        documentId = (TextView) layout.findViewById(R.id.ticket_id);
        documentClient = (TextView) layout.findViewById(R.id.ticket_clientLib);
        documentClientPtsFidelity = (TextView) layout.findViewById(R.id.ticket_clientPtsFid);
        changeDocTypeButton = layout.findViewById(R.id.buttonChangerTypeDoc);
        documentTotAmt = (TextView) layout.findViewById(R.id.ticket_total);
        docLinesListView = (DragSortListView) layout.findViewById(R.id.ticket_list);
        putVenteWaiting = layout.findViewById(R.id.buttonMettreEnAttente);
        alreadyWaitingVentesNb = (TextView) layout.findViewById(R.id.dejaEnAttenteNb);
        displayWaitingVentes = layout.findViewById(R.id.dejaEnAttenteButton);
        cancelDocument = (TextView) layout.findViewById(R.id.cancel_document);
        validateDocument = (Button) layout.findViewById(R.id.validate_document);
        buttonSeparator = layout.findViewById(R.id.button_separator);
        addLineInfo = layout.findViewById(R.id.add_line_info);

        clientListLib = (TextView) layout.findViewById(R.id.accueil_lib_clients);
        clientListSep = layout.findViewById(R.id.accueil_sep_clients);
        docsListLib = (TextView) layout.findViewById(R.id.accueil_lib_docs);
        docsListSep = layout.findViewById(R.id.accueil_sep_docs);
        articlesListLib = (TextView) layout.findViewById(R.id.accueil_lib_articles);
        articlesListSep = layout.findViewById(R.id.accueil_sep_articles);

        clientList = (RecyclerView) layout.findViewById(R.id.accueil_list_clients);
        documentsList = (RecyclerView) layout.findViewById(R.id.accueil_list_documents);
        articlesList = (RecyclerView) layout.findViewById(R.id.accueil_list_articles);

        layout.findViewById(R.id.create_client).setOnClickListener(onSwitchClient);
        articlesListView = (ListView) layout.findViewById(R.id.article_list_view);

        // Lite licences hide the client's loyalty points but keep their space (INVISIBLE, not
        // GONE), so the header layout does not shift.
        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            documentClientPtsFidelity.setVisibility(View.INVISIBLE);
        }

        // Document type conversion is only offered on licences other than Std and Lite.
        if (RoverCashLicense.getCurrentLicense().isRoverCashStd() || RoverCashLicense.getCurrentLicense().isRoverCashLite())
            this.changeDocTypeButton.setVisibility(View.GONE);

        // Listeners are bound after every view lookup above, because initListeners dereferences
        // all of these fields.
        initListeners();
        hideBackButton();

        clientList.setHasFixedSize(true);
        // Client and document thumbnails each scroll horizontally in a single row.
        clientList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        documentsList.setHasFixedSize(true);
        documentsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // initArticleList must run before favourites load. It chooses grid or list mode and
        // installs the listener that sets nbCol, which the height formulas in the article
        // callbacks divide by.
        initArticleList();

        // Loading favourites ends in searchAll(null), which fills the article area for the first
        // time.
        initFavorisListHolder();
        // Lite and the demo open no seller session, which is what sets the current till otherwise.
        if (RoverCashLicense.getCurrentLicense().isRoverCashLite() || RoverCashConfig.isDemoModeActivated())
            initCaisseListHolder();
        // Draws whatever document the holder already contains as soon as the views exist.
        refreshDocLineList();
        refreshDocumentTotalAmt();

        MappingManager mappingManager = new MappingManager();
        // The image system update runs outside demo mode whenever the
        // ROVERCASH_IMAGE_SYSTEM_UPDATED flag is still false.
        if (!RoverCashConfig.isDemoModeActivated() && !mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_IMAGE_SYSTEM_UPDATED)) {
            RequestImageUpdate requestImageUpdate = new RequestImageUpdate(this, this);
            requestImageUpdate.executeUpdate();
        }

        // The catalogue-reset notice appears once, because the flag is cleared right after the
        // popup is shown.
        if (new MappingManager().getVariableValue(RoverCashConfig.Variables.CATALOGUE_AS_BEEN_RESTED)) {
            MessagePopup p = new MessagePopup(this, CommonsCore.getResourceString(R.string.catalogue_synchronising));
            p.show();
            new MappingManager().setVariableValue(RoverCashConfig.Variables.CATALOGUE_AS_BEEN_RESTED, false);
        }

        SuggestRateApp.suggestUserRateAppIfNotDone(this);

        return layout;
    }

    /**
     * Loads every till into ListCaissesHolder and then picks the current one. onNothingFound
     * forwards an empty list, so the holder is still set.
     */
    private static void initCaisseListHolder(){
        MetaFront.getListOf(new LMBRequestListCallback<LMBCaisse>() {
            @Override
            public void callback(List<LMBCaisse> cs) {
                ListCaissesHolder.getInstance().setList(cs);
                findAndSetCurrentCaisse(cs);
            }

            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBCaisse>(0));
            }
        }, LMBCaisse.class);
    }

    /**
     * Each till whose type_caisse value, used as a regex, matches the word auxiliaire becomes
     * current in the holder and is saved in CURRENT_CAISSE_ID. The loop never stops early, so with
     * several matches the last one wins; with no match, nothing changes.
     */
    private static void findAndSetCurrentCaisse(List<LMBCaisse> cs) {
        int size = cs.size();
        for(int i = 0; i < size; i++){
            LMBCaisse c = cs.get(i);
            if("auxiliaire".matches(c.getDataAsString("type_caisse"))){
                ListCaissesHolder.getInstance().setCurrentId(c.getKeyValue());
                new MappingManager().setVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID, c.getKeyValue());
            }
        }
    }

    /**
     * Sets up the article area for the display mode captured in lastAffMode: a measured grid of
     * cards in icon mode, otherwise a plain list view.
     */
    public void initArticleList() {
        if (lastAffMode.matches("rovercash_icon_mode")) {
            articlesListView.setVisibility(View.GONE);
            articlesList.setVisibility(View.VISIBLE);
            articlesList.setHasFixedSize(true);
            // The grid starts with 3 spans; the real count can only be known once the view has a
            // width, so the global layout listener corrects it after the first layout pass.
            articlesList.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            articlesList.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            RecyclerView.LayoutManager lManager = articlesList.getLayoutManager();
                            if (lManager == null || !(lManager instanceof GridLayoutManager)) {
                                return;
                            }
                            GridLayoutManager glManager = (GridLayoutManager) lManager;
                            // The listener removes itself so the column count is computed only
                            // once; the older removal method is used before Jelly Bean.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                articlesList.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                articlesList.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }

                            // Columns = floor(list width / card width), with cards 150 dp wide.
                            // Example: a 1000 px list with 300 px cards gives floor(3.33) = 3
                            // columns; a list narrower than one card gives 0, which is raised to
                            // 1.
                            int viewWidth = articlesList
                                    .getMeasuredWidth();
                            float cardViewWidth = DisplayUtils
                                    .convertDpToPixel(150, Accueil.this);
                            nbCol = (int) Math.floor(viewWidth
                                    / cardViewWidth);
                            if (nbCol == 0) {
                                nbCol = 1;
                            }
                            glManager.setSpanCount(nbCol);
                            glManager.setSpanCount(Math.max(1, nbCol));
                            glManager.requestLayout();

                        }
                    });
        } else {
            articlesList.setVisibility(View.GONE);
            articlesListView.setVisibility(View.VISIBLE);
            // A fixed height for twelve 80 dp rows, i.e. 960 dp; the search callbacks later resize
            // it to the actual number of rows.
            articlesListView.getLayoutParams().height = (int) DisplayUtils.convertDpToPixel(80 * 12, this);//80dp est la taille d'un item : on prévoit 12 items
        }
    }

    /**
     * Wires every click and text listener, so it must run after the view fields are bound. The
     * drawer buttons are looked up inside clientAction rather than the root layout.
     */
    private void initListeners() {
        searchBar.addTextChangedListener(searchTextWatcher);
        searchBar.setOnEditorActionListener(searchBarEditorActionListener);
        catalogue.setOnClickListener(catalogueListener);
        putVenteWaiting.setOnClickListener(putVenteWaitingListener);
        displayWaitingVentes.setOnClickListener(displayWaitingVentesListener);
        validateDocument.setOnClickListener(validateDocumentListener);
        cancelDocument.setOnClickListener(cancelDocumentListener);
        clearSearch.setOnClickListener(clearSearchListener);
        camera.setOnClickListener(cameraListener);
        changeDocTypeButton.setOnClickListener(changeTypeDoc);
        addLineInfo.setOnClickListener(addLineInfoAction);
        clientAction.findViewById(R.id.accueil_select_client).setOnClickListener(annuaireListener);
        clientAction.findViewById(R.id.accueil_create_client).setOnClickListener(createClientListener);
        clientAction.findViewById(R.id.close_client_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clientAction.closeDrawer(Gravity.RIGHT);
            }
        });
    }

    /**
     * When the base class reports new favourites, they are reloaded, which ends by resetting the
     * search area to them.
     */
    @Override
    protected void onFavorisReceived() {
        initFavorisListHolder();

    }

    /**
     * Envoie la vue vers l'encaissement si les prérequis sont remplis
     *
     * @param doc         Le document que l'on souhaite encaisser
     * @param vendeur     Le vendeur associé
     * @param caisseState L'état de la caisse
     */
    private void payIfPrerequisitesOkay(LMDocument doc, LMVendeur vendeur, String caisseState) {
        // Checks run in this order: a missing seller stops silently; a negative total needs refund
        // rights; a closed till blocks unless on Lite; an empty document does nothing.
        if (vendeur != null) {
            // A negative TTC total means a refund. Example: a ticket of -12.50 from a seller
            // without refund rights shows the refusal popup and goes no further.
            if (doc.getTTCSumAmt(true).compareTo(BigDecimal.ZERO) < 0 && !vendeur.canAdminDoRefund()) {
                MessagePopup p = new MessagePopup(Accueil.this, CommonsCore.getResourceString(R.string.refund_not_permitted), CommonsCore.getResourceString(R.string.cancel));
                p.show();
            } else {
                // La caisse n'est pas ouverte
                if (!caisseState.matches("1") && !RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                    YesNoPopup popup = new YesNoPopup(Accueil.this, CommonsCore.getResourceString(R.string.caisse_not_opened));
                    popup.setYesButtonText(CommonsCore.getResourceString(R.string.caisse_to_open));
                    popup.setNoButtonText(CommonsCore.getResourceString(R.string.back));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean continuer) {
                            // Choosing yes opens the till screen; no just closes the popup and
                            // leaves the ticket as it is.
                            if (continuer) {
                                Intent intent = new Intent(Accueil.this, Caisse.class);
                                startLMBTabletActivity(intent);
                            }
                        }
                    });
                    popup.show();
                } else if (!doc.isEmpty()) {
                    // Documents that accept payment go to the payment screen with no extras.
                    // Others open TicketActivity with the action RoverCashDocValidation and the
                    // document under param_document.
                    if (doc.acceptPayments()) {
                        Intent i = new Intent(Accueil.this, Encaissement.class);
                        startLMBTabletActivity(i, null);
                    } else {
                        Intent ticketAction = new Intent(Accueil.this, TicketActivity.class);
                        ticketAction.setAction("RoverCashDocValidation");

                        Bundle b = new Bundle();
                        b.putParcelable("param_document", doc);
                        ticketAction.putExtras(b);

                        startActivity(ticketAction);
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                    }
                }
            }
        }
    }

    /**
     * Initialise la liste des favoris en cherchant dans la BdD les articles présents
     */
    private void initFavorisListHolder() {
        // Favourites are fetched ordered by their ordre column; an empty result still stores an
        // empty list and refreshes the view.
        MetaFront.getListOf(new LMBRequestListCallback<LMBFavoris>() {
            @Override
            public void callback(List<LMBFavoris> articles) {
                ListFavorisHolder.getInstance().setList(articles);

                // With no search term, this shows the favourite articles, or the newest ones when
                // there are no favourites.
                searchAll(null);
            }

            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBFavoris>(0));
            }
        }, "articles_favoris.ordre", LMBFavoris.class);
    }

    /**
     * Le scanner a capté une information
     *
     * @param result Le résultat du scan
     */
    @Override
    protected void onBarcodeScanned(String result) {
        // The scanned code also fills the search bar. That lets displaySearchedDocuments compare
        // it with document references, and a single matching article is added directly.
        searchBar.setText(result);
        searchAll(result);
    }

    @Override
    protected void onButtonHomeClicked() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void onActivityResult(int requestCode, int result, Intent intent) {

        // A result of 384 from a document action means the search is cleared and the ticket
        // redrawn.
        if (requestCode == REQUEST_DOC_ACTION) {//Retour d'une action sur un document
            if (result == 384) {
                searchBar.setText("");
                searchAll("");
                refreshDocLineList();
            }
        } else if (requestCode == 345 && result == 648 && intent != null) {

            // Request 345 is the variant popup started from addOnlyArticleResultToDoc; result 648
            // brings back the chosen variant and its quantity.
            if (intent.getExtras() != null) {
                LMBArticle article = (LMBArticle) intent.getExtras().getParcelable("result_extra_article_declinaison");
                // The quantity defaults to 1 when the extra is absent. The info message and redraw
                // only follow when the line was added or merged (ADDED or UPDATED).
                float qteToAdd = intent.getExtras().getFloat("result_extra_qty", 1);
                LMDocument.DOC_LINE_OPERATION_RESULT res = CurrentDocumentHolder.getInstance().getCurrentDocument().addDocLineStdImpl(article, qteToAdd);
                if (res == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || res == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
                    String message = CommonsCore.getResourceString(R.string.product_added_in_ticket);
                    RoverCashMessageService.getInstance().postInfo(message);
                    refreshDocLineList();
                    refreshDocumentTotalAmt();
                }
            }
        } else if (requestCode == REQUEST_CLIENT_CREATION && result == REQUEST_CLIENT_CREATION && intent != null) {
            if (intent.getExtras() != null) {
                LMBClient client = (LMBClient) intent.getExtras().get(RESULT_OK_CLIENT);

                // The new client is set on the current document and handed to
                // MetaFront.queueUpdateOperation. searchAll(null) then resets the search area.
                LMDocument currentDoc = CurrentDocumentHolder.getInstance().getCurrentDocument();
                currentDoc.setClient(client);
                MetaFront.queueUpdateOperation(currentDoc, false);

                refreshDocLineList();
                refreshDocumentTotalAmt();
                searchAll(null);
            }
        } else {
            // Request codes not handled above are passed to the base class.
            super.onActivityResult(requestCode, result, intent);
        }
    }

    @Override
    protected Class getPreviousClassActivity() {
        return Accueil.class;
    }

    /**
     * Lance la recherche dans la BdD des objets associés à la chaîne passée en paramètre;
     * Majoritairement : des vignettes cliquables
     *
     * @param search Le string associé à la recherche
     */
    private void searchAll(String search) {
        // Blank or null input shows the favourites (or the newest articles) and never touches
        // COUNT.
        if (StringUtils.isBlank(search)) {
            blankSearchArticles();
        } else {
            // Three branches must report back: documents, clients and articles. Each decrements
            // COUNT exactly once, and whichever brings it to zero calls decrementCounter.
            COUNT = 3;
            resultToShow = false;

            // Doubling single quotes keeps the term inside the SQL string literals built by the
            // document queries. Example: l'ami becomes l''ami. The client terms are split from
            // this escaped form.
            search = search.replaceAll("'", "''");//On remplace les ' par '' car sinon ça plante la rqt sql.
            // The term is split on runs of whitespace for the client search only; documents and
            // articles use the whole term.
            String[] termSplited = search.split("\\s+");

            searchDocuments(search);

            searchClients(termSplited);

            // The article branch runs two queries in sequence (brands, then articles) but
            // decrements COUNT once, in the article callbacks.
            searchArticlesByBrand(search);
        }
    }

    /**
     * Affiche les résultats ou l'écran "aucun résultat" une fois toutes les recherches terminées
     */
    private void decrementCounter() {
        // Only called once COUNT reaches zero; resultToShow is true when any branch found
        // something.
        if (resultToShow) {
            noResult.setVisibility(View.GONE);
            mainResult.setVisibility(View.VISIBLE);
        } else {
            noResult.setVisibility(View.VISIBLE);
            mainResult.setVisibility(View.GONE);
        }
    }

    /**
     * Lance la recherche des clients avec une requête DAO
     *
     * @param searchTerms Tableau de valeurs associés à la recherche
     */
    private void searchClients(final String[] searchTerms) {
        // Only active clients are searched; QueryUtils adds the like-clause for the terms over the
        // name, organisation and SIRET columns.
        String whereClause = "clients.actif='true' AND ";
        whereClause += QueryUtils.buildAlikeWhereClause("clients", searchTerms, new String[]{"nom", "prenom", "nom_complet", "organisation_complet", "nom_organisation", "siret"});
        MetaFront.getListOf(new LMBRequestListCallback<LMBClient>() {
            @Override
            public void onPreExecute() {
                // The client row is hidden while the query runs, so thumbnails from the previous
                // search do not linger.
                clientListLib.setVisibility(View.GONE);
                clientListSep.setVisibility(View.GONE);
                clientList.setVisibility(View.GONE);
            }

            @Override
            public void onNothingFound() {
                COUNT--;
                if (COUNT == 0) decrementCounter();
                clientListLib.setVisibility(View.GONE);
                clientListSep.setVisibility(View.GONE);
                clientList.setVisibility(View.GONE);
            }

            // On error the row keeps the hidden state set by onPreExecute, and no result is
            // recorded.
            @Override
            public void onError() {
                COUNT--;
                if (COUNT == 0) decrementCounter();
            }

            @Override
            public void callback(List<LMBClient> clients) {
                resultToShow = true;
                COUNT--;
                if (COUNT == 0) decrementCounter();

                clientListLib.setVisibility(View.VISIBLE);
                clientListSep.setVisibility(View.VISIBLE);

                // Keeps the first three clients in the requested order, which is by lower-cased
                // full name.
                if (clients.size() > MAX_CLIENT_RESULT_SIZE) {
                    clients = clients.subList(0, MAX_CLIENT_RESULT_SIZE);
                }

                // The adapter receives the terms rejoined with single spaces.
                clientList.setAdapter(new ClientVignettesAdapter(Accueil.this, StringUtils.join(searchTerms, ' '), clients));
                clientList.setVisibility(View.VISIBLE);
            }
        }, LMBClient.class, whereClause, 1, "LOWER(clients.nom_complet), clients.nom_complet");
    }

    /**
     * Lance la recherche des documents sous la forme des vignettes
     *
     * @param search La recherche utilisateur
     */
    private void searchDocuments(String search) {
        // A fresh list for each search, so results from an earlier search are not mixed in.
        searchResultsDoc = new ArrayList<>(0);

        boolean iAmUsingAllDocTypesExeptBCC = new MappingManager().getVariableValue(RoverCashLicense.DOCUMENT_ALL);
        // The DOCUMENT_ALL licence variable adds delivery-note, order and quote queries to the
        // sales query, so four callbacks are awaited instead of one.
        searchCountDoc = iAmUsingAllDocTypesExeptBCC ? 4 : 1;
        docsListLib.setVisibility(View.GONE);
        docsListSep.setVisibility(View.GONE);
        documentsList.setVisibility(View.GONE);
        // An empty adapter clears the old document thumbnails right away.
        documentsList.setAdapter(new DocumentVignettesAdapter(Accueil.this, new ArrayList<LMDocument>(0)));

        //Vente
        MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
            @Override
            public void onNothingFound() {
                // Every query, whether it finds something or not, calls displaySearchedDocuments,
                // so searchCountDoc reaches zero.
                displaySearchedDocuments();
            }

            @Override
            public void callback(List<LMBVente> vs) {
                searchResultsDoc.addAll(vs);
                displaySearchedDocuments();
            }
        }, LMBVente.class, "ventes.ref_ticket LIKE '%" + search + "%' OR ventes.ref_lmb LIKE '%" + search + "%'");

        // Each query matches its own reference column or the ref_lmb column with a LIKE that
        // contains the term anywhere.
        if (iAmUsingAllDocTypesExeptBCC) {
            //BL
            MetaFront.getListOf(new LMBRequestListCallback<LMBBlc>() {
                @Override
                public void onNothingFound() {
                    displaySearchedDocuments();
                }

                @Override
                public void callback(List<LMBBlc> bls) {
                    searchResultsDoc.addAll(bls);
                    displaySearchedDocuments();
                }
            }, LMBBlc.class, "blcs.ref_blc LIKE '%" + search + "%' OR blcs.ref_lmb LIKE '%" + search + "%'");
            //Commande
            MetaFront.getListOf(new LMBRequestListCallback<LMBCommande>() {
                @Override
                public void onNothingFound() {
                    displaySearchedDocuments();
                }

                @Override
                public void callback(List<LMBCommande> commandes) {
                    searchResultsDoc.addAll(commandes);
                    displaySearchedDocuments();
                }
            }, LMBCommande.class, "commandes.ref_commande LIKE '%" + search + "%' OR commandes.ref_lmb LIKE '%" + search + "%'");
            //Devis
            MetaFront.getListOf(new LMBRequestListCallback<LMBDevis>() {
                @Override
                public void onNothingFound() {
                    displaySearchedDocuments();
                }

                @Override
                public void callback(List<LMBDevis> devis) {
                    searchResultsDoc.addAll(devis);
                    displaySearchedDocuments();
                }
            }, LMBDevis.class, "devis.ref_devis LIKE '%" + search + "%' OR devis.ref_lmb LIKE '%" + search + "%'");
        }
    }

    /**
     * Runs as each document query reports back. Only the last one, when searchCountDoc reaches
     * zero, publishes the merged list and counts the documents branch once in COUNT.
     */
    private void displaySearchedDocuments() {
        searchCountDoc--;
        if (searchCountDoc == 0) {
            if (!searchResultsDoc.isEmpty()) {
                resultToShow = true;
                COUNT--;
                if (COUNT == 0) decrementCounter();
                docsListLib.setVisibility(View.VISIBLE);
                docsListSep.setVisibility(View.VISIBLE);
                // The merged list is reversed and then cut to five. Example: with entries added in
                // the order S1, S2, D1, D2, D3, D4, the reversed list starts D4, D3, D2, D1, S2,
                // and those five are shown.
                Collections.reverse(searchResultsDoc);
                if (searchResultsDoc.size() > MAX_DOC_RESULT_SIZE)
                    searchResultsDoc = searchResultsDoc.subList(0, MAX_DOC_RESULT_SIZE);
                documentsList.setAdapter(new DocumentVignettesAdapter(Accueil.this, searchResultsDoc));
                documentsList.setVisibility(View.VISIBLE);

                // Compares against the bar's raw text, not the quote-escaped term.
                String search = searchBar.getText().toString();

                // Un seul document dont la référence correspond exactement : on l'ouvre directement
                if (searchResultsDoc.size() == 1 && (StringUtils.equalsIgnoreCase(searchResultsDoc.get(0).getReference(), search) || StringUtils.equalsIgnoreCase(searchResultsDoc.get(0).getLMBReference(), search))) {
                    // The document action's result comes back under REQUEST_DOC_ACTION and is
                    // handled in onActivityResult.
                    Intent i = new Intent(Accueil.this, TicketActivity.class);
                    i.setAction("RoverCashDocAction");
                    Bundle b = new Bundle();
                    b.putParcelable("param_document", searchResultsDoc.get(0));
                    i.putExtras(b);
                    startActivityForResult(i, REQUEST_DOC_ACTION);
                    overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                }

            } else {
                // When no document is found, the branch still decrements COUNT once and hides the
                // document row.
                COUNT--;
                if (COUNT == 0) decrementCounter();
                docsListLib.setVisibility(View.GONE);
                docsListSep.setVisibility(View.GONE);
                documentsList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fallback when there are no favourite articles: loads the newest articles, capped by
     * ROVERCASH_MAX_RESULTS_TO_DISPLAY, without touching COUNT.
     */
    private void displayNewestArticles() {
        final int LIMIT_BY_REQUEST = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_MAX_RESULTS_TO_DISPLAY);
        // When free cashing is active, one extra slot is added to the article count used for the
        // grid height.
        final Integer iconeEncaissementLibre = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE) ? 1 : 0;
        MetaFront.getNewestOf(new LMBRequestListCallback<LMBArticle>() {

            @Override
            public void onPreExecute() {
                // Pre execute
                clientListLib.setVisibility(View.GONE);
                clientListSep.setVisibility(View.GONE);
                clientList.setVisibility(View.GONE);

                docsListLib.setVisibility(View.GONE);
                docsListSep.setVisibility(View.GONE);
                documentsList.setVisibility(View.GONE);

                articlesListLib.setVisibility(View.GONE);
                articlesListSep.setVisibility(View.GONE);
                articlesList.setVisibility(View.GONE);
                articlesListView.setVisibility(View.GONE);
            }

            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBArticle>(0));
            }

            @Override
            public void callback(List<LMBArticle> articles) {
                articlesListSep.setVisibility(View.VISIBLE);
                articlesListLib.setVisibility(View.VISIBLE);

                if (lastAffMode.matches("rovercash_icon_mode")) {
                    articlesList.setAdapter(new ArticleVignettesAdapter(Accueil.this, new ArrayList<>(articles)));
                    articlesList.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams layoutParams = articlesList.getLayoutParams();
                    // Grid height = 150 dp × ceil((articles + extra) / nbCol). Example: 7
                    // articles, free cashing on and nbCol 4 give 8 / 4 = 2 with remainder 0, so 2
                    // rows and 300 dp.
                    layoutParams.height = (int) DisplayUtils.convertDpToPixel(
                            150 * ((articles.size() + iconeEncaissementLibre) / nbCol + (((articles.size() + iconeEncaissementLibre) % nbCol) == 0 ? 0 : 1)),
                            Accueil.this);
                } else {
                    articlesListView.setVisibility(View.VISIBLE);
                    articlesListView.setAdapter(new ArticleListAdapter(Accueil.this, new ArrayList<>(articles)));
                    // List mode uses the lastStateEncaissementLibre snapshot rather than the fresh
                    // setting, at 80 dp per row. Example: 5 articles with free cashing on give 6
                    // rows, i.e. 480 dp.
                    int articleCount = lastStateEncaissementLibre ? articles.size() + 1 : articles.size();
                    articlesListView.getLayoutParams().height = (int) DisplayUtils.convertDpToPixel(80 * articleCount, Accueil.this);//80dp est la taille d'un item
                }
            }
        }, LMBArticle.class, LIMIT_BY_REQUEST);
    }

    /**
     * Articles can match by brand name. Brands whose lib_marque resembles the term are fetched
     * first, and their ids are added to the article filters.
     */
    private void searchArticlesByBrand(final String search) {
        SearchEngine searchEngine = new SearchEngine();

        searchEngine.addFilter(new ColumnFilter("lib_marque", new AlikeValuable(search)));
        MetaFront.getListOf(new LMBRequestListCallback<LMBConstructeur>() {
            @Override
            public void callback(List<LMBConstructeur> cs) {
                searchArticles(search, cs);
            }

            @Override
            public void onNothingFound() {
                // With no matching brand, the article search runs with the text filters only.
                searchArticles(search, null);
            }
        }, LMBConstructeur.class, searchEngine.generateWhereClause());
    }

    /**
     * Lance la recherche d'article en utilisant une requête DAO
     *
     * @param search La recherche utilisateur
     */
    private void searchArticles(final String search, List<LMBConstructeur> brands) {
        SearchEngine searchEngine = new SearchEngine();

        // All the label, reference, barcode and brand filters go into one multi-filter, which is
        // added to the engine as a single filter.
        MultiAbstractFilter filters = new MultiAbstractFilter();
        //Recherche le texte "search" dans toutes les colonnes suivantes
        filters.addFilter(new StringColumnFilter("lib", search));
        filters.addFilter(new StringColumnFilter("lib", StringUtils.stripAccents(search)));//Si il y'a des accents on recherche sans accent aussi
        // References and barcodes are matched with AlikeValuable; the label uses
        // StringColumnFilter, once as typed and once without accents.
        filters.addFilter(new ColumnFilter("ref_erp", new AlikeValuable(search)));
        filters.addFilter(new ColumnFilter("reference1", new AlikeValuable(search)));
        filters.addFilter(new ColumnFilter("reference2", new AlikeValuable(search)));
        filters.addFilter(new ColumnFilter("code_barre1", new AlikeValuable(search)));
        filters.addFilter(new ColumnFilter("code_barre2", new AlikeValuable(search)));
        // One id_marque filter is added per matching brand.
        if (brands != null) {
            for (LMBConstructeur c : brands) {
                filters.addFilter(new ColumnFilter("id_marque", new UniqueValuable(c.getKeyValue())));
            }
        }
        searchEngine.addFilter(filters);
        // Variant display mode: the parent mode excludes statut_declinaison 1, the children mode
        // excludes 2, and any other value adds no filter.
        String declinaisonMode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE);
        if (declinaisonMode.matches("rovercash_affichage_article_parent")) {
            searchEngine.addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("1")));
        } else if (declinaisonMode.matches("rovercash_affichage_articles_enfants")) {
            searchEngine.addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("2")));
        }

        String where = searchEngine.generateWhereClause();
        final Integer iconeEncaissementLibre = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE) ? 1 : 0;

        MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>() {
            @Override
            public void onPreExecute() {
                // Pre execute
                articlesListLib.setVisibility(View.GONE);
                articlesListSep.setVisibility(View.GONE);
                articlesList.setVisibility(View.GONE);
                articlesListView.setVisibility(View.GONE);
            }

            @Override
            public void onNothingFound() {
                // When no article is found, COUNT still drops once. The grid gets an empty adapter
                // and stays visible while the label and separator are hidden.
                COUNT--;
                if (COUNT == 0) decrementCounter();
                articlesListLib.setVisibility(View.GONE);
                articlesListSep.setVisibility(View.GONE);
                articlesListView.setVisibility(View.GONE);
                articlesList.setAdapter(new ArticleVignettesAdapter(Accueil.this, new ArrayList<LMBArticle>(0)));
                articlesList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                COUNT--;
                if (COUNT == 0) decrementCounter();
                articlesListLib.setVisibility(View.GONE);
                articlesListSep.setVisibility(View.GONE);
                articlesListView.setVisibility(View.GONE);
                articlesList.setAdapter(new ArticleVignettesAdapter(Accueil.this, new ArrayList<LMBArticle>(0)));
                articlesList.setVisibility(View.VISIBLE);
            }

            @Override
            public void callback(List<LMBArticle> articles) {
                // resultToShow is set before decrementing, so the result view is shown when
                // articles are the last branch to finish.
                resultToShow = true;
                COUNT--;
                if (COUNT == 0) decrementCounter();
                articlesListLib.setVisibility(View.VISIBLE);
                articlesListSep.setVisibility(View.VISIBLE);

                if (lastAffMode.matches("rovercash_icon_mode")) {
                    articlesList.setAdapter(new ArticleVignettesAdapter(Accueil.this, new ArrayList<>(articles)));
                    articlesList.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams layoutParams = articlesList.getLayoutParams();
                    layoutParams.height = (int) DisplayUtils.convertDpToPixel(
                            150 * ((articles.size() + iconeEncaissementLibre) / nbCol + (((articles.size() + iconeEncaissementLibre) % nbCol) == 0 ? 0 : 1)),
                            Accueil.this);
                } else {
                    articlesListView.setVisibility(View.VISIBLE);
                    articlesListView.setAdapter(new ArticleListAdapter(Accueil.this, new ArrayList<>(articles)));
                    int articleCount = lastStateEncaissementLibre ? articles.size() + 1 : articles.size();
                    articlesListView.getLayoutParams().height = (int) DisplayUtils.convertDpToPixel(80 * articleCount, Accueil.this);//80dp est la taille d'un item
                }

                // A single matching article, for example when a scanned barcode matches one
                // article, is added to the ticket straight away.
                if (articles.size() == 1) {
                    LMBArticle article = articles.get(0);
                    addOnlyArticleResultToDoc(article);
                }
            }
        }, LMBArticle.class, where, 1);
    }

    /**
     * Tries to add the article as a standard line and reacts to the outcome. Articles that must be
     * edited first go to PopUpEncaissementLibre, parent variant articles go to the variant picker
     * under request 345, and added or merged lines redraw the ticket. Any other outcome does
     * nothing.
     */
    private void addOnlyArticleResultToDoc(LMBArticle article) {
        LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

        LMDocument.DOC_LINE_OPERATION_RESULT res = doc.addDocLineStdImpl(article);
        if (res == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {

            Intent intent = new Intent(Accueil.this, PopUpEncaissementLibre.class);
            Bundle b = new Bundle();
            b.putParcelable("article", article);
            intent.putExtras(b);
            startActivity(intent);

        } else if (res == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE) {
            // afficher le popup article avec déclinaison. on affiche si c'est un article décliné avec statut = parent
            Intent intent = new Intent(Accueil.this, ArticleDeclinaisonPopup.class);
            Bundle b = new Bundle();
            b.putParcelable("article_parent", article);
            intent.putExtras(b);
            // The chosen variant comes back to onActivityResult under request 345 with result 648.
            startActivityForResult(intent, 345);

        } else if (res == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || res == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
            refreshDocLineList();
            refreshDocumentTotalAmt();

            String message = CommonsCore.getResourceString(R.string.product_added_in_ticket);
            RoverCashMessageService.getInstance().postInfo(message);
        }
    }

    /**
     * Réinitialise l'affichage des articles
     */
    private void blankSearchArticles() {

        // The blank view never goes through COUNT, so the result area is shown directly.
        noResult.setVisibility(View.GONE);
        mainResult.setVisibility(View.VISIBLE);

        // Favourites are fetched by their ids; when none are found, displayNewestArticles takes
        // over.
        List<Long> ids = ListFavorisHolder.getInstance().getIdsList();
        final Integer iconeEncaissementLibre = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE) ? 1 : 0;

        MetaFront.getByIds(new LMBRequestListCallback<LMBArticle>() {

            @Override
            public void onPreExecute() {
                // Pre execute
                clientListLib.setVisibility(View.GONE);
                clientListSep.setVisibility(View.GONE);
                clientList.setVisibility(View.GONE);

                docsListLib.setVisibility(View.GONE);
                docsListSep.setVisibility(View.GONE);
                documentsList.setVisibility(View.GONE);

                articlesListLib.setVisibility(View.GONE);
                articlesListSep.setVisibility(View.GONE);
                articlesList.setVisibility(View.GONE);
                articlesListView.setVisibility(View.GONE);
            }

            @Override
            public void onNothingFound() {
                displayNewestArticles();
            }

            @Override
            public void callback(List<LMBArticle> articles) {
                articlesListSep.setVisibility(View.VISIBLE);
                articlesListLib.setVisibility(View.VISIBLE);

                if (lastAffMode.matches("rovercash_icon_mode")) {
                    articlesList.setVisibility(View.VISIBLE);
                    articlesList.setHasFixedSize(true);
                    // The grid layout manager is replaced on every blank search, along with a new
                    // self-removing listener that recomputes the span from the measured width.
                    articlesList.setLayoutManager(new GridLayoutManager(Accueil.this, 3, GridLayoutManager.VERTICAL, false));
                    articlesList.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                    RecyclerView.LayoutManager lManager = articlesList.getLayoutManager();
                                    if (lManager == null || !(lManager instanceof GridLayoutManager)) {
                                        return;
                                    }
                                    GridLayoutManager glManager = (GridLayoutManager) lManager;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        articlesList.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                    } else {
                                        articlesList.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(this);
                                    }

                                    int viewWidth = articlesList
                                            .getMeasuredWidth();
                                    float cardViewWidth = DisplayUtils
                                            .convertDpToPixel(150,
                                                    Accueil.this);
                                    // This span only goes to the layout manager; nbCol, used by
                                    // the height below, keeps the value set in initArticleList.
                                    int newSpanCount = (int) Math.floor(viewWidth
                                            / cardViewWidth);
                                    glManager.setSpanCount(newSpanCount);
                                    glManager.requestLayout();
                                }

                            });
                    // The height is computed now, before the new listener runs, using the current
                    // nbCol and the same 150 dp-per-row rule as the search callbacks.
                    RecyclerView.LayoutManager lManager = articlesList.getLayoutManager();
                    if (lManager != null && lManager instanceof GridLayoutManager) {
                        ViewGroup.LayoutParams layoutParams = articlesList.getLayoutParams();
                        layoutParams.height = (int) DisplayUtils.convertDpToPixel(
                                150 * ((articles.size() + iconeEncaissementLibre) / nbCol + (((articles.size() + iconeEncaissementLibre) % nbCol) == 0 ? 0 : 1)),
                                Accueil.this);
                    }
                    articlesList.setAdapter(new ArticleVignettesAdapter(Accueil.this, new ArrayList<>(articles)));
                } else {
                    articlesListView.setVisibility(View.VISIBLE);
                    // 80 dp per row, plus one row when the free-cashing snapshot is true.
                    int articleCount = lastStateEncaissementLibre ? articles.size() + 1 : articles.size();
                    articlesListView.getLayoutParams().height = (int) DisplayUtils.convertDpToPixel(80 * articleCount, Accueil.this);//80dp est la taille d'un item
                    articlesListView.setAdapter(new ArticleListAdapter(Accueil.this, new ArrayList<>(articles)));
                }
            }
        }, LMBArticle.class, ids);
    }

    /**
     * Invalide la session si on est connecté et ferme la vue si elle est ouverte
     */
    @Override
    public void onBackPressed() {
        // Outside demo mode and on licences other than Lite, leaving home ends the seller session
        // and returns to Login; in every case this activity finishes.
        if (!RoverCashConfig.isDemoModeActivated() && !RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            RoverCashConfig.Login.invalidSessionVendeur();

            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
        }
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the client drawer and redraws the ticket each time the screen returns, since
        // other screens may have changed the current document.
        clientAction.closeDrawer(Gravity.RIGHT);
        refreshDocLineList();

        // A different client instance resets the search area; searchAll with an empty string takes
        // the blank branch.
        if (lastClient != CurrentDocumentHolder.getInstance().getCurrentDocument().getClient()) {
            lastClient = CurrentDocumentHolder.getInstance().getCurrentDocument().getClient();
            searchAll("");
        }

        // When the number of favourites has changed, the list is sent through
        // ListFavorisHolder.sendToLmb and the favourites are redrawn.
        if (lastStateFavorisSize != ListFavorisHolder.getInstance().getList().size()) {
            lastStateFavorisSize = ListFavorisHolder.getInstance().getList().size();
            ListFavorisHolder.sendToLmb();

            blankSearchArticles();
        }


        // A change in free cashing, selling mode or article display mode rebuilds the article
        // area, but only while the search bar is empty. With text present, the snapshots keep
        // their old values, so the check fires again on a later resume.
        if (lastStateEncaissementLibre != new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE)
                || !StringUtils.equals(lastSellinMode, new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE))
                || !StringUtils.equals(lastAffMode, new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_ACCUEIL_ARTICLE_MODE))) {
            if (StringUtils.isBlank(searchBar.getText().toString())) {
                lastStateEncaissementLibre = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
                lastStateFavorisSize = ListFavorisHolder.getInstance().getList().size();
                lastSellinMode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE);
                lastAffMode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_ACCUEIL_ARTICLE_MODE);
                blankSearchArticles();
            }
        }
    }

    /**
     * Asks the base class to set up the printer when none is connected while this screen is
     * active.
     */
    @Override
    protected boolean shouldInitPrinterIfNotConnected() {
        return true;
    }

    /**
     * Returns true when the price, rounded half-up to two decimals, equals none of the listed
     * prices, or when the first entry is an empty string. Example: 12.345 rounds to 12.35, so
     * ["12.35"] gives false and ["12.30"] gives true. The list needs at least one entry, and each
     * non-empty entry must parse as a BigDecimal.
     */
    public Boolean isActualPuDifferentFromListPu(BigDecimal actualPu, List<String> listePu) {
        if (listePu.get(0).equals("")) {
            return true;
        } else {
            for (int i = 0; i < listePu.size(); i++) {
                if (actualPu.setScale(2, RoundingMode.HALF_UP).equals(new BigDecimal(listePu.get(i)).setScale(2, RoundingMode.HALF_UP))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Actualise la zone de titre du document (infos client et numéro d'id du document)
     *
     * @param newDoc Le document qu'il faut actualiser
     */
    private void refreshDocTitle(LMDocument newDoc) {
        // The label depends on the document's model class; a type not listed shows only its id.
        if (newDoc instanceof LMVente) {
            documentId.setText(CommonsCore.getResourceString(R.string.label_vente) + " " + newDoc.getNiceId());
        } else if (newDoc instanceof LMDevis) {
            documentId.setText(CommonsCore.getResourceString(R.string.label_devis) + " " + newDoc.getNiceId());
        } else if (newDoc instanceof LMCommande) {
            documentId.setText(CommonsCore.getResourceString(R.string.label_commande) + " " + newDoc.getNiceId());
        } else if (newDoc instanceof LMBlc) {
            documentId.setText(CommonsCore.getResourceString(R.string.label_blc) + " " + newDoc.getNiceId());
        } else {
            documentId.setText(newDoc.getNiceId());
        }
        // The full name is shown first; for a chosen client who is not a private person, the
        // organisation name replaces it.
        documentClient.setText(CommonsCore.getResourceString(R.string.client) + " : " + newDoc.getClient().getDataAsString("nom_complet"));

        // A key value of -1 is treated as no chosen client: the clear cross is hidden, and tapping
        // the block opens the client drawer instead of clearing.
        if (newDoc.getClient().getKeyValue() != -1) {
            LMBClient client = (LMBClient) newDoc.getClient();
            if (!client.isParticular()) {
                documentClient.setText(CommonsCore.getResourceString(R.string.client) + " : " + newDoc.getClient().getDataAsString("organisation_complet"));
            }
            clearClientCross.setVisibility(View.VISIBLE);
            clearClientBlock.setOnClickListener(onClearClient);
        } else {
            clearClientCross.setVisibility(View.GONE);
            clearClientBlock.setOnClickListener(onSwitchClient);
        }
    }

    /**
     * Actualise la zone des informations de fidéliations du document
     *
     * @param doc Le document qu'il faut actualiser
     */
    private void refreshDocFidelity(LMDocument doc) {
        // Points are shown only for a chosen client on a document with loyalty management,
        // formatted as a float.
        if (doc.getClient().getKeyValue() != -1 && doc.hasFidelityManagement()) {
            fidelityPoints.setText(DisplayUtils.formatFloat(doc.getSumPtsFidelite()));
            fidelityBlock.setVisibility(View.VISIBLE);
        } else {
            fidelityBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Enlève le client courant du document en cours.
     */
    private View.OnClickListener onClearClient = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

            // Clearing puts back the holder's counter client rather than null, because the refresh
            // methods below read the client's fields.
            doc.setClient(ListClientsHolder.CLIENT_COMPTOIR);

            MetaFront.queueUpdateOperation(doc, false);

            // update the current document display
            refreshDocTitle(doc);
            refreshDocumentTotalAmt();
            refreshDocFidelity(doc);
        }
    };

    /**
     * Redraws everything about the current document: total, loyalty block, header, validate button
     * state and the line list. Callers use it after any change to the document.
     */
    public void refreshDocLineList() {

        LMDocument currentDoc = CurrentDocumentHolder.getInstance().getCurrentDocument();
        refreshDocumentTotalAmt();

        refreshDocFidelity(currentDoc);

        refreshDocTitle(currentDoc);

        // An empty document cannot be validated, so the button is dimmed to half opacity and
        // disabled.
        if (currentDoc.isEmpty()) {
            validateDocument.setAlpha(.5f);
            validateDocument.setEnabled(false);
        } else {
            validateDocument.setAlpha(1f);
            validateDocument.setEnabled(true);
        }

        // on mémorise la position de défilement avant de recréer l'adapter
        int savedTopD = 0;
        // The scroll position is saved as the first visible row plus its top offset, because
        // replacing the adapter resets the list.
        int savedPositionD = docLinesListView.getFirstVisiblePosition();


        View vD = docLinesListView.getChildAt(0);
        if (vD != null) {
            savedTopD = vD.getTop();

        }


        // A new adapter is created on each refresh; this activity serves as both the context and
        // the sort/remove listener.
        docLinesListView.setAdapter(new TicketDragSortListAdapter(this, this, currentDoc));
        docLinesListView.setOnDragListener(new ItemToReceiveListener(this));

        //on scroll à la fin de la liste (dernier montant ajouté)
        docLinesListView.setSelection(docLinesListView.getAdapter().getCount() - 1);

        // From Lollipop on, the saved position overrides the jump to the last line, so the list
        // stays where the user was; on older versions it ends on the last line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            docLinesListView.setSelectionFromTop(savedPositionD, savedTopD);
        }
    }

    /**
     * Actualise l'affichage du montant total du document en cours.
     */
    public void refreshDocumentTotalAmt() {
        // Starts the asynchronous waiting-sales count first, then updates the buttons and total
        // synchronously.
        refreshNbWaitingVentes();
        BigDecimal ttc = CurrentDocumentHolder.getInstance().getCurrentDocument().getTTCSumAmt(true);

        // For a sale, the waiting-sales block is shown and the button reads cash in, or refund
        // when the total is below zero. Example: a total of 0 still reads cash in, since the test
        // is >= 0.
        if (CurrentDocumentHolder.getInstance().isVente()) {
            userActionBlock.setVisibility(View.VISIBLE);
            cancelDocument.setVisibility(View.GONE);
            buttonSeparator.setVisibility(View.GONE);
            if (ttc.compareTo(BigDecimal.ZERO) >= 0) {
                validateDocument.setText(CommonsCore.getResourceString(R.string.bouton_encaisser));
            } else {
                validateDocument.setText(CommonsCore.getResourceString(R.string.bouton_refund));
            }
        } else {
            // Other documents hide the waiting-sales block and show cancel; delivery notes get the
            // deliver label, and the rest get validate.
            userActionBlock.setVisibility(View.GONE);
            buttonSeparator.setVisibility(View.VISIBLE);
            cancelDocument.setVisibility(View.VISIBLE);
            if (CurrentDocumentHolder.getInstance().isBlc()) {
                validateDocument.setText(CommonsCore.getResourceString(R.string.deliver));
            } else {
                validateDocument.setText(CommonsCore.getResourceString(R.string.val));
            }
        }

        documentTotAmt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(ttc));
    }

    /**
     * Counts sales with status enattente, leaving out the current document's id so the open sale
     * itself is not counted.
     */
    private void refreshNbWaitingVentes() {
        MetaFront.getListOf(new LMBRequestListCallback<LMBVente>() {
            @Override
            public void callback(List<LMBVente> ventes) {
                alreadyWaitingVentesNb.setText("" + ventes.size());
            }

            @Override
            public void onNothingFound() {
                alreadyWaitingVentesNb.setText("0");
            }
        }, LMBVente.class, "ventes.vente_statut='enattente' AND ventes.id_vente<>" + CurrentDocumentHolder.getInstance().getCurrentDocument().getKeyValue());
    }

    /**
     * Quand une Vignette est sortie de la liste, on actualise l'affichage de cette dernière pour le reflété.
     * Utilisé lors d'un drag&drop
     */
    @Override
    public void onItemSorted() {
        // After a drag-and-drop reorder, the list and the total are rebuilt from the current
        // document.
        refreshDocLineList();
        refreshDocumentTotalAmt();
    }

    /**
     * Qund une Vignette à été mise en corbeille, on peut actualiser l'affichage de la liste avec cette méthode.
     *
     * @param lineRemoved La doc Line qui a été retirée de la liste
     * @param trashId La position de la ligne retirée
     */
    @Override
    public void onItemRemoved(LMBDocLine lineRemoved, int trashId) {
        // The removed line and its position are not used here; the display is rebuilt from the
        // current document.
        refreshDocLineList();
        refreshDocumentTotalAmt();
    }

    @Override
    public Context onContextRequested() {
        // Supplies this activity as the context requested by the sort listener interface.
        return this;
    }
}
