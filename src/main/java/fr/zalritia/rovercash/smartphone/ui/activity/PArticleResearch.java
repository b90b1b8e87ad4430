/*
 * Lets the user browse and search the article catalogue, either by free text and barcode or by
 * drilling into categories and brands. Each drill step opens a new instance of this same screen.
 * The launching intent picks a search mode and its parameters; getContentLayout reads them and
 * loadInitialUserParams runs the matching query. Results fill either the article list, through a
 * paging adapter, or the section list, through the two inner adapters. A string history travels
 * from screen to screen in the intent and is replayed by the back button, while result code 2 and
 * request code 658 make stacked screens finish one after another.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultiAbstractFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.StringColumnFilter;
import fr.zalritia.datas.query.UniqueValuable;
import fr.zalritia.datas.query.UnlikeValuable;
import fr.zalritia.datas.query.articles.CategoryFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.adapter.PCataloguePagingAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PArticleResearch extends LMBPhoneActivity {


    /**
     * noResult is handed only to the article paging adapter built in executeArticleSearch; the
     * category and brand callbacks hide it.
     */
    private View camera, clear, noResult;
    private ListView articlesList, sectionList;
    private View sectionListDivider;
    /**
     * Kept so the inner adapters can inflate their rows with the same inflater that built the
     * layout.
     */
    private LayoutInflater inflater;
    /**
     * getActivityTitle returns this empty string until getContentLayout replaces it from
     * PAGE_TITLE, which happens only when the intent carries extras.
     */
    private String pagetitle = "";
    private LinearLayout mainLayout;

    public static final String FROM_ADAPTER = "adapter";
    public static final String PAGE_TITLE = "page_title";
    /**
     * Carries a ready-made where clause, used as-is by the article-type modes.
     */
    public static final String SEARCH_ENGINE = "search_engine";
    public static final String TO_SEARCH_ID = "to_search_id";
    /**
     * Holds one of the mode codes below; when it is absent, getIntExtra reads it as 0, which is
     * ARTICLE_RESEARCH.
     */
    public static final String SEARCH_MODE = "search_mode";
    /**
     * ARTICLE, FAVORITE, STOCK, PROMO and NEW all run the SEARCH_ENGINE clause; CATEG and BRAND
     * list sections; BY_CATEG_ID, BY_BRAND_ID and CATEG_AND_ARTICLE_SEARCH build their clauses
     * from TO_SEARCH_ID.
     */
    public static final int ARTICLE_RESEARCH = 0;
    public static final int CATEG_RESEARCH = 1;
    public static final int BRAND_RESEARCH = 2;
    public static final int BY_BRAND_ID = 3;
    public static final int CATEG_AND_ARTICLE_SEARCH = 4;
    public static final int BY_CATEG_ID = 5;
    public static final int FAVORITE_RESEARCH = 6;
    public static final int STOCK_RESEARCH = 7;
    public static final int PROMO_RESEARCH = 8;
    public static final int NEW_RESEARCH = 9;

    private EditText searchBar;

    /**
     * Each entry is an article where clause, a mode number as text for a category or brand
     * listing, or "categClause/articleClause". The last entry is the current search, and
     * onBackPressed pops it.
     */
    private ArrayList<String> lsthistoRecherche;
    private String whereClause;
    private int choosenParam;
    /**
     * Stays null when the intent has no extras; choosenParam then stays 0, so the branches that
     * unbox it are not reached.
     */
    private Long idToSearch;
    public static final String BARCODE = "barcode";
    public static final String LIST_HISTO_RECHERCHE = "lsthistoRecherche";

    @Override
    protected String getActivityTitle() {
        return pagetitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected View getContentLayout(final LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the layout is returned to the caller, which attaches it.
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_article_research, container, false);
        this.inflater = inflater;
        articlesList = (ListView) mainLayout.findViewById(R.id.p_catalogue_article_list);
        sectionList = (ListView) mainLayout.findViewById(R.id.p_catalogue_section_list);
        sectionListDivider = mainLayout.findViewById(R.id.p_catalogue_section_list_divider);
        searchBar = (EditText) mainLayout.findViewById(R.id.p_catalogue_search);
        camera = mainLayout.findViewById(R.id.p_catalogue_camera);
        clear = mainLayout.findViewById(R.id.p_catalogue_clear_search);
        noResult = mainLayout.findViewById(R.id.p_no_result);
        hideHeaderImgRight();
        setHeaderOnBackArrow(Boolean.FALSE);
        hideFooterLeftImg();
        hideFooterRightImg();
        setFooterText(CommonsCore.getResourceString(R.string.retour_panier));
        setFooterTextListener(goToVente);

        // The listeners are attached before the intent is read, so the BARCODE setText further
        // down already fires onSearchBarInput and replaces the mode's results with a term search.
        searchBar.addTextChangedListener(onSearchBarInput);
        camera.setOnClickListener(onClickScan);
        clear.setOnClickListener(onClear);

        KeyboardUtils.hideKeyboard(this, searchBar);
        //recuperation de l'historique des recherches en cours
        if (getIntent().getStringArrayListExtra(LIST_HISTO_RECHERCHE) != null) {
            // A history handed over by the previous screen is continued, so this screen's back
            // button can replay searches made on earlier screens.
            lsthistoRecherche = getIntent().getStringArrayListExtra(LIST_HISTO_RECHERCHE);
        } else {
            lsthistoRecherche = new ArrayList<String>();
        }
        // recuperation des parametres envoyés alor sde la creation de l'intent
        Bundle params = getIntent().getExtras();
        // Any extra takes this branch, even when the intent carries only a history list.
        if (params != null) {

            choosenParam = getIntent().getIntExtra(SEARCH_MODE, 0);
            whereClause = getIntent().getStringExtra(SEARCH_ENGINE);
            pagetitle = getIntent().getStringExtra(PAGE_TITLE);
            setActivityTitle(pagetitle);
            // -1 is the fallback when TO_SEARCH_ID is missing.
            idToSearch = getIntent().getLongExtra(TO_SEARCH_ID, -1);
            loadInitialUserParams(Boolean.FALSE);
            if (getIntent().getStringExtra(BARCODE) != null) {
                searchBar.setText(getIntent().getStringExtra(BARCODE));
            }

        } else {
            // With no extras the search bar is empty, so only the declination filter applies and
            // every matching article is listed; nothing is added to the history here.
            executeSearchWithTerms();
            KeyboardUtils.showKeyboard(this, searchBar);
        }

        return mainLayout;
    }

    /**
     * Runs the query for choosenParam and records it in the history. isFromHisto is TRUE only from
     * launchRechercheHisto, where the mode number is already the last entry, so CATEG and BRAND
     * skip appending it a second time. Article-type modes append on every call, including the one
     * made when the search bar is cleared.
     */
    private void loadInitialUserParams(Boolean isFromHisto) {
        if (choosenParam == ARTICLE_RESEARCH) {
            executeArticleSearch(whereClause);
            lsthistoRecherche.add(whereClause);
        } else if (choosenParam == FAVORITE_RESEARCH
                || choosenParam == STOCK_RESEARCH
                || choosenParam == PROMO_RESEARCH
                || choosenParam == NEW_RESEARCH) {
            executeArticleSearch(whereClause);
            lsthistoRecherche.add(whereClause);
        } else if (choosenParam == CATEG_RESEARCH) {
            executeCategResearch();
            if (!isFromHisto) {
                lsthistoRecherche.add(String.valueOf(choosenParam));
            }
        } else if (choosenParam == BRAND_RESEARCH) {
            executeBrandResearch();
            if (!isFromHisto) {
                lsthistoRecherche.add(String.valueOf(choosenParam));
            }
        } else {
            // The id-based modes start from the declination filter and then add their own filter.
            SearchEngine searchEngine = addPersonnalUserFilter(new SearchEngine());
            if (choosenParam == BY_CATEG_ID) {
                searchEngine.addFilter(new CategoryFilter(idToSearch));
                executeArticleSearch(searchEngine.generateWhereClause());
                lsthistoRecherche.add(whereClause);
            } else if (choosenParam == BY_BRAND_ID) {
                // For example, brand key 12 from BrandlistAdapter gives a filter pairing id_marque
                // with the single value 12.
                searchEngine.addFilter(new ColumnFilter("id_marque", new UniqueValuable(idToSearch.longValue())));
                executeArticleSearch(searchEngine.generateWhereClause());
                lsthistoRecherche.add(whereClause);
            } else if (choosenParam == CATEG_AND_ARTICLE_SEARCH) {//par categ + articles en curstom
                // This mode writes its own composite history entry inside
                // executeCategAndArticleSearch.
                executeCategAndArticleSearch();
            }
        }
    }

    /**
     * Lists the categories whose profondeur column is 0. The article list is hidden at once, and
     * the section list appears only when the callback delivers the result.
     */
    private void executeCategResearch() {
        articlesList.setVisibility(View.GONE);
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("profondeur", new UniqueValuable(0L)));
        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void callback(List<LMBCategArticle> result) {
                noResult.setVisibility(View.GONE);
                sectionList.setAdapter(new CategListAdapter(result));
                sectionList.setVisibility(View.VISIBLE);

            }
        }, LMBCategArticle.class, searchEngine.generateWhereClause());
    }

    /**
     * Same flow as executeCategResearch, but for brands, and getListOf is called without a where
     * clause.
     */
    private void executeBrandResearch() {
        articlesList.setVisibility(View.GONE);
        MetaFront.getListOf(new LMBRequestListCallback<LMBConstructeur>() {
            @Override
            public void callback(List<LMBConstructeur> result) {
                noResult.setVisibility(View.GONE);
                sectionList.setAdapter(new BrandlistAdapter(result));
                sectionList.setVisibility(View.VISIBLE);
            }
        }, LMBConstructeur.class);
    }

    /**
     * Searches on the bar's text on top of the declination filter. For the term "café", lib is
     * matched against both "café" and "cafe" (after stripAccents), and ref_erp, both references
     * and both barcodes are matched with AlikeValuable("café"). All seven column filters are
     * wrapped in one MultiAbstractFilter. A blank term adds no text filter at all.
     */
    private void executeSearchWithTerms() {
        SearchEngine searchEngine = addPersonnalUserFilter(new SearchEngine());
        String searchTerm = searchBar.getText().toString();
        if (StringUtils.isNotBlank(searchTerm)) {
            MultiAbstractFilter multiAbstractFilter = new MultiAbstractFilter();
            multiAbstractFilter.addFilter(new StringColumnFilter("lib", searchTerm));
            multiAbstractFilter.addFilter(new StringColumnFilter("lib", StringUtils.stripAccents(searchTerm)));
            multiAbstractFilter.addFilter(new ColumnFilter("ref_erp", new AlikeValuable(searchTerm)));
            multiAbstractFilter.addFilter(new ColumnFilter("reference1", new AlikeValuable(searchTerm)));
            multiAbstractFilter.addFilter(new ColumnFilter("reference2", new AlikeValuable(searchTerm)));
            multiAbstractFilter.addFilter(new ColumnFilter("code_barre1", new AlikeValuable(searchTerm)));
            multiAbstractFilter.addFilter(new ColumnFilter("code_barre2", new AlikeValuable(searchTerm)));
            searchEngine.addFilter(multiAbstractFilter);
        }
        executeArticleSearch(searchEngine.generateWhereClause());
    }

    private void executeCategAndArticleSearch() {
        SearchEngine searchEngine = new SearchEngine();
        // Selects the subcategories whose parent_id_catalogue_categorie equals idToSearch.
        searchEngine.addFilter(new ColumnFilter("parent_id_catalogue_categorie", new UniqueValuable(idToSearch.longValue())));
        String categWhereClause = searchEngine.generateWhereClause();
        //liste des sous-catégories
        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void callback(List<LMBCategArticle> result) {
                sectionList.setAdapter(new CategListAdapter(result));
                sectionList.setVisibility(View.VISIBLE);
                sectionListDivider.setVisibility(View.VISIBLE);
            }
        }, LMBCategArticle.class, searchEngine.generateWhereClause());

        // The article engine filters on the category itself, not on its subcategories, and adds
        // the declination filter.
        SearchEngine articleEngine = new SearchEngine();
        articleEngine.addFilter(new CategoryFilter(idToSearch));
        String articleWhereClause = addPersonnalUserFilter(articleEngine).generateWhereClause();
        // Both clauses are joined with "/" into one history entry; the String overload splits them
        // apart again on replay.
        lsthistoRecherche.add(categWhereClause + "/" + articleWhereClause);
        // Liste de article de la catégories
        articlesList.setAdapter(new PCataloguePagingAdapter(this, getLayoutInflater(), articlesList, LMBArticle.class, articleWhereClause, null));
    }

    /**
     * Replays a composite history entry. The entry is cut at every "/", and only the first two
     * pieces are used: the first drives the category query and the second the article list. An
     * entry with no "/" gives a single piece, which goes only to the category query.
     */
    private void executeCategAndArticleSearch(String clauses) {
        String[] tabClauses = clauses.split("/");
        //liste des sous-catégories
        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void callback(List<LMBCategArticle> result) {
                sectionList.setAdapter(new CategListAdapter(result));
                sectionList.setVisibility(View.VISIBLE);
            }
        }, LMBCategArticle.class, tabClauses[0]);
        if (tabClauses.length > 1) {
            // Liste de article de la catégories
            articlesList.setAdapter(new PCataloguePagingAdapter(this, getLayoutInflater(), articlesList, LMBArticle.class, tabClauses[1], null));
        }

    }

    /**
     * Hides the section list and passes noResult so the paging adapter can show it when the query
     * finds nothing.
     */
    private void executeArticleSearch(String whereClause) {
        sectionList.setVisibility(View.GONE);
        articlesList.setAdapter(new PCataloguePagingAdapter(this, getLayoutInflater(), articlesList, LMBArticle.class, whereClause, noResult));
    }

    /**
     * Reads the declination display mode from the configuration. matches() needs the whole value
     * to equal the pattern. The parent mode excludes statut_declinaison "1" and the children mode
     * excludes "2"; any other value leaves the engine unchanged. The same engine is returned so
     * callers can chain generateWhereClause.
     */
    private SearchEngine addPersonnalUserFilter(SearchEngine searchEngine) {
        String displayDeclinaisonsMode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE);
        if (displayDeclinaisonsMode.matches("rovercash_affichage_article_parent")) {
            searchEngine.addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("1")));
        } else if (displayDeclinaisonsMode.matches("rovercash_affichage_articles_enfants")) {
            searchEngine.addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("2")));
        }
        return searchEngine;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Si le résultat vient du scanner
        if (requestCode == 49374 && resultCode == RESULT_OK && data != null) {
            String contents = data.getStringExtra("SCAN_RESULT");
            if (StringUtils.isNotBlank(contents)) {
                onBarcodeScanned(contents);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // This check runs whatever the request code was. Result 2 comes from goToVente; each
        // screen passes it on and finishes, so the whole chain of research screens closes.
        if (resultCode == 2) {
            setResult(2);
            finish();

        }
        // 658 is the request code used by both row adapters. When a drilled screen returns for any
        // reason, this one finishes too, so the stack unwinds.
        if (requestCode == 658) {
            finish();

        }
    }

    /**
     * setText fires onSearchBarInput, so a scanned code runs a term search over the barcode
     * columns among others.
     */
    protected void onBarcodeScanned(String barcode) {
        searchBar.setText(barcode);
    }

    /**
     * Sets result 2, which onActivityResult in each parent research screen relays upward before
     * finishing.
     */
    private View.OnClickListener goToVente = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(2);
            finish();
        }

    };
    private TextWatcher onSearchBarInput = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = searchBar.getText().toString();
            if (StringUtils.isNotBlank(str)) {
                clear.setVisibility(View.VISIBLE);
                executeSearchWithTerms();
            } else {
                clear.setVisibility(View.GONE);
                loadInitialUserParams(Boolean.FALSE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnClickListener onClickScan = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestBarcodeScan();
        }
    };
    private View.OnClickListener onClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Setting empty text goes through onTextChanged's blank branch, which restores the
            // mode's initial results.
            searchBar.setText("");
        }
    };

    /**
     * Shows category names in the section list. A click opens a new research screen for that
     * category and hands it the current history.
     */
    private class CategListAdapter extends BaseAdapter {

        private List<LMBCategArticle> categsList;

        public CategListAdapter(List<LMBCategArticle> categsList) {
            this.categsList = categsList;
        }

        @Override
        public int getCount() {
            return categsList.size();
        }

        @Override
        public Object getItem(int position) {
            return categsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.p_section_line, parent, false);

            final LMBCategArticle categ = categsList.get(position);

            TextView lib = (TextView) view.findViewById(R.id.p_section_name);
            lib.setText(categ.getDataAsString("lib"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goToResearchWithCateg = new Intent(PArticleResearch.this, PArticleResearch.class);
                    goToResearchWithCateg.putExtra("test", 1);
                    goToResearchWithCateg.putExtra(TO_SEARCH_ID, categ.getKeyValue());
                    goToResearchWithCateg.putExtra(PAGE_TITLE, categ.getDataAsString("lib"));
                    goToResearchWithCateg.putStringArrayListExtra(LIST_HISTO_RECHERCHE, lsthistoRecherche);
                    goToResearchWithCateg.putExtra(FROM_ADAPTER, Boolean.TRUE);
                    // A category with children opens the combined subcategory and article view; a
                    // leaf opens the articles filtered by that category.
                    if (categ.haveChilds()) {
                        goToResearchWithCateg.putExtra(SEARCH_MODE, CATEG_AND_ARTICLE_SEARCH);
                    } else {
                        goToResearchWithCateg.putExtra(SEARCH_MODE, BY_CATEG_ID);
                    }
                    // Request code 658 makes this screen finish when the child returns, as handled
                    // in onActivityResult.
                    startActivityForResult(goToResearchWithCateg, 658);
                }
            });

            return view;
        }
    }

    /**
     * Shows brand names from lib_marque; a click opens a new research screen filtered by that
     * brand's key.
     */
    private class BrandlistAdapter extends BaseAdapter {

        private List<LMBConstructeur> brandList;

        public BrandlistAdapter(List<LMBConstructeur> brandList) {
            this.brandList = brandList;
        }

        @Override
        public int getCount() {
            return brandList.size();
        }

        @Override
        public Object getItem(int position) {
            return brandList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.p_section_line, parent, false);

            final LMBConstructeur brand = brandList.get(position);

            TextView lib = (TextView) view.findViewById(R.id.p_section_name);
            lib.setText(brand.getDataAsString("lib_marque"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goToResearchWithbranch = new Intent(PArticleResearch.this, PArticleResearch.class);
                    goToResearchWithbranch.putExtra(TO_SEARCH_ID, brand.getKeyValue());
                    goToResearchWithbranch.putExtra(PAGE_TITLE, brand.getDataAsString("lib_marque"));
                    goToResearchWithbranch.putExtra(SEARCH_MODE, BY_BRAND_ID);
                    goToResearchWithbranch.putExtra(FROM_ADAPTER, Boolean.TRUE);
                    goToResearchWithbranch.putStringArrayListExtra(LIST_HISTO_RECHERCHE, lsthistoRecherche);
                    startActivityForResult(goToResearchWithbranch, 658);
                }
            });

            return view;
        }
    }

    /**
     * Subscribes to message 32 through a mask built from the same number; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private final MSHandler mHandler = new MSHandler(MSMasks.createMask(32)) {
        @Override
        public void handle(final Message msg) {
            switch (msg.what) {
                case 32:
                    if (msg.obj instanceof LMBArticle) {

                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoverCashMessageService.getInstance().register(mHandler);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering balances the registration in onCreate, so the message service stops
        // delivering to a destroyed screen.
        RoverCashMessageService.getInstance().unregister(mHandler);

    }

    @Override
    public void onBackPressed() {
        // More than one entry is required because the pop leaves the previous entry to replay. For
        // example, ["1", "c/a"] pops "c/a" and then lists categories again.
        if (lsthistoRecherche.size() > 1) {
            launchRechercheHisto();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    private void launchRechercheHisto() {
        //suppression de la dernière recherche puis relance de la précédente
        lsthistoRecherche.remove(lsthistoRecherche.size() - 1);
        // Integer entries are the mode numbers written by loadInitialUserParams for CATEG and
        // BRAND; every other entry is replayed as a composite clause.
        if (RoverCashVariable.IntegerUtils.isInteger(lsthistoRecherche.get(lsthistoRecherche.size() - 1))) {
            choosenParam = Integer.valueOf(lsthistoRecherche.get(lsthistoRecherche.size() - 1));
            // TRUE stops the CATEG or BRAND branch from pushing the mode number that is already on
            // top of the history.
            loadInitialUserParams(Boolean.TRUE);
        } else {
            String whereClause = lsthistoRecherche.get(lsthistoRecherche.size() - 1);
            executeCategAndArticleSearch(whereClause);
        }

    }

}
