/*
 * Shows the article catalogue, filtered by typed or scanned text, in one of two layouts picked by
 * the ROVERCASH_PHONE_CATALOGUE_EVOLVED setting: a grid of vignettes filled by asynchronous
 * MetaFront callbacks, or a ListView driven by ProductListAdapter. getContentView inflates the
 * layout, lets initCatalogContent bind the views and reveal the matching container, wires the
 * listeners, then runs a first search. Every search, clear, scan result and article creation goes
 * through searchProduct, which re-reads the setting to choose the loader. Results from the
 * scanner, article creation and a screen returning an article with a quantity arrive in
 * onActivityResult, and back navigation may hand over to TicketClient.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.query.QueryUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.phone.ui.adapter.ArticleVignettesAdapter;
import fr.zalritia.rovercash.phone.ui.adapter.ProductListAdapter;
import fr.zalritia.rovercash.phone.ui.listener.ArticleToReceiveListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Catalogue extends LMBPhoneActivity {

    /**
     * Request code for CreateArticle; a result code of 199 under this code makes onActivityResult
     * reload the list.
     */
    private static final int REQUEST_CREATE_ARTICLE = 74;
    /**
     * Request code for the barcode scan intent; its SCAN_RESULT extra is copied into the search
     * bar.
     */
    private static final int SCAN_REQUEST_CODE = 49374;
    /**
     * Intent action for a launch from the basket; when present, back navigation opens TicketClient
     * instead of simply leaving.
     */
    public static final String ACTION_ON_PANIER_CREATE_TICKET = "instanciate_ticket_activity_on_back";

    /**
     * Holds results in the older mode, while articleListVignettes holds them in the evolved mode;
     * initCatalogContent hides the container of the unused one.
     */
    private ListView articleList;
    private RecyclerView articleListVignettes;
    /**
     * Drag target whose events go to ArticleToReceiveListener, attached in initCatalogContent.
     */
    private View articleDropZone;
    private EditText searchBar;
    private View clearSearchBar;
    private View camera;

    @Override
    public LinearLayout getContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_catalog, container, false);
        // Must run before the listeners below, since it assigns searchBar, clearSearchBar and
        // camera, which are null until then.
        initCatalogContent(contentView);

        // Any editor action, not only the search key, starts a search, and returning true consumes
        // the event.
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchProduct();
                return true;
            }
        });
        clearSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches a scan for a result; setPackage limits resolution to components inside
                // this application's own package.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.setPackage(CommonsCore.getApplicationPackageName());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivityForResult(intent, SCAN_REQUEST_CODE);
            }
        });

        // Initial load: with the search bar still empty this shows the default, favourites-based
        // list of the active mode.
        searchProduct();

        return contentView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan, missing data or blank result is ignored, leaving the current list as
        // it is.
        if(requestCode == SCAN_REQUEST_CODE){
            if (resultCode == RESULT_OK && data != null) {
                String result = data.getStringExtra("SCAN_RESULT");
                if(StringUtils.isNotBlank(result)){
                    searchBar.setText(result);
                    searchProduct();
                }
            }
        }else if(requestCode == REQUEST_CREATE_ARTICLE && resultCode == 199){
            // Reached when CreateArticle answers 199: the list is reloaded with the current query
            // so the new article can show up, and the menu is closed.
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.result_article_created));
            //un nouvel Article vient d'être créé
            searchProduct();
            collapseMenu();
        }else if(requestCode == 345
                && resultCode == 648
                && data != null){
            // Branch for request 345 with result 648: the extras carry an article and a quantity
            // that defaults to 1 when absent, and a line is added to the current sale.
            if(data.getExtras() != null){
                LMBArticle article = data.getExtras().getParcelable("result_extra_article_declinaison");
                float qty = data.getExtras().getFloat("result_extra_qty", 1);
                // A confirmation is posted only for ADDED or UPDATED; any other outcome stays
                // silent here.
                LMDocument.DOC_LINE_OPERATION_RESULT result = ListVentesHolder.getInstance().getCurrentVente().addDocLineStdImpl(article, qty);
                if(result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED
                        || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED){
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
                }
            }
        }else{
            // Request codes not handled above go to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An empty query makes searchProduct fall back to the default list.
     */
    private void clearSearch() {
        searchBar.setText("");
        searchProduct();
    }

    /**
     * Re-reads the setting on every call; it must match the value initCatalogContent used, or the
     * results land in the hidden container.
     */
    private void searchProduct(){
        boolean evolvedCatalogueVariable = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_PHONE_CATALOGUE_EVOLVED);

        if(evolvedCatalogueVariable){
            searchProductNew();
        }else{
            searchProductOld();
        }
    }

    private void searchProductNew() {
        // Unlike searchProductOld, neither branch here toggles the clear button or hides the
        // keyboard.
        String searchText = searchBar.getText().toString();
        if(StringUtils.isNotBlank(searchText)){
            // Quotes are doubled and the text is split on whitespace, so each word becomes its own
            // term matched against the five listed columns; for example "red mug" gives the terms
            // red and mug.
            String clause = QueryUtils.buildAlikeWhereClause("articles", searchText.replaceAll("'", "''").split("\\s+"),
                    "lib",
                    "reference1",
                    "reference2",
                    "code_barre1",
                    "code_barre2");

            // The grid adapter is replaced inside the callback, once the query answers, with a
            // fresh ArrayList built from the returned list.
            MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>() {
                @Override
                public void callback(List<LMBArticle> articles) {
                    articleListVignettes.setAdapter(new ArticleVignettesAdapter(Catalogue.this, new ArrayList<>(articles)));
                }
            }, LMBArticle.class, clause, 1);
        } else {
            //On est sur le catalogue des favoris
            List<Long> ids = ListFavorisHolder.getInstance().getIdsList();
            // Loads the favourite articles by id; when none are found, the grid shows the newest
            // articles instead.
            MetaFront.getByIds(new LMBRequestListCallback<LMBArticle>() {
                @Override
                public void onNothingFound() {
                    displayNewestArticles();
                }

                @Override
                public void callback(List<LMBArticle> listOf) {
                    articleListVignettes.setAdapter(new ArticleVignettesAdapter(Catalogue.this, new ArrayList<>(listOf)));
                }
            }, LMBArticle.class, ids);
        }

    }

    /**
     * Asks for the newest articles, passing ROVERCASH_MAX_RESULTS_TO_DISPLAY as the limit.
     */
    private void displayNewestArticles(){
        final int LIMIT_BY_REQUEST = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_MAX_RESULTS_TO_DISPLAY);
        MetaFront.getNewestOf(new LMBRequestListCallback<LMBArticle>() {

            @Override
            public void onNothingFound() {
                // Routes an empty result through callback, so the grid gets an empty adapter
                // rather than keeping the previous results.
                callback(new ArrayList<LMBArticle>(0));
            }

            @Override
            public void callback(List<LMBArticle> listOf) {
                articleListVignettes.setAdapter(new ArticleVignettesAdapter(Catalogue.this, new ArrayList<>(listOf)));
            }
        }, LMBArticle.class, LIMIT_BY_REQUEST);
    }


    /**
     * Sets a new ListView adapter for the current query, toggles the clear button, hides the
     * keyboard, then re-attaches the item click listener.
     */
    private void searchProductOld(){
        String searchText = searchBar.getText().toString();
        ProductListAdapter adapter;
        if(StringUtils.isNotBlank(searchText)){
            // quotes are doubled so the text stays inside the SQL literals
            String escapedText = searchText.replaceAll("'", "''");
            // Each column uses a contains pattern with the whole text as one substring; for
            // example "mug" matches a lib of "Blue mug", but "blue  mug" with two spaces does not.
            String whereClause = "articles.lib LIKE '%" + escapedText + "%' OR articles.reference1 LIKE '%" + escapedText + "%'" +
                    " OR articles.reference2 LIKE '%" + escapedText + "%' OR articles.code_barre1 LIKE '%" + escapedText + "%'" +
                    " OR articles.code_barre2 LIKE '%" + escapedText + "%'";
            adapter = new ProductListAdapter(this, articleList, LMBArticle.class, whereClause, false);
            articleList.setAdapter(adapter);
            // The clear button is visible only while a query is active.
            clearSearchBar.setVisibility(View.VISIBLE);
            KeyboardUtils.hideKeyboard(this, searchBar);
        }else{
            // Without favourites, the adapter gets an empty where clause; with favourites, the
            // constructor taking true is used instead.
            if(ListFavorisHolder.getInstance().getList().isEmpty()){
                articleList.setAdapter(new ProductListAdapter(this, articleList, LMBArticle.class, "", false));
                clearSearchBar.setVisibility(View.GONE);
            }else{
                articleList.setAdapter(new ProductListAdapter(this, articleList, LMBArticle.class, true));
                clearSearchBar.setVisibility(View.GONE);
            }
            KeyboardUtils.hideKeyboard(this, searchBar);
        }
        // Read once per search and captured by the listener below, so a changed setting takes
        // effect on the next search.
        final boolean encaissementLibreActive = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
        articleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With CAISSE_ENCAISSEMENT_LIBRE_ACTIVE on, a tap on position 0 does nothing;
                // otherwise the tapped row opens FicheArticle with its article under the "article"
                // extra.
                if(!encaissementLibreActive || position != 0){
                    Intent intent = new Intent(Catalogue.this, FicheArticle.class);
                    LMBArticle article = (LMBArticle) articleList.getAdapter().getItem(position);
                    Bundle bdl = new Bundle();
                    bdl.putParcelable("article", article);
                    intent.putExtras(bdl);
                    startActivity(intent);
                    Catalogue.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Hands over to TicketClient only when launched with ACTION_ON_PANIER_CREATE_TICKET and
        // the current sale is not empty; matches is a regex test, but the constant holds no
        // special characters, so it acts as equality.
        if(getIntent().getAction() != null && ACTION_ON_PANIER_CREATE_TICKET.matches(getIntent().getAction())
                && !ListVentesHolder.getInstance().getCurrentVente().isEmpty()){
            Intent intent = new Intent(this, TicketClient.class);
            startActivity(intent);
            Catalogue.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            // finish drops the catalogue from the back stack, so backing out of TicketClient does
            // not return here.
            finish();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected UserAction getHeaderUserAction() {
        // Header back button: when launched with ACTION_ON_PANIER_CREATE_TICKET it opens
        // TicketClient even if the sale is empty, unlike onBackPressed; otherwise it behaves like
        // the system back key.
        return new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                if(getIntent().getAction() != null && ACTION_ON_PANIER_CREATE_TICKET.matches(getIntent().getAction())){
                    Intent intent = new Intent(Catalogue.this, TicketClient.class);
                    startActivity(intent);
                    Catalogue.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                    Catalogue.this.finish();
                }else{
                    Catalogue.this.onBackPressed();
                }
            }
        }).setImageSize(UserAction.IMAGESIZE.SMALL).setTextSize(UserAction.TEXTSIZE.SMALL);

    }

    /**
     * Binds the views to the fields, sets up the grid and the drag target, and shows only the
     * container for the active catalogue mode.
     */
    private void initCatalogContent(LinearLayout container){
        searchBar = (EditText) container.findViewById(R.id.catalog_search);
        clearSearchBar = container.findViewById(R.id.clearSearch);
        camera = container.findViewById(R.id.camera);
        articleList = (ListView) container.findViewById(R.id.product_list);
        articleListVignettes = (RecyclerView) container.findViewById(R.id.articles_list);
        articleDropZone = container.findViewById(R.id.articles_drop_zone);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        articleListVignettes.setHasFixedSize(true);
        // Starts with two columns; the layout listener below recomputes the count once the real
        // width is known.
        GridLayoutManager articleListManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        articleListVignettes.setLayoutManager(articleListManager);
        articleListVignettes.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RecyclerView.LayoutManager lManager = articleListVignettes.getLayoutManager();
                // The listener removes itself on the first pass that finds a GridLayoutManager, so
                // the span count is computed only once.
                if(lManager != null && lManager instanceof GridLayoutManager) {
                    GridLayoutManager glManager = (GridLayoutManager) lManager;


                    // removeOnGlobalLayoutListener exists from API 16; older releases only offer
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        articleListVignettes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        articleListVignettes.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    int viewWidth = articleListVignettes.getMeasuredWidth();
                    float cardViewWidth = DisplayUtils.convertDpToPixel(150, Catalogue.this);
                    // Columns are the measured width divided by a 150dp card, rounded down; for
                    // example 1080px at density 3 gives 1080 / 450 = 2.4, so 2 columns.
                    int newSpanCount = (int) Math.floor(viewWidth / cardViewWidth);

                    // Keeps at least one column when the view is narrower than one card or
                    // measures 0.
                    newSpanCount = Math.max(newSpanCount, 1);

                    glManager.setSpanCount(newSpanCount);
                    glManager.requestLayout();
                }
            }
        });

        ArticleToReceiveListener articleToReceiveListener = new ArticleToReceiveListener(this);
        articleDropZone.setOnDragListener(articleToReceiveListener);

        // The same setting that searchProduct checks; both must agree for results to be visible.
        boolean evolvedCatalogueVariable = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_PHONE_CATALOGUE_EVOLVED);
        if(evolvedCatalogueVariable){
            container.findViewById(R.id.article_container_old).setVisibility(View.GONE);
            container.findViewById(R.id.article_container_reloaded).setVisibility(View.VISIBLE);
        }else{
            container.findViewById(R.id.article_container_old).setVisibility(View.VISIBLE);
            container.findViewById(R.id.article_container_reloaded).setVisibility(View.GONE);
        }
    }

    @Override
    protected List<UserAction> getMenuUserActions() {
        // Single menu entry; it opens CreateArticle under REQUEST_CREATE_ARTICLE, and a 199 result
        // reloads the list.
        List<UserAction> actions = new ArrayList<>(1);
        UserAction act = new UserAction(R.drawable.create_article, CommonsCore.getResourceString(R.string.article_creation), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                Intent intent = new Intent(Catalogue.this, CreateArticle.class);
                startActivityForResult(intent, REQUEST_CREATE_ARTICLE);
                Catalogue.this.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        });
        actions.add(act);
        return actions;
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        return null;
    }
}
