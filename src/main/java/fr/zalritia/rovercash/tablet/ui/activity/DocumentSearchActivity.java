/*
 * Lets the user search saved documents of one type chosen by the caller, preview one, open it in
 * TicketActivity, or start a new document of that type. onCreate reads the document class from the
 * intent extras and instantiates a template document that supplies the status list, column names
 * and title. Building the status checkboxes runs the first search. Every search goes through
 * executeNewDocumentResearch, whose MetaFront callbacks fill the list through
 * DocumentSearchAdapter. metaSearch holds the checked status pairs, and selectedDocument holds the
 * previewed document that the validate button passes on.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.view.LockableScrollView;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultiAbstractFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.roverCashUtils.RCTicketPreview;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DocumentSearchActivity extends LMBTabletActivity {

    /**
     * Set in onCreate and cleared in finish, so it points at this activity only from creation
     * until finish is called.
     */
    public static DocumentSearchActivity instanceOfDocumentSearch = null;

    /**
     * Wraps a query result for the ListView. Its constructor sorts the given list in place, so the
     * caller's list is reordered too.
     */
    private static class DocumentSearchAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<LMDocument> meta;

        public DocumentSearchAdapter(Context context, List<LMDocument> meta ) {
            super();
            this.meta = meta;
            // Sorts by date_saisie, newest first, by comparing the second date to the first. If
            // doc1 is dated earlier than doc2, the result is positive and doc1 goes after doc2. If
            // either date fails to parse, compare stays 0 and the pair counts as equal.
            Collections.sort(meta, new Comparator<LMDocument>() {
                @Override
                public int compare(LMDocument doc1, LMDocument doc2) {
                    int compare = 0;
                    try {
                        SimpleDateFormat sdf = LMBDateFormatters.getFormatterForRequest();
                        Date firstDate = sdf.parse(doc1.getDataAsString("date_saisie"));
                        Date secondDate = sdf.parse(doc2.getDataAsString("date_saisie"));
                        compare = secondDate.compareTo(firstDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return compare;
                }
            });
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return meta.size();
        }

        @Override
        public Object getItem(int position) {
            return meta.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Selection uses the position instead (see
            // onDocumentSelectedListener).
            return 0;
        }

        /**
         * Inflates a fresh row on each call rather than reusing convertView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LMDocument doc = meta.get(position);
            LinearLayout docDisplay = (LinearLayout) inflater.inflate(R.layout.document_search_line, parent, false);
            TextView date = (TextView) docDisplay.findViewById(R.id.doc_date);
            TextView client = (TextView) docDisplay.findViewById(R.id.doc_client);
            TextView amt = (TextView) docDisplay.findViewById(R.id.doc_amt);

            date.setText(LMBDateDisplay.getDisplayableDateFormatted(doc.getDataAsString("date_saisie")));
            String nom = doc.getClient().getDataAsString("nom_complet");
            BigDecimal amtDec = doc.getTTCSumAmt(false);
            String ref = doc.getNiceId();
            // Only a non-blank reference is wrapped in parentheses, so a nice id of 42 shows as
            // "<client name> (42)". A blank one is appended unchanged after the space.
            if(StringUtils.isNotBlank(ref)){
                ref = "(" + ref + ")";
            }
            client.setText(nom + " " + ref);
            // toPlainString avoids exponent notation, so an amount stored as 1E+2 shows as 100.
            amt.setText(amtDec.toPlainString());

            return docDisplay;
        }
    }

    private ImageView clearSearch;
    private EditText searchBar;

    private TextView createNewDocument;
    private TextView noResult;
    private TextView documentTitle;
    private TextView documentRef;

    private LinearLayout possiblesStatusesContainer;
    private ListView searchResultContainer;

    private LinearLayout mainLayout;

    /**
     * Pairs from the template document, reversed in onCreate. first is the label shown on the
     * checkbox; second is the status value used for the default check and the column filter.
     */
    private List<Pair<String, String>> statuses;
    /**
     * Status pairs currently checked. Pairs are added and removed by value equality, and an empty
     * list combined with a blank search bar means "list every document".
     */
    private List<Pair<String, String>> metaSearch;
    private LockableScrollView ticketPreview;
    private Button validateDoc;

    /**
     * Used both to build the template document and as the type queried by MetaFront.
     */
    private Class<? extends LMDocument> docClass;

    /**
     * Document shown in the preview and handed to TicketActivity by the validate button. It stays
     * null until a row is clicked or a search returns exactly one result.
     */
    private LMDocument selectedDocument;
    /**
     * Template instance of docClass. It provides statuses and column names, and it is the document
     * requested when the user creates a new one.
     */
    private LMDocument doc;

    private String docName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceOfDocumentSearch = this;
        final Bundle extras = getIntent().getExtras();

        docClass = (Class<? extends LMDocument>) extras.getSerializable("search_document");
        try {

            doc = docClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        statuses = doc.getPairPossibleStatusesColNames(DocumentSearchActivity.this);
        // The reversal sets the order in which the checkboxes are added to the container.
        Collections.reverse(statuses);
        // Must run after statuses is filled, because building the checkboxes iterates it. It also
        // reads views from mainLayout, which getContentLayout assigns.
        initDocumentSearchContent();
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        // The root is kept so initDocumentSearchContent can look up its child views in it.
        mainLayout = (LinearLayout) inflater.inflate(R.layout.activity_document_search, parent, false);
        return mainLayout;
    }

    @Override
    public void finish() {
        super.finish();
        // Drops the static reference so no stale activity stays reachable after finishing.
        instanceOfDocumentSearch = null;
    }

    @Override
    protected Class getPreviousClassActivity() {
        return null;
    }

    private void initDocumentSearchContent() {
        createNewDocument = (TextView) mainLayout.findViewById(R.id.create_new_document);
        ticketPreview = (LockableScrollView) mainLayout.findViewById(R.id.scroll_container);
        documentTitle = (TextView) findViewById(R.id.ticket_title);
        documentRef = (TextView) findViewById(R.id.ticket_ref);
        noResult = (TextView) findViewById(R.id.no_result);


        searchBar = (EditText) mainLayout.findViewById(R.id.bar_search);
        clearSearch = (ImageView) mainLayout.findViewById(R.id.clearSearch);

        possiblesStatusesContainer = (LinearLayout) mainLayout.findViewById(R.id.possibles_statuses_container);
        searchResultContainer = (ListView) mainLayout.findViewById(R.id.search_result_container);

        createNewDocument.setOnClickListener(onCreateNewDocument);
        clearSearch.setOnClickListener(onClearSearch);
        searchBar.addTextChangedListener(onSearchBarWatcher);
        searchBar.setOnEditorActionListener(searchBarEditorListener);

        validateDoc = (Button) mainLayout.findViewById(R.id.validate_doc);
        mainLayout.findViewById(R.id.camera).setOnClickListener(cameraListener);

        // The preview stays hidden until a document is selected. showDocPreview reveals it by
        // checking for INVISIBLE.
        ticketPreview.setVisibility(View.INVISIBLE);
        validateDoc.setOnClickListener(onSelectedDocListener);

        // metaSearch must exist, and docName must be set, before initCheckGroupSearch runs,
        // because each checkbox label uses docName and the default status is added to metaSearch.
        metaSearch = new ArrayList<>();
        initDocName();
        initCheckGroupSearch();

    }

    /**
     * The first matching type wins. Any other document class leaves docName empty, so titles and
     * checkbox labels start with nothing.
     */
    private void initDocName(){
        if(doc instanceof LMBDevis){
            docName = CommonsCore.getResourceString(R.string.name_devis);
        }else if(doc instanceof LMBCommande){
            docName = CommonsCore.getResourceString(R.string.name_commande);
        }else if(doc instanceof LMBVente){
            docName = CommonsCore.getResourceString(R.string.name_vente);
        }else if(doc instanceof LMBBlc){
            docName = CommonsCore.getResourceString(R.string.name_blc);
        }

        documentTitle.setText(StringUtils.capitalize(docName));

        // Only orders and quotes override the title with the template's status and relabel the
        // create button. Orders use the feminine "new" string and the singular name; other types
        // keep the layout's text.
        if(doc instanceof LMBCommande){
            documentTitle.setText(StringUtils.capitalize(CommonsCore.getResourceString(R.string.name_single_commande) + " : " + doc.getDisplayableStatus(this)));
            createNewDocument.setText(CommonsCore.getResourceString(R.string.new_doc_fem) + " " + CommonsCore.getResourceString(R.string.name_single_commande));
        } else if(doc instanceof LMBDevis){
            documentTitle.setText(StringUtils.capitalize(docName + " : " + doc.getDisplayableStatus(this)));
            createNewDocument.setText(CommonsCore.getResourceString(R.string.new_doc) + " " + docName);
        }
    }

    @Override
    protected void onBarcodeScanned(String barcode) {
        // Setting the text also fires the watcher, which shows the clear icon. The search then
        // runs immediately with the scanned value.
        searchBar.setText(barcode);
        executeNewDocumentResearch();
    }

    /**
     * Has three branches. If the current document is empty, it is replaced directly. If nothing is
     * paid, a popup offers to transform it or discard it. If payments exist, a popup asks for
     * confirmation before replacing it. The activity finishes once a replacement is requested; a
     * "no" in the last popup keeps the activity open.
     */
    private void createNewDocument() {
        final LMDocument currentDoc = CurrentDocumentHolder.getInstance().getCurrentDocument();
        if (currentDoc.isEmpty()) {
            // The client is captured before the current document is replaced, then set on whatever
            // the holder returns as current after requesting the new document.
            final LMClient client = currentDoc.getClient();
            CurrentDocumentHolder.getInstance().setCurrentDocument(new LMBVente(), true);
            CurrentDocumentHolder.getInstance().requestNewDocument(doc, true);
            CurrentDocumentHolder.getInstance().getCurrentDocument().setClient(client);
            finish();
        } else if (currentDoc.getPayments().getPaidValue(true).compareTo(BigDecimal.ZERO) == 0) {
            YesNoPopup popup = new YesNoPopup(DocumentSearchActivity.this, CommonsCore.getResourceString(R.string.warning_doc_creation_not_empty));
            popup.setNoButtonText(CommonsCore.getResourceString(R.string.delete_doc));
            popup.setYesButtonText(CommonsCore.getResourceString(R.string.transform_doc));
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean isYes) {
                    if (isYes) {
                        //Transformation du document
                        if (doc instanceof LMBCommande) {
                            LMBCommande commande = LMBCommande.createCommandeFrom(CurrentDocumentHolder.getInstance().getCurrentDocument());
                            CurrentDocumentHolder.getInstance().requestNewDocument(commande, true);
                        } else if (doc instanceof LMBDevis) {
                            LMBDevis devis = LMBDevis.createDevisFrom(CurrentDocumentHolder.getInstance().getCurrentDocument());
                            CurrentDocumentHolder.getInstance().requestNewDocument(devis, true);
                        }
                    } else {
                        CurrentDocumentHolder.getInstance().requestNewDocument(doc, true);
                    }
                    DocumentSearchActivity.this.finish();
                }
            });
            popup.show();
        } else {
            YesNoPopup popup = new YesNoPopup(DocumentSearchActivity.this, CommonsCore.getResourceString(R.string.warning_current_doc_has_paymeths));
            popup.setNoButtonText(CommonsCore.getResourceString(R.string.doc_cancel));
            popup.setYesButtonText(CommonsCore.getResourceString(R.string.doc_continue));
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean isYes) {
                    if (isYes) {
                        CurrentDocumentHolder.getInstance().requestNewDocument(doc, true);
                        DocumentSearchActivity.this.finish();
                    }
                }
            });
            popup.show();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // The transition is applied after finish so it animates this activity's exit.
        overridePendingTransition(R.anim.bottom_to_up_enter, R.anim.bottom_to_up_exit);
    }

    /**
     * Adds one checkbox per status and runs the first search only after the last one is added, so
     * the default-checked status is already in metaSearch. With no statuses, no search runs and
     * the list stays empty.
     */
    private void initCheckGroupSearch() {
        for (int i = 0; i < statuses.size(); i++) {
            possiblesStatusesContainer.addView(addPossibleStatuLine(statuses.get(i)));
            if (i == statuses.size() - 1) {
                executeNewDocumentResearch();
            }
        }

    }

    private void executeNewDocumentResearch() {
        // With a blank bar and no checked status, everything of docClass is listed. Otherwise a
        // where clause is built from the status filters and the search term.
        if(StringUtils.isBlank(searchBar.getText().toString()) && metaSearch.isEmpty()) {
            showAllDocs();
        } else {
                SearchEngine searchEngine = new SearchEngine();
                MultiAbstractFilter multiAbstractBarSearchFilter = new MultiAbstractFilter();
                MultiAbstractFilter multiAbstractMetaFilter = new MultiAbstractFilter();

                // Every checked status becomes a filter on the template's status column, grouped
                // in one multi filter.
                for (int i = 0; i < metaSearch.size(); i++) {
                    multiAbstractMetaFilter.addFilter(new ColumnFilter(doc.getStatusesColName(), new AlikeValuable(metaSearch.get(i).second)));
                }

                // The status group is added even when metaSearch is empty, which happens when only
                // a search term is present.
                searchEngine.addFilter(multiAbstractMetaFilter);

                String searchTerm = searchBar.getText().toString();

                // A non-blank term is matched against both ref_externe_1 and the document's own
                // reference column, grouped together.
                if (StringUtils.isNotBlank(searchTerm)) {
                    multiAbstractBarSearchFilter.addFilter(new ColumnFilter("ref_externe_1", new UniqueValuable(searchTerm)));
                    multiAbstractBarSearchFilter.addFilter(new ColumnFilter(doc.getRefColName(), new UniqueValuable(searchTerm)));
                    searchEngine.addFilter(multiAbstractBarSearchFilter);
                }

                String whereClause = searchEngine.generateWhereClause();

                showResults(whereClause);
        }

        // Attached after each search; it is the same listener every time, so repeated calls change
        // nothing.
        searchResultContainer.setOnItemClickListener(onDocumentSelectedListener);
    }

    private void showAllDocs(){
        // Unlike showResults, listing all documents never auto-selects one, even when there is
        // only a single result.
        MetaFront.getListOf(new LMBRequestListCallback<LMDocument>() {
            @Override
            public void callback(List<LMDocument> objectsToReturn) {
                searchResultContainer.setAdapter(new DocumentSearchAdapter(DocumentSearchActivity.this, objectsToReturn));
                searchResultContainer.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.GONE);
            }

            @Override
            public void onNothingFound() {
                //Ne comporte pas de résultats.
                searchResultContainer.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            }
        }, docClass);
    }

    private void showResults(String whereClause){
        MetaFront.getListOf(new LMBRequestListCallback<LMDocument>() {
            @Override
            public void callback(List<LMDocument> objectsToReturn) {
                searchResultContainer.setAdapter(new DocumentSearchAdapter(DocumentSearchActivity.this, objectsToReturn));
                searchResultContainer.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.GONE);
                // Exactly one match is selected and previewed at once. For example, a scanned
                // barcode that matches one document shows its preview without a click.
                if (objectsToReturn.size() == 1) {
                    selectedDocument = objectsToReturn.get(0);
                    showDocPreview();
                }
            }

            @Override
            public void onNothingFound() {
                //Ne comporte pas de résultats.
                searchResultContainer.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            }
        }, docClass, whereClause);
    }

    /**
     * Reveals the preview on first use, then rewrites the title and reference for
     * selectedDocument.
     */
    private void showDocPreview() {
        if (ticketPreview.getVisibility() == View.INVISIBLE) {
            ticketPreview.setVisibility(View.VISIBLE);
        }
        documentTitle.setText(StringUtils.capitalize(docName) + " : " + selectedDocument.getDisplayableStatus(DocumentSearchActivity.this));
        String refLMB = selectedDocument.getLMBReference();
        // With a nice id of 12 and an external reference of A7, the line reads "Ref : 12 | Ref Ext
        // : A7"; without an external reference, only "Ref : 12".
        if (StringUtils.isNotBlank(refLMB)) {
            documentRef.setText("Ref : " + selectedDocument.getNiceId() + " | Ref Ext : " + refLMB);
        } else {
            documentRef.setText("Ref : " + selectedDocument.getNiceId());
        }

        LinearLayout ticketContainer = (LinearLayout) findViewById(R.id.ticket_container);
        // This local RCTicketPreview shadows the ticketPreview field. The field is the scroll
        // container, while this object renders the ticket into ticket_container.
        RCTicketPreview ticketPreview = new RCTicketPreview(DocumentSearchActivity.this, selectedDocument, ticketContainer);
        ticketPreview.generateTicketPreview();

    }

    private CheckBox addPossibleStatuLine(final Pair<String, String> pair) {
        CheckBox cb = new CheckBox(this);
        LinearLayout.LayoutParams radioButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cb.setLayoutParams(radioButtonLayoutParams);
        // The label is the capitalized docName followed by the lowercased status label.
        String s = StringUtils.capitalize(docName) + " " + StringUtils.lowerCase(pair.first);
        //Ajoute la terminaison du pluriel sauf si elle est déjà présente ou pour le statut "en attente"
        if (!s.substring(s.length() - 1).matches(CommonsCore.getResourceString(R.string.terminaison_pluriel)) && !pair.second.matches("enattente")) {
            s = s + CommonsCore.getResourceString(R.string.terminaison_pluriel);
        }


        // The "enattente" status starts checked and is added to metaSearch by hand. setChecked
        // runs before the listener is attached, so this neither triggers a search nor adds the
        // pair twice.
        if (pair.second.matches("enattente")) {
            cb.setChecked(true);
            metaSearch.add(pair);
        } else {
            cb.setChecked(false);
        }

        cb.setText(s);
        cb.setTextSize(16);
        cb.setTextColor(getResources().getColor(R.color.gris_anthracite));
        cb.setButtonDrawable(R.drawable.btn_check_selector);
        // Each toggle updates metaSearch and reruns the search with the new set of statuses.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    metaSearch.add(pair);
                } else {
                    metaSearch.remove(pair);
                }
                executeNewDocumentResearch();
            }
        });

        return cb;

    }

    private View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestBarcodeScan();
        }
    };

    private final TextView.OnEditorActionListener searchBarEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // event is null for soft-keyboard actions. For hardware keys only ACTION_DOWN is
            // handled, so the key-up doesn't run a second search.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                KeyboardUtils.hideKeyboard(DocumentSearchActivity.this, searchBar);
                executeNewDocumentResearch();
                searchBar.requestFocus();
                // Shows the clear icon even when the bar is blank, unlike the watcher, which hides
                // it then.
                clearSearch.setVisibility(View.VISIBLE);
                handled = true;
            }
            return handled;
        }
    };

    private TextWatcher onSearchBarWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the clear icon visible only while the bar holds non-blank text.
            if (StringUtils.isNotBlank(searchBar.getText())) {
                clearSearch.setVisibility(View.VISIBLE);
            } else {
                clearSearch.setVisibility(View.GONE);
            }
        }


        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    private View.OnClickListener onCreateNewDocument = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            createNewDocument();
        }
    };

    private View.OnClickListener onSelectedDocListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the selected document as the "param_document" parcelable, with the action
            // string TicketActivity receives. If nothing has been selected, the extra is null.
            Intent goToTicketIntent = new Intent(DocumentSearchActivity.this, TicketActivity.class);
            goToTicketIntent.setAction("RoverCashDocAction");
            Bundle data = new Bundle();
            data.putParcelable("param_document", selectedDocument);
            goToTicketIntent.putExtras(data);
            startLMBTabletActivity(goToTicketIntent);
            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }
    };

    private View.OnClickListener onClearSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the text already hides the icon through the watcher; the search then lists
            // all documents if no status is checked.
            searchBar.setText("");
            clearSearch.setVisibility(View.GONE);
            executeNewDocumentResearch();
            KeyboardUtils.hideKeyboard(DocumentSearchActivity.this, searchBar);
        }
    };

    private final AdapterView.OnItemClickListener onDocumentSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the item through the adapter, so the position maps to the sorted order shown
            // on screen, not the query's order.
            selectedDocument = (LMDocument) searchResultContainer.getAdapter().getItem(position);
            showDocPreview();
        }
    };

}
