/*
 * Activity that browses the article catalogue and lets the user add articles to the current
 * document. A search bar and three panels (special filters, brands, categories) each hold items
 * with their own selection flag. updateSelectedMetaFilters gathers the selected items, rebuilds
 * the filter adapters and calls refreshListOfFilteredProducts, which turns them into a
 * SearchEngine where clause for a paging list of articles. Brands and categories load
 * asynchronously, and the count field makes the first rebuild wait until both callbacks have run.
 * The static ALL flag and searchTerm carry the "show everything" state and the last search across
 * instances, and the cart icon on each row adds that article to the current document.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.core.model.MetaFilter.ArticleFilters;
import fr.zalritia.core.model.MetaFilter.LMBArticleFilter;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.ui.LMBFilteredListAdapter;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBMetaFilter;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultiAbstractFilter;
import fr.zalritia.datas.query.MultipleValuable;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.query.StringColumnFilter;
import fr.zalritia.datas.query.UnlikeValuable;
import fr.zalritia.datas.query.articles.CategoryFilter;
import fr.zalritia.datas.query.articles.InStockFilter;
import fr.zalritia.datas.query.articles.NewestArticleFilter;
import fr.zalritia.datas.query.articles.PromotionFilter;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.CreateArticle;
import fr.zalritia.rovercash.tablet.ui.activity.popup.FichesArticle;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;
import fr.zalritia.rovercash.tablet.ui.adapter.CataloguePagingListAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.CategFilterAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.FiltersAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.SpecialFiltersAdapter;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Catalogue extends LMBTabletActivity {

    /**
     * Points to the live activity from onCreate until finish, so code holding it sees null as soon
     * as the screen starts closing.
     */
    public static Catalogue instanceOfCatalogue = null;
    /**
     * True when no brand, category or special filter narrows the list. updateSelectedMetaFilters
     * then clears every selection and selects only the filter named by R.string.all.
     */
    public static boolean ALL;
    /**
     * Request code for the article creation screen, checked in onActivityResult together with
     * result code 47.
     */
    private final static int REQUEST_CREATE_ARTICLE = 774;

    private GridView filters;
    private GridView brands;
    private ListView categories;
    private List<LMBArticleFilter> meta_filters;
    public ListView filteredProducts;
    private List<LMBConstructeur> meta_brands;
    private List<LMBCategArticle> meta_categs;
    /**
     * Snapshots of the items whose selection flag is set, rebuilt by updateSelectedMetaFilters and
     * read by generateSearchEngine. The meta_filters, meta_brands and meta_categs lists above hold
     * every item with its flag.
     */
    private List<LMBArticleFilter> meta_filters_selected;
    private List<LMBConstructeur> meta_brands_selected;
    private List<LMBCategArticle> meta_categs_selected;
    private View header_filters;
    private View header_brands;
    private View header_categories;
    private View createArticle;
    private EditText searchBar;
    private ImageView cross;
    private View filterSearchZone;
    private View noResult;
    private View waitingView;
    /**
     * Replaced on every refreshListOfFilteredProducts call, so it always belongs to the most
     * recent where clause.
     */
    public CataloguePagingListAdapter mAdapter;
    /**
     * Kept from getContentLayout so that the paging adapter and the row views can inflate layouts
     * later.
     */
    private LayoutInflater inflater;

    /**
     * Static, so the last submitted search survives into a new instance and initSearchBar can put
     * it back into the search bar.
     */
    private static String searchTerm;
    /**
     * Number of asynchronous loads (brands and categories) still pending. Each callback decrements
     * it, and the one that reaches 0 triggers the rebuild, so it must be reset to 2 before each
     * new pair of loads.
     */
    private int count = 2;

    /**
     * Reacts only to messages whose what is 32 and whose payload is an LMBArticle, which is the
     * same value passed to the mask. It rebuilds the product list so that it shows the changed
     * article.
     */
    private final MSHandler mHandler = new MSHandler(MSMasks.createMask(32)) {
        @Override
        public void handle(Message msg) {
            switch (msg.what) {
                case 32:
                    if (msg.obj instanceof LMBArticle) {
                        refreshListOfFilteredProducts();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // clearCatalogue reads searchBar, cross and the meta lists, so the content views and lists
        // must already exist when it runs here.
        super.onCreate(savedInstanceState);
        instanceOfCatalogue = this;
        clearCatalogue();
        // Registered here and unregistered in onDestroy, so the message service stops calling the
        // handler once the activity is gone.
        RoverCashMessageService.getInstance().register(mHandler);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls finish explicitly so the static instance reference is cleared on this path as
        // well.
        finish();
    }

    /**
     * Resets the search state. updateSelectedMetaFilters runs while the search bar is empty, so
     * the list reloads without the search term. clearMetaFilters(true) then clears every selection
     * flag, including the one on the "all" filter, without rebuilding any adapter.
     */
    public void clearCatalogue() {
        searchTerm = null;
        searchBar.setText("");
        updateSelectedMetaFilters();
        clearMetaFilters(true);
        cross.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
        instanceOfCatalogue = null;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        RoverCashMessageService.getInstance().unregister(mHandler);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        // initContent must run before loadContent, because loadContent attaches adapters and
        // listeners to the views that initContent looks up.
        this.inflater = inflater;
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.activity_catalogue, parent, false);
        initContent(layout);
        loadContent();
        return layout;
    }

    @Override
    protected boolean shouldInitPrinterIfNotConnected() {
        // Tells the base activity not to try to set up a printer when this screen opens.
        return false;
    }

    private void initContent(LinearLayout layout) {
        header_filters = layout.findViewById(R.id.header_filtres);
        header_brands = layout.findViewById(R.id.header_marques);
        header_categories = layout.findViewById(R.id.header_categs);
        createArticle = layout.findViewById(R.id.header_add_article);
        filters = (GridView) layout.findViewById(R.id.gridView_filtre);
        brands = (GridView) layout.findViewById(R.id.gridView_marque);
        categories = (ListView) layout.findViewById(R.id.list_cata);
        filteredProducts = (ListView) layout.findViewById(R.id.filteredProduct);
        searchBar = (EditText) layout.findViewById(R.id.filter_search);
        cross = (ImageView) layout.findViewById(R.id.clearSearch);
        filterSearchZone = layout.findViewById(R.id.catalogue_searchBar);
        noResult = layout.findViewById(R.id.catalogue_no_result);
        waitingView = layout.findViewById(R.id.waiting_view);

        // Only the special filters panel keeps its layout visibility, and brands and categories
        // start hidden. filterHeadersListener then lets at most one panel be opened per tap.
        brands.setVisibility(View.GONE);
        categories.setVisibility(View.GONE);
    }

    private void loadContent() {
        // The lists start empty so that code iterating over them before the asynchronous loads
        // finish sees zero items rather than null.
        meta_filters = new ArrayList<>(0);
        meta_brands = new ArrayList<>(0);
        meta_categs = new ArrayList<>(0);
        meta_filters_selected = new ArrayList<>(0);
        meta_brands_selected = new ArrayList<>(0);
        meta_categs_selected = new ArrayList<>(0);

        meta_filters = ArticleFilters.getAll();
        // The adapter gets a copy of the list, but the copy holds the same filter objects, so
        // selection flags set through the grid are visible in meta_filters.
        filters.setAdapter(new SpecialFiltersAdapter(this, new ArrayList<>(meta_filters), this));
        header_filters.setOnClickListener(filterHeadersListener);
        header_brands.setOnClickListener(filterHeadersListener);
        header_categories.setOnClickListener(filterHeadersListener);
        createArticle.setOnClickListener(createArticleListener);

        // The create button is hidden when the licence variable is false or demo mode is on. When
        // a current seller exists, it is also hidden if that seller lacks the catalogue management
        // right.
        if (ListVendeursHolder.getInstance().getCurrent() != null) {
            if (!new MappingManager().getVariableValue(RoverCashLicense.FICHE_ARTICLE_CREATE).booleanValue() || RoverCashConfig.isDemoModeActivated() || !ListVendeursHolder.getInstance().getCurrent().canAdminCatalogueGererArticle()) {
                createArticle.setVisibility(View.GONE);
            }
        } else {
            if (!new MappingManager().getVariableValue(RoverCashLicense.FICHE_ARTICLE_CREATE).booleanValue() || RoverCashConfig.isDemoModeActivated()) {
                createArticle.setVisibility(View.GONE);
            }
        }
        // Two loads follow, and each one decrements count in its callback.
        count = 2;
        initSearchBar();
        loadBrands();
        loadCategs();
    }

    private void initSearchBar() {
        // Restores the static search term from an earlier instance and shows the clear cross only
        // when there is text to clear.
        if (StringUtils.isNotBlank(searchTerm)) {
            searchBar.setText(searchTerm);
            cross.setVisibility(View.VISIBLE);
        } else {
            cross.setVisibility(View.GONE);
        }
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A blank entry triggers no refresh, but the keyboard is still hidden. Returning
                // true consumes the editor action.
                if (StringUtils.isNotBlank(searchBar.getText().toString())) {
                    searchTerm = searchBar.getText().toString();
                    // A search counts as a filter, so the "show everything" state is left before
                    // the list is rebuilt.
                    Catalogue.ALL = false;
                    cross.setVisibility(View.VISIBLE);
                    updateSelectedMetaFilters();
                }
                KeyboardUtils.hideKeyboard(Catalogue.this, searchBar);
                return true;
            }
        });
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the term and rebuilds the list. ALL is left as it is, and
                // updateSelectedMetaFilters sets it again if nothing else is selected.
                searchTerm = null;
                searchBar.setText("");
                updateSelectedMetaFilters();
                cross.setVisibility(View.GONE);
            }
        });
    }

    private final View.OnClickListener createArticleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A licence value of -1 means there is no article limit, so the count query is
            // skipped. For example, with a limit of 100 and 100 stored articles, the limit popup
            // is shown instead of the creation screen.
            long maxArticle = new MappingManager().getVariableValue(RoverCashLicense.MAX_ARTICLES).longValue();
            if (maxArticle != -1) {
                long articleCount = LMBQueryExecutor.getCountOf(new LMBArticle());
                if (articleCount >= maxArticle) {
                    MessagePopup popup = new MessagePopup(Catalogue.this, CommonsCore.getResourceString(R.string.license_max_articles_atteint));
                    popup.show();
                } else {
                    Intent intent = new Intent(Catalogue.this, CreateArticle.class);
                    startActivityForResult(intent, REQUEST_CREATE_ARTICLE);
                    overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                }
            } else {
                Intent intent = new Intent(Catalogue.this, CreateArticle.class);
                startActivityForResult(intent, REQUEST_CREATE_ARTICLE);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        }
    };

    /**
     * Header taps work like an accordion: the tapped panel toggles, and the first other panel
     * found open is hidden. The filters header toggles the search zone and the filters grid
     * together.
     */
    private final View.OnClickListener filterHeadersListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view == header_filters) {
                if (filterSearchZone.getVisibility() == View.GONE) {
                    filterSearchZone.setVisibility(View.VISIBLE);
                    filters.setVisibility(View.VISIBLE);
                } else {
                    filterSearchZone.setVisibility(View.GONE);
                    filters.setVisibility(View.GONE);
                }
                if (brands.getVisibility() == View.VISIBLE) {
                    brands.setVisibility(View.GONE);
                } else if (categories.getVisibility() == View.VISIBLE) {
                    categories.setVisibility(View.GONE);
                }
            } else if (view == header_brands) {
                if (brands.getVisibility() == View.GONE) {
                    brands.setVisibility(View.VISIBLE);
                } else {
                    brands.setVisibility(View.GONE);
                }
                if (filterSearchZone.getVisibility() == View.VISIBLE) {
                    filterSearchZone.setVisibility(View.GONE);
                    filters.setVisibility(View.GONE);
                } else if (categories.getVisibility() == View.VISIBLE) {
                    categories.setVisibility(View.GONE);
                }
            } else if (view == header_categories) {
                if (categories.getVisibility() == View.GONE) {
                    categories.setVisibility(View.VISIBLE);
                } else {
                    categories.setVisibility(View.GONE);
                }
                if (filterSearchZone.getVisibility() == View.VISIBLE) {
                    filterSearchZone.setVisibility(View.GONE);
                    filters.setVisibility(View.GONE);
                } else if (brands.getVisibility() == View.VISIBLE) {
                    brands.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The keyboard is hidden whatever result comes back.
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        // After an article is created, brands and categories are reloaded because the new article
        // may bring new ones. ALL is set first, so the rebuild after both loads returns to the
        // unfiltered list.
        if (requestCode == REQUEST_CREATE_ARTICLE && resultCode == 47) {
            ALL = true;
            count = 2;
            loadBrands();
            loadCategs();
        } else if (requestCode == 345 && resultCode == 648 && data != null) {
            if (data.getExtras() != null) {
                LMBArticle articleChild = data.getExtras().getParcelable("result_extra_article_declinaison");
                float qte = data.getExtras().getFloat("result_extra_qty", 1f);
                LMDocument.DOC_LINE_OPERATION_RESULT result = CurrentDocumentHolder.getInstance().getCurrentDocument().addDocLineStdImpl(articleChild, qte);
                // The confirmation message is posted only when a line was added or updated. Other
                // outcomes pass silently.
                if (result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void loadBrands() {
        // Loads only the brands whose actif column is 'true', sorted by their string form, for
        // example "Alpha" before "Beta".
        MetaFront.getListOf(new LMBRequestListCallback<LMBConstructeur>() {
            @Override
            public void onNothingFound() {
                // Empty results and errors both go through callback, so count is still decremented
                // and the rebuild still happens when the other load finishes.
                this.callback(new ArrayList(0));
            }

            @Override
            public void onError() {
                this.callback(new ArrayList(0));
            }

            @Override
            public void callback(List<LMBConstructeur> result) {
                meta_brands = result;
                Collections.sort(meta_brands, new Comparator<LMBConstructeur>() {
                    @Override
                    public int compare(LMBConstructeur lhs, LMBConstructeur rhs) {
                        return lhs.toString().compareTo(rhs.toString());
                    }
                });
                // Only the callback that brings count to zero rebuilds, so the categories list and
                // product list are built once both loads are done, in either order.
                count--;
                if (count == 0) {
                    invalidateCategsList();
                    updateSelectedMetaFilters();
                }
            }
        }, LMBConstructeur.class, "catalogue_marques.actif='true'");
    }

    private void loadCategs() {
        // Loads every category with no condition and no sorting, in the order MetaFront returns
        // them.
        MetaFront.getListOf(new LMBRequestListCallback<LMBCategArticle>() {
            @Override
            public void onNothingFound() {
                this.callback(new ArrayList(0));
            }

            @Override
            public void onError() {
                this.callback(new ArrayList(0));
            }

            @Override
            public void callback(List<LMBCategArticle> result) {
                meta_categs = result;
                count--;
                if (count == 0) {
                    invalidateCategsList();
                    updateSelectedMetaFilters();
                }
            }
        }, LMBCategArticle.class);
    }

    public void invalidateCategsList() {
        // The first visible position and its pixel offset are saved before the adapter is
        // replaced, so that setSelectionFromTop can put the list back where it was instead of
        // jumping to the top.
        int index = categories.getFirstVisiblePosition();
        View v = categories.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        categories.setAdapter(new CategFilterAdapter(this, meta_categs, this));
        // The click listener is attached again on every rebuild, because updateSelectedMetaFilters
        // calls this method after each change.
        categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                ALL = false;
                CategFilterAdapter adapter = (CategFilterAdapter) categories.getAdapter();
                List<LMBCategArticle> displayedCategs = adapter.getDisplayedCategs();
                // Toggles the tapped category. When the row shows its child indicator, every
                // descendant found in meta_categs gets the same state, so selecting a parent also
                // selects its subtree.
                boolean isSelected = !displayedCategs.get(index).isSelected();
                displayedCategs.get(index).setSelected(isSelected);
                if (view.findViewById(R.id.categ_show_child).getVisibility() == View.VISIBLE) {
                    List<LMBCategArticle> childs = displayedCategs.get(index).getAllChildInTheList(meta_categs);
                    for (LMBCategArticle cat : childs) {
                        meta_categs.get(meta_categs.indexOf(cat)).setSelected(isSelected);
                    }
                }
                // Passes the full list, not only the displayed ones, so that the selection
                // snapshots come from every category.
                updateSelectedMetaFilters(meta_categs);
            }

        });
        categories.setSelectionFromTop(index, top);
    }

    /**
     * Rebuilds selections and results from the current category list.
     */
    public void updateSelectedMetaFilters() {
        updateSelectedMetaFilters(meta_categs);
    }

    /**
     * The annotation covers GridView.setSelectionFromTop, which is only available from API 21. The
     * scroll position of the brands grid is therefore restored only on those versions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateSelectedMetaFilters(List<LMBCategArticle> manipulatedCategs) {
        this.meta_categs = manipulatedCategs;

        // In the ALL state every brand and category is cleared and only the "all" filter stays
        // selected. Otherwise the "all" filter is cleared among those selected on the previous
        // pass, so that it does not stay selected next to a real filter.
        if (ALL) clearMetaFilters(false);
        else {
            int metaFiltersSelectedSize = meta_filters_selected.size();
            for (int i = 0; i < metaFiltersSelectedSize; i++) {
                LMBArticleFilter filter = meta_filters_selected.get(i);
                if (StringUtils.equals(CommonsCore.getResourceString(R.string.all), filter.getFilterName())) {
                    filter.setSelected(false);
                }
            }
        }

        // Each snapshot is rebuilt from scratch by scanning the full lists for set flags, so
        // duplicates or stale entries from earlier passes cannot remain.
        meta_filters_selected = new ArrayList<>(0);
        int metaFiltersSize = meta_filters.size();
        for (int filterIndex = 0; filterIndex < metaFiltersSize; filterIndex++) {
            LMBArticleFilter filter = meta_filters.get(filterIndex);
            if (filter.isSelected()) {
                meta_filters_selected.add(filter);
            }
        }
        filters.setAdapter(new SpecialFiltersAdapter(this, new ArrayList<>(meta_filters), this));

        meta_brands_selected = new ArrayList<>(0);
        int metaBrandsSize = meta_brands.size();
        for (int index = 0; index < metaBrandsSize; index++) {
            LMBConstructeur brand = meta_brands.get(index);
            if (brand.isSelected()) {
                meta_brands_selected.add(brand);
            }
        }

        // Saves the grid's scroll position before its adapter is replaced, in the same way as
        // invalidateCategsList.
        int index = brands.getFirstVisiblePosition();
        View v = brands.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        brands.setAdapter(new FiltersAdapter(this, new ArrayList<>(meta_brands), this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            brands.setSelectionFromTop(index, top);
        }

        meta_categs_selected = new ArrayList<>(0);
        int metaCategsSize = meta_categs.size();
        for (int filterIndex = 0; filterIndex < metaCategsSize; filterIndex++) {
            LMBCategArticle categ = meta_categs.get(filterIndex);
            if (categ.isSelected()) {
                meta_categs_selected.add(categ);
            }
        }

        // When nothing at all is selected, the method switches to ALL and runs once more. That
        // second pass selects the "all" filter, so meta_filters_selected is no longer empty and
        // the recursion ends. For example, deselecting the last category leads to one extra pass
        // and then the full catalogue.
        if (meta_brands_selected.isEmpty() && meta_categs_selected.isEmpty() && meta_filters_selected.isEmpty() && !Catalogue.ALL) {
            Catalogue.ALL = true;
            updateSelectedMetaFilters(manipulatedCategs);
        } else {
            invalidateCategsList();
            refreshListOfFilteredProducts();
        }
    }

    /**
     * ALLtoo set to true also clears the "all" filter, and false selects it. In both cases every
     * other filter, brand and category is cleared. Names are compared with String.matches, so the
     * resource text is used as a pattern.
     */
    public void clearMetaFilters(boolean ALLtoo) {
        int filtersLenght = meta_filters.size();
        int brandsLenght = meta_brands.size();
        int categLenght = meta_categs.size();

        for (int i = 0; i < filtersLenght; i++) {
            LMBMetaFilter filter = meta_filters.get(i);
            if (filter.getFilterName().matches(CommonsCore.getResourceString(R.string.all)) && ALLtoo) {
                filter.setSelected(false);
            } else if (filter.getFilterName().matches(CommonsCore.getResourceString(R.string.all))) {
                filter.setSelected(true);
            } else {
                filter.setSelected(false);
            }
        }
        for (int i = 0; i < brandsLenght; i++) {
            LMBMetaFilter filter = meta_brands.get(i);
            filter.setSelected(false);
        }
        for (int i = 0; i < categLenght; i++) {
            LMBMetaFilter filter = meta_categs.get(i);
            filter.setSelected(false);
        }
    }

    /**
     * Builds a new paging adapter on every call from the current where clause. The no-result view
     * is handed to it for when the query returns nothing.
     */
    private void refreshListOfFilteredProducts() {

        String whereClause = generateSearchEngine().generateWhereClause();

        mAdapter = new CataloguePagingListAdapter(
                filteredProducts, (Class<LMBArticle>) LMBArticle.class, whereClause, Catalogue.this, noResult, inflater
        );
        filteredProducts.setAdapter(mAdapter);
        filteredProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped position is passed to the detail screen.
                Intent intent = new Intent(Catalogue.this, FichesArticle.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", position);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private SearchEngine generateSearchEngine() {
        SearchEngine searchEngine = new SearchEngine();

        // In parent mode, rows whose statut_declinaison is "1" are excluded. In children mode,
        // rows with "2" are excluded. Any other setting value adds no filter on this column.
        String displayDeclinaisonsMode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE);
        if (displayDeclinaisonsMode.matches("rovercash_affichage_article_parent")) {
            searchEngine.addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("1")));
        } else if (displayDeclinaisonsMode.matches("rovercash_affichage_articles_enfants")) {
            searchEngine.addFilter(new ColumnFilter("statut_declinaison", new UnlikeValuable("2")));
        }

        // Positions 0 to 3 are read as the stock, newest, promotion and favourites filters. The
        // list from ArticleFilters.getAll must therefore hold at least four entries in that order.
        LMBArticleFilter enStock = meta_filters.get(0);
        if (enStock.isSelected())
            searchEngine.addFilter(new InStockFilter());

        LMBArticleFilter news = meta_filters.get(1);
        if (news.isSelected()) {
            MappingManager mappingManager = new MappingManager();
            // The age limit for new articles comes from a configuration variable and is passed
            // unchanged to NewestArticleFilter.
            int delay = mappingManager.getVariableValue(RoverCashConfig.Variables.ARTICLE_NEWEST_DELAY).intValue();
            searchEngine.addFilter(new NewestArticleFilter(delay));
        }

        LMBArticleFilter enPromo = meta_filters.get(2);
        if (enPromo.isSelected())
            searchEngine.addFilter(new PromotionFilter());

        LMBArticleFilter favs = meta_filters.get(3);
        if (favs.isSelected()) {
            List<LMBFavoris> favoris = ListFavorisHolder.getInstance().getList();
            Long[] favIds = new Long[favoris.size()];
            for (int i = 0; i < favoris.size(); i++) {
                favIds[i] = favoris.get(i).getDataAsLong("id_article");
            }
            // An empty favourites list adds no column filter, so selecting the favourites filter
            // then does not narrow the results.
            if (favIds.length != 0) {
                searchEngine.addFilter(new ColumnFilter("articles.id_article", new MultipleValuable(favIds)));
            }
        }
        // The search text is read from the bar itself, not from searchTerm, so any text still in
        // the bar takes part in the query.
        String term = searchBar.getText().toString();
        if (StringUtils.isNotBlank(term)) {
            // The term is matched against the label both as typed and without accents, for example
            // "Crème" and "Creme". It is also matched against the ERP reference, both references
            // and both barcodes, all grouped into a single filter.
            MultiAbstractFilter multiAbstractFilter = new MultiAbstractFilter();
            multiAbstractFilter.addFilter(new StringColumnFilter("lib", term));
            multiAbstractFilter.addFilter(new StringColumnFilter("lib", StringUtils.stripAccents(term)));

            multiAbstractFilter.addFilter(new ColumnFilter("ref_erp", new AlikeValuable(term)));
            multiAbstractFilter.addFilter(new ColumnFilter("reference1", new AlikeValuable(term)));
            multiAbstractFilter.addFilter(new ColumnFilter("reference2", new AlikeValuable(term)));
            multiAbstractFilter.addFilter(new ColumnFilter("code_barre1", new AlikeValuable(term)));
            multiAbstractFilter.addFilter(new ColumnFilter("code_barre2", new AlikeValuable(term)));

            searchEngine.addFilter(multiAbstractFilter);
        }

        // Key values of the selected brands become one multi-value filter on id_marque, and none
        // is added when no brand is selected.
        int brandsSelectedSize = meta_brands_selected.size();
        Long[] brandIds = new Long[brandsSelectedSize];
        for (int i = 0; i < brandsSelectedSize; i++) {
            brandIds[i] = meta_brands_selected.get(i).getKeyValue();
        }
        if (brandIds.length != 0) {
            searchEngine.addFilter(new ColumnFilter("id_marque", new MultipleValuable(brandIds)));
        }

        // Selected category keys go to CategoryFilter, and none is added when no category is
        // selected.
        int categsSelectedSize = meta_categs_selected.size();
        Long[] categIds = new Long[categsSelectedSize];
        for (int i = 0; i < categsSelectedSize; i++) {
            categIds[i] = meta_categs_selected.get(i).getKeyValue();
        }
        if (categIds.length != 0) {
            searchEngine.addFilter(new CategoryFilter(categIds));
        }

        return searchEngine;
    }


    /**
     * Row adapter built on LMBFilteredListAdapter that shows the waiting and no-result views of
     * this activity. Each row shows a reference, label, stock and price, plus a cart icon that
     * adds the article to the current document.
     */
    public class FilteredProductListAdapter extends LMBFilteredListAdapter {

        @SuppressWarnings("unused")
        public FilteredProductListAdapter(AbsListView absListView, String whereClause) {
            super(Catalogue.this, absListView, LMBArticle.class, whereClause, Catalogue.this.waitingView, Catalogue.this.noResult);
        }

        public FilteredProductListAdapter(AbsListView absListView) {
            super(Catalogue.this, absListView, LMBArticle.class, Catalogue.this.waitingView, Catalogue.this.noResult);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LMBArticle article = (LMBArticle) getItem(position);

            CatalogueLineHolder holder;

            // Standard view holder: subviews are looked up once per inflated row and reused when
            // the row is recycled.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.object_line_cata_result, parent, false);
                holder = new CatalogueLineHolder();
                holder.ref = (TextView) convertView.findViewById(R.id.refProduit);
                holder.lib = (TextView) convertView.findViewById(R.id.libProduit);
                holder.stock = (TextView) convertView.findViewById(R.id.nbStock);
                holder.price = (TextView) convertView.findViewById(R.id.priceProduit);
                holder.cart = convertView.findViewById(R.id.icon_cart);
                convertView.setTag(holder);
            } else {
                holder = (CatalogueLineHolder) convertView.getTag();
            }

            // The ERP reference is shown, or reference2 when the ERP reference is blank.
            String refText = article.getDataAsString("ref_erp");
            if (StringUtils.isBlank(refText)) {
                refText = article.getDataAsString("reference2");
            }

            holder.ref.setText(refText);
            holder.lib.setText(article.getDataAsString("lib"));

            BigDecimal puttc = article.getDataAsBigDecimal("pu_ttc");
            holder.price.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(puttc));

            // Stock is shown only for articles with stock management, in red when it is zero or
            // negative. Other articles show the N/A text. The colour is set on every branch
            // because recycled rows keep the previous colour.
            if (article.getDataAsBoolean("gestion_stock")) {
                int nbStock = article.getDataAsInt("stock1");
                holder.stock.setText(String.valueOf(nbStock));
                if (nbStock <= 0) {
                    holder.stock.setTextColor(Catalogue.this.getResources().getColor(R.color.red));
                } else {
                    holder.stock.setTextColor(Catalogue.this.getResources().getColor(R.color.gris_anthracite));
                }
            } else {
                holder.stock.setTextColor(Catalogue.this.getResources().getColor(R.color.gris_anthracite));
                holder.stock.setText(CommonsCore.getResourceString(R.string.n_a));
            }

            // Final copy of the holder for the click listener. The listener is replaced on each
            // bind, so a recycled row always adds its current article.
            final CatalogueLineHolder holder1 = holder;
            holder.cart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
                    // The outcome of adding one unit decides the follow-up. An article that must
                    // be edited opens the free entry popup, and a parent article opens the variant
                    // popup whose result comes back to onActivityResult as request 345. A line
                    // that was added or updated shows a short "+ 1" toast placed 270 pixels to the
                    // left of the cart icon and 60 pixels above it.
                    LMDocument.DOC_LINE_OPERATION_RESULT result = document.addDocLineStdImpl(article);
                    if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
                        Intent intent = new Intent(activity, PopUpEncaissementLibre.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("article", article);
                        intent.putExtras(bundle);
                        Catalogue.this.startActivity(intent);
                    } else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE) {
                        //Affichage popup info déclinaison
                        Intent intent = new Intent(activity, ArticleDeclinaisonPopup.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("article_parent", article);
                        intent.putExtras(bundle);
                        activity.startActivityForResult(intent, 345);
                    } else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
                        ToastPopup popup = new ToastPopup(activity, "+ 1");
                        popup.setToastPosition(UiUtils.getAbsoluteLeft(holder1.cart) - 270, UiUtils.getAbsoluteTop(holder1.cart) - 60);
                        popup.setDuration(ToastPopup.DURATION.SHORT);
                        popup.setTextSize(ToastPopup.TEXT_SIZE.BIG);
                        popup.show();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the subviews of one result row, stored as the row's tag.
     */
    private static class CatalogueLineHolder {
        TextView ref;
        TextView lib;
        TextView stock;
        TextView price;
        View cart;
    }

    /**
     * The screen this activity treats as the previous one.
     */
    @Override
    protected Class getPreviousClassActivity() {
        return Accueil.class;
    }

}
