/*
 * Shows the detail sheet of one article, whose id arrives as a long extra under the "article" key,
 * and lets the user add it to the current document, toggle it as a favourite or open the edit
 * screen. getContentLayout inflates the layout and caches every view; onResume then calls
 * initContent, which reads the article synchronously through UIFront and fills the price,
 * description and reference fields. It also starts MetaFront lookups whose callbacks fill the
 * category, brand, customer reviews and associated articles. Every helper reads the shared article
 * field and the cached views, so initContent must run after getContentLayout.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.images.LMBImageDisplayer;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.images.StarDisplayer;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticleDeclinaison;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.utils.ArticleUtils;
import fr.zalritia.core.ui.spinners.LMBPhoneSpinnerAdapter;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMAvisArticle;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.datas.query.AlikeValuable;
import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.adapter.PAssociatedArticlesAdapter;
import fr.zalritia.rovercash.smartphone.ui.adapter.PAvisArticlesAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PConsultationFicheArticleActivity extends LMBPhoneActivity {
    /**
     * Log tag built from the runtime class name, used when a principal category id cannot be
     * parsed.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Intent extra key holding the article id as a long, both when this screen is opened and when
     * it opens the edit screen.
     */
    public static final String ARTICLE = "article";
    private LMBArticle article;
    private ImageView imageArticle;
    private TextView stockArticle;
    private TextView categorieArticle;
    private TextView referenceArticle;
    private TextView brandArticle;
    private ImageView promoIcon;
    private TextView priceArticle;
    /**
     * One entry per declination spinner, holding that spinner's selected position; it is rebuilt
     * on each call to initSpinnerDeclinaisons.
     */
    private List<Integer> lstPosition;
    private RelativeLayout photoLayout;
    private LinearLayout layoutPrice;
    private TextView descriptionArticle;
    private TextView priceArticlePromo;
    private LinearLayout addArticleToCart;
    private ScrollView mainLayout;
    private TextView nbOpinionsCustomer;
    private ListView listOpinionCustomer;
    private LinearLayout spinnerDeclinaisonsLayout;
    /**
     * Pairs each declination spinner with its position in lstPosition at the same index, so a
     * listener can find its own slot with indexOf.
     */
    private Pair<List<Spinner>, List<Integer>> pairSpinnerDeclinaison;
    /**
     * Set to true once declinations are found; OnClickAddArticle then skips adding the article to
     * the document.
     */
    private boolean isDecline = Boolean.FALSE;
    private  LinearLayout starsAverageContainer;
    private RecyclerView associatedArticlesView;
    private View associatedArticlesContainer;

    private LinearLayout descriptionLayout;
    private LinearLayout infosLayout;
    private LinearLayout referenceLayout;
    private LinearLayout brandLayout;
    private LinearLayout categorieLayout;
    private LinearLayout stockContainer;


    @Override
    protected String getActivityTitle() {
        // Returns null until initContent has loaded the article, which happens only from onResume.
        return (article != null ? article.getLibelle() : null);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        // Every view is looked up once here and kept in fields, because initContent and the async
        // callbacks reuse them on each resume.
        mainLayout = (ScrollView) inflater.inflate(R.layout.p_fiche_article_activity, parent, false);
        imageArticle = (ImageView) mainLayout.findViewById(R.id.image_article);
        spinnerDeclinaisonsLayout = (LinearLayout) mainLayout.findViewById(R.id.p_spinner_declinaisons_layout);
        priceArticle = (TextView) mainLayout.findViewById(R.id.price_article);
        priceArticlePromo = (TextView) mainLayout.findViewById(R.id.price_article_promo);
        addArticleToCart = (LinearLayout) mainLayout.findViewById(R.id.ajout_article_panier);
        nbOpinionsCustomer = (TextView) mainLayout.findViewById(R.id.nb_opinion_customer);
        listOpinionCustomer = (ListView) mainLayout.findViewById(R.id.list_avis_client);
        associatedArticlesContainer = mainLayout.findViewById(R.id.associated_articles_container);
        associatedArticlesView = (RecyclerView) mainLayout.findViewById(R.id.p_associated_article_list);
        starsAverageContainer = (LinearLayout) mainLayout.findViewById(R.id.p_stars_average_container);
        photoLayout = (RelativeLayout) mainLayout.findViewById(R.id.p_layout_photo_article);
        layoutPrice = (LinearLayout) mainLayout.findViewById(R.id.layout_prix_article);
        descriptionLayout = (LinearLayout)mainLayout.findViewById(R.id.layout_description_article);
        // Description, category, reference, brand and stock views are looked up inside their
        // containers, so each container can be hidden as a whole when its value is missing.
        descriptionArticle = descriptionLayout.findViewById(R.id.article_description);
        infosLayout = (LinearLayout)mainLayout.findViewById(R.id.layout_infos_article);
        categorieLayout = infosLayout.findViewById(R.id.p_categorie_article_layout);
        categorieArticle = infosLayout.findViewById(R.id.categorie_article);
        referenceLayout = infosLayout.findViewById(R.id.p_reference_article_layout);
        referenceArticle = infosLayout.findViewById(R.id.reference_article);
        brandLayout = infosLayout.findViewById(R.id.p_brand_article_layout);
        brandArticle = infosLayout.findViewById(R.id.brand_article);
        stockArticle = infosLayout.findViewById(R.id.stock_article);
        promoIcon = (ImageView)mainLayout.findViewById(R.id.p_article_promo_icon);
        stockContainer = infosLayout.findViewById(R.id.stock_container);
        setHeaderOnBackArrow();
        return mainLayout;
    }

    /**
     * Rebuilds the whole screen from the database; since onResume calls it, changes made in the
     * edit screen show up when the user comes back.
     */
    private void initContent() {
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded and the screen stays empty, with no footer.
        if(bundle != null) {
            long idArticle = bundle.getLong(ARTICLE);
            article = UIFront.getById(new LMBSimpleSelectById<>(LMBArticle.class, idArticle));
            // Parent articles cannot be added directly, so the add-to-cart button is hidden for
            // them.
            if(article.isParent())
                addArticleToCart.setVisibility(View.GONE);
            if(article.getDescription().isEmpty())
                descriptionLayout.setVisibility(View.GONE);
            else
                descriptionArticle.setText(article.getDescription());
            // The current TTC price is shown first; the promo branch below may replace it with the
            // crossed-out price.
            priceArticle.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getPuTTC()));
            if(article.getReference1().isEmpty())
                referenceLayout.setVisibility(View.GONE);
            else
                referenceArticle.setText(article.getReference1());

            // Because && binds tighter than ||, this reads: promo flag set, or a non-zero
            // crossed-out price that differs from pu_ttc. Example: pu_ttc 8 and pu_ttc_barre 10
            // show a struck grey 10 above a promo price of 8; pu_ttc_barre 0 with no promo flag
            // keeps the plain price.
            if (article.isPromo() || article.getDataAsBigDecimal("pu_ttc_barre").compareTo(BigDecimal.ZERO) != 0 && article.getDataAsBigDecimal("pu_ttc").compareTo(article.getDataAsBigDecimal("pu_ttc_barre")) != 0) {
                priceArticle.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getPuBarreTTC()));
                priceArticle.setPaintFlags(priceArticle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceArticle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_metal));
                priceArticle.setTextSize(13);

                priceArticlePromo.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getPuTTC()));
                priceArticlePromo.setVisibility(View.VISIBLE);

                promoIcon.setVisibility(View.VISIBLE);
            }

            loadPhotoArticle();
            getCategorieArticle();
            getBrandArticle();
            getStockArticle();
            initListeners();
            initAssociatedArticleView();

            // Customer reviews are only fetched for Pro or Genius licences; otherwise the count,
            // the list and the whole review container are hidden.
            if (RoverCashLicense.getCurrentLicense().isRoverCashPro() || RoverCashLicense.getCurrentLicense().isGenius()) {
                loadOpinionCustomer(article);
            } else {
                nbOpinionsCustomer.setVisibility(View.GONE);
                listOpinionCustomer.setVisibility(View.GONE);
                mainLayout.findViewById(R.id.p_avis_container).setVisibility(View.GONE);
            }

            // Overrides the header title with the article's "lib" value once it is loaded.
            setActivityTitle(article.getDataAsString("lib"));

            // The header star reflects the current favourite state; the listener set in
            // initListeners flips both the state and this icon.
            if(ListFavorisHolder.getInstance().isFavoris(article))
                setHeaderRightImageDrawable(R.drawable.star_white_full);
            else
                setHeaderRightImageDrawable(R.drawable.star_grey_empty);

            // The footer opens the edit screen for this article.
            initFooterTextAndListener(CommonsCore.getResourceString(R.string.p_modifier_article), OnClickEditerArticle);
            showFooter();
        }

    }

    /**
     * Passes only the article key, so the edit screen reloads the article by id itself.
     */
    private View.OnClickListener OnClickEditerArticle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PConsultationFicheArticleActivity.this, PEditarticleActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong(ARTICLE, article.getKeyValue());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * Builds one spinner per declination of this article, found by filtering on id_article_parent,
     * and shows the add-to-cart button only once every spinner has left position 0.
     */
    private void initSpinnerDeclinaisons() {
        SearchEngine engine = new SearchEngine();
        engine.addFilter(new ColumnFilter(
                "id_article_parent", new AlikeValuable(
                String.valueOf(article.getKeyValue())
        )));

        // Old spinners are removed first so that a repeated call does not stack duplicates.
        spinnerDeclinaisonsLayout.removeAllViews();

        List<LMBArticleDeclinaison> lstDeclinaisons = UIFront.getListOf(new LMBSimpleSelect<>(LMBArticleDeclinaison.class, engine.generateWhereClause()));
        List<Spinner> lstSpinners = new ArrayList<>();
        lstPosition = new ArrayList<>();
        if (lstDeclinaisons.size() > 0) {
            isDecline = Boolean.TRUE;

            for (LMBArticleDeclinaison declinaison : lstDeclinaisons) {
                Map<String, String[]> mapDecli = declinaison.getCriteresDeclinaison();
                // The criterion names become the spinner label by stripping the brackets from the
                // key set's toString, e.g. a key set holding "Taille" gives "[Taille]" and then
                // "Taille"; several keys give a comma-separated label.
                String key = mapDecli.keySet().toString().replaceAll("\\[", "").replaceAll("\\]", "");
                Collection<String[]> collecDecli = mapDecli.values();
                // Only the value array of the first entry in the map is used as the spinner's
                // choices.
                String[] declinaisons = collecDecli.toArray(new String[0][])[0];

                final Spinner spinnerDeclinaison = (Spinner) getLayoutInflater().inflate(R.layout.p_template_spinner_declinaison, null);
                lstSpinners.add(spinnerDeclinaison);
                // Every spinner starts at position 0, which the listener treats as no choice made.
                lstPosition.add(0);
                LMBPhoneSpinnerAdapter adapterCategOrga = new LMBPhoneSpinnerAdapter(key, declinaisons);
                spinnerDeclinaison.setAdapter(adapterCategOrga);
                spinnerDeclinaisonsLayout.addView(spinnerDeclinaison);
            }

            pairSpinnerDeclinaison = new Pair<>(lstSpinners, lstPosition);

            for (final Spinner spinnerDeclinaison : lstSpinners) {
                spinnerDeclinaison.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // Finds which spinner fired by its index in the pair, then stores the
                        // newly selected position at that index.
                        int nbSpinnner = pairSpinnerDeclinaison.first.indexOf(spinnerDeclinaison);
                        pairSpinnerDeclinaison.second.set(nbSpinnner,position);
                        Boolean isAffiche = Boolean.TRUE;
                        // The button is shown only if no stored position is 0. Example: positions
                        // [2, 0] hide it, and [2, 1] show it.
                        for(int i = 0 ; i<pairSpinnerDeclinaison.second.size(); i++)
                        {
                            if(pairSpinnerDeclinaison.second.get(i) == 0)
                                isAffiche = Boolean.FALSE;
                        }

                        if(isAffiche)
                            addArticleToCart.setVisibility(View.VISIBLE);
                        else
                            addArticleToCart.setVisibility(View.GONE);



                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {

                    }

                });
            }
        } else {
            spinnerDeclinaisonsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads all content on every resume, which also resets the listeners and restarts the
        // async lookups.
        initContent();
    }

    //Permet de remplir la ListView pour les avis clients.
    private void loadOpinionCustomer(LMBArticle article) {
        // Requests every review whose id_article equals this article's key; the callback fills the
        // list, the count and the average stars.
        MetaFront.getListOf(new LMBRequestListCallback<LMAvisArticle>() {
            @Override
            public void callback(List<LMAvisArticle> result) {


                listOpinionCustomer.setAdapter(new PAvisArticlesAdapter(PConsultationFicheArticleActivity.this, getLayoutInflater(), result));

                //Défilement sur le dernier élément
                listOpinionCustomer.smoothScrollToPosition(listOpinionCustomer.getAdapter().getCount() - 1);

                nbOpinionsCustomer.setText(result.size() + " " + CommonsCore.getResourceString(R.string.p_avis_client));

                // The average is truncated to a whole number of stars before StarDisplayer draws
                // full and empty stars in the container.
                int nbAverageStars =  computeAverageOpinions(result);

                Drawable empty = LMBImageDisplayer.getDrawable(PConsultationFicheArticleActivity.this, R.drawable.star_grey_empty);
                Drawable full = LMBImageDisplayer.getDrawable(PConsultationFicheArticleActivity.this, R.drawable.star_grey_full);

                StarDisplayer starDisplayer = new StarDisplayer(PConsultationFicheArticleActivity.this, starsAverageContainer, empty, full, nbAverageStars);
                starDisplayer.createView();
            }
            @Override
            public void onNothingFound() {
                // When no review exists, a "no reviews" text replaces the count and the list is
                // hidden.
                nbOpinionsCustomer.setText(CommonsCore.getResourceString(R.string.p_aucun_avis_client));
                listOpinionCustomer.setVisibility(View.GONE);
            }
        }, LMAvisArticle.class, "avis_articles.id_article=" + article.getKeyValue());
    }

    /**
     * On fait la moyenne du nombres d'étoiles que les clients ont mis.
     * @param avisArticles Liste des avis clients de l'article
     * @return nb d'étoiles moyen
     */
    private int computeAverageOpinions(List<LMAvisArticle> avisArticles) {
        // Adds up each review's "note" and divides by the review count as a float, then casts to
        // int, which truncates. Example: notes 4 and 5 give 9 / 2 = 4.5, which becomes 4 stars.
        int sum = 0;
        int size = avisArticles.size();
        for(int i = 0; i < size; i++) {
            sum+=avisArticles.get(i).getDataAsInt("note");
        }


        int nbStars = (int) ((float)sum/avisArticles.size());

        return nbStars;

    }

    private void initListeners() {
        // Wires the add-to-cart button and the header favourite star, whose handler checks the
        // current state and then adds or removes the favourite.
        addArticleToCart.setOnClickListener(OnClickAddArticle);
        setHeaderRightImgListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click asks ListFavorisHolder again rather than caching the state, then
                // updates RoverCashConfig, the icon and shows a toast to match.
                if (ListFavorisHolder.getInstance().isFavoris(article)) {
                    RoverCashConfig.deleteFavoris(article);
                    setHeaderRightImageDrawable(R.drawable.star_grey_empty);
                    Toast.makeText(getApplicationContext(), CommonsCore.getResourceString(R.string.product_removed_favorite), Toast.LENGTH_SHORT).show();
                } else {
                    RoverCashConfig.addFavoris(article);
                    setHeaderRightImageDrawable(R.drawable.star_white_full);
                    Toast.makeText(getApplicationContext(), CommonsCore.getResourceString(R.string.product_added_favorite), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * For an article without declinations, briefly darkens the button, adds a standard line to the
     * current document and posts an info text plus a message carrying the article.
     */
    private View.OnClickListener OnClickAddArticle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isDecline) {
                // Darkens the button for 35 ms as press feedback, then posts a runnable that
                // restores the normal green outline.
                addArticleToCart.setBackgroundResource(R.drawable.dr_contour_green_dark_rounded);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addArticleToCart.setBackgroundResource(R.drawable.dr_contour_green_rounded);
                    }
                }, 35);
                // Assumes CurrentDocumentHolder already holds a current document to receive the
                // line.
                CurrentDocumentHolder.getInstance().getCurrentDocument().addDocLineStdImpl(article);
                RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
                // Builds a message on a main-looper handler with what 32, arg1 2, arg2 -1 and the
                // article as obj, and hands it to RoverCashMessageService.
                Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 32, 2, -1, article);
                RoverCashMessageService.getInstance().post(msg);
            } else {
                String libelle =   pairSpinnerDeclinaison.first.get(0).getSelectedItem().toString();
            }
        }
    };

    //Permet de charger une photo article (la première)
    private void loadPhotoArticle() {

        // Only the first photo is loaded, through the active profile; without any photo the photo
        // block is hidden and the price block gets a 25 px top margin to replace the space.
        List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();
        if(articlePhotos.size() > 0) {
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), imageArticle, true);
        } else {
            photoLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPrice.getLayoutParams();
            params.setMargins(0, 25, 0, 0);
            layoutPrice.setLayoutParams(params);
        }
    }

    //Permet d'obtenir le stock de l'article
    private void getStockArticle() {
        // Stock is shown only when stock management is enabled for the article, using the value of
        // "stock1".
        if(article.getDataAsBoolean("gestion_stock")) {
            int nbStock = article.getDataAsInt("stock1");
            stockArticle.setText(String.valueOf(nbStock));

        } else {
            stockContainer.setVisibility(View.GONE);
        }

    }

    //Permet d'obtenir la marque pour charger son label "libelle marque"
    private void getBrandArticle() {
        // An id_marque of -1 means no brand, which hides the brand row without a lookup; otherwise
        // the brand label is filled asynchronously when found.
        long idBrand = article.getDataAsLong("id_marque");

        if (idBrand != -1) {
            MetaFront.getById(new LMBRequestOneCallback<LMBConstructeur>() {
                @Override
                public void callback(LMBConstructeur result) {
                    if(result != null) {
                        brandArticle.setText(result.getDataAsString("lib_marque"));
                    }
                }
            }, LMBConstructeur.class, idBrand);
        } else {
            brandLayout.setVisibility(View.GONE);
        }
    }

    //Permet d'obtenir la catégorie de l'article.
    private void getCategorieArticle() {
        // Sans catégorie directe, on prend la catégorie marquée comme principale
        long idCategorie = article.getDataAsInt("id_catalogue_categorie");
        // Without a direct category, the comma-separated lists of categories and principal flags
        // are walked in parallel up to the shorter list. The loop does not break, so the last
        // index whose flag passes the match wins. Example: categories "4,7,9" with flags "0,1,0"
        // give category 7.
        if (idCategorie == -1) {
            String[] categs = article.getDataAsString("id_catalogue_categories").split(",");
            String[] princs = article.getDataAsString("principals").split(",");
            for (int i = 0; i < categs.length && i < princs.length; i++) {
                // matches uses princs[i] as a regular expression applied to the string "1".
                if ("1".matches(princs[i])) {
                    try {
                        idCategorie = Long.parseLong(categs[i]);
                    } catch (NumberFormatException e) {
                        // An unparsable id is only logged; idCategorie keeps its previous value,
                        // and the search goes on.
                        LMBLog.e(TAG, "Unable to parse principal idCatégorie as long : " + categs[i]);
                    }
                }
            }
        }

        // The lookup runs even when idCategorie is still -1; a null result hides the category row.
        MetaFront.getById(new LMBRequestOneCallback<LMBCategArticle>() {
            @Override
            public void callback(LMBCategArticle result) {
                if(result != null) {
                    String libelle = result.getDataAsString("lib");
                    if(libelle.length() >= 13) {
                        //TODO : rassembler en 2 ligne
                    }
                    categorieArticle.setText(libelle);
                } else {
                    categorieLayout.setVisibility(View.GONE);
                }

            }
        },  LMBCategArticle.class, idCategorie);
    }

    private void initAssociatedArticleView(){
        // A blank where clause means the article has no associated articles, so the section is
        // hidden instead of querying.
        String associatedWhereClause = ArticleUtils.getAssociatedArticleWhereClauseFor(article, true, true, true);
        if(StringUtils.isNotBlank(associatedWhereClause)) {
            MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>() {
                @Override
                public void callback(List<LMBArticle> result) {
                    // Associated articles are listed in a horizontal row once the query returns.
                    associatedArticlesView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
                    associatedArticlesView.setAdapter(new PAssociatedArticlesAdapter(PConsultationFicheArticleActivity.this, result));
                }
            }, LMBArticle.class, "", associatedWhereClause);
        } else {
            associatedArticlesContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed() {
        // Also calls finish after the default back handling.
        super.onBackPressed();
        finish();
    }
}
