/*
 * One pager page showing an article's label, reference, price, description, stock and first photo.
 * onCreateView reads the article, fills the views and registers mHandler with the message service.
 * mHandler writes incoming photos and stock into the article and redraws those views.
 * onDestroyView unregisters the handler. The add button hands the article to the current document
 * and opens a popup or posts a notice depending on the result.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.FichesArticle;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One page of FichesArticle: the sheet of the "article" argument. It takes the photos and stock
 * changes that FichesArticle posts for its article (what 128 and 256, arg1 the article key), and
 * adds the article to the current document as the catalogue does.
 */
public class FragmentFicheArticle extends Fragment {

    /**
     * Null until onCreateView reads it from the arguments; the handler ignores messages until
     * then.
     */
    private LMBArticle article;
    private boolean listIsUnique;
    private ImageView photo;
    private TextView stock;

    /**
     * Every page registers its own handler, so each message reaches all pages and each page
     * filters for its own article.
     */
    private final MSHandler mHandler = new MSHandler(MSMasks.IMAGE_ARTICLE, MSMasks.UPDATE_STOCK) {
        @Override
        public void handle(Message msg) {
            // The article key is cast to int to compare it with arg1; messages for other articles
            // are dropped.
            if (article == null || msg.arg1 != (int) article.getKeyValue()) {
                return;
            }
            if (msg.what == MSMasks.IMAGE_ARTICLE) {
                article.addPhoto((String) msg.obj);
                loadPhoto();
            } else if (msg.what == MSMasks.UPDATE_STOCK) {
                // arg2 picks the stock field: arg2 1 writes "stock1", the only one showStock
                // displays; other values are stored but not shown.
                article.setData("stock" + msg.arg2, DisplayUtils.formatFloat((Float) msg.obj));
                showStock();
            }
        }
    };

    /**
     * FichesArticle calls this when its pager holds a single page: the arrows to the previous and
     * next articles are then hidden.
     */
    public void setListIsUnique(boolean listIsUnique) {
        // The flag is read only in onCreateView, so it has to be set before the view is created.
        this.listIsUnique = listIsUnique;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "article" argument is required; without it the lines below fail.
        article = getArguments().getParcelable("article");
        View view = inflater.inflate(R.layout.fragment_fiche_article, container, false);
        photo = (ImageView) view.findViewById(R.id.fiche_article_photo);
        stock = (TextView) view.findViewById(R.id.fiche_article_stock);
        ((TextView) view.findViewById(R.id.fiche_article_lib)).setText(article.getDataAsString("lib"));
        // When ref_erp is null, empty or whitespace, reference2 is shown instead.
        String ref = article.getDataAsString("ref_erp");
        if (StringUtils.isBlank(ref)) {
            ref = article.getDataAsString("reference2");
        }
        ((TextView) view.findViewById(R.id.fiche_article_ref)).setText(ref);
        ((TextView) view.findViewById(R.id.fiche_article_price)).setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getDataAsBigDecimal("pu_ttc")));
        ((TextView) view.findViewById(R.id.fiche_article_description)).setText(article.getDataAsString("description"));
        // Both helpers write into photo and stock, so they must run after those views are looked
        // up.
        showStock();
        loadPhoto();

        View previous = view.findViewById(R.id.fiche_article_previous);
        View next = view.findViewById(R.id.fiche_article_next);
        // Hidden arrows keep their listeners, but a GONE view cannot be clicked.
        if (listIsUnique) {
            previous.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }
        // The steps are -1 and +1; ViewPager clamps a target outside its range, so pressing
        // previous on the first page stays there.
        previous.setOnClickListener(new PageListener(-1));
        next.setOnClickListener(new PageListener(1));
        view.findViewById(R.id.fiche_article_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToDocument();
            }
        });
        // The handler is registered last, once the views it updates exist.
        RoverCashMessageService.getInstance().register(mHandler);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops messages from reaching views that are being destroyed.
        RoverCashMessageService.getInstance().unregister(mHandler);
        super.onDestroyView();
    }

    private void showStock() {
        // Without stock management the count is replaced by the "n/a" string.
        if (article.getDataAsBoolean("gestion_stock")) {
            stock.setText(String.valueOf(article.getDataAsInt("stock1")));
        } else {
            stock.setText(CommonsCore.getResourceString(R.string.n_a));
        }
    }

    private void loadPhoto() {
        List<LMBArticlePhoto> photos = article.getArticlePhotos();
        // An article with no photos shows the no_image drawable; otherwise only the first photo is
        // loaded.
        if (photos.isEmpty()) {
            photo.setImageResource(R.drawable.no_image);
        } else {
            LMBImageLoader.getInstance().loadImage(RoverCashConfig.Profiles.getActiveProfile(), photos.get(0), photo, false);
        }
    }

    /**
     * The same outcomes as the catalogue's cart button; the variant popup's result (345) is taken
     * by FichesArticle.
     */
    private void addToDocument() {
        LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
        // The article is handed to the current document first; the result decides what else is
        // shown.
        LMDocument.DOC_LINE_OPERATION_RESULT result = document.addDocLineStdImpl(article);
        if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
            Intent intent = new Intent(getActivity(), PopUpEncaissementLibre.class);
            intent.putExtra("article", article);
            startActivity(intent);
        } else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE) {
            Intent intent = new Intent(getActivity(), ArticleDeclinaisonPopup.class);
            intent.putExtra(ArticleDeclinaisonPopup.ARTICLE_PARENT, article);
            // Started from the activity rather than the fragment, so onActivityResult runs in the
            // activity.
            getActivity().startActivityForResult(intent, ArticleDeclinaisonPopup.REQUEST_CODE);
        } else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
            // ADDED and UPDATED give the same notice; other results show nothing.
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));
        }
    }

    private class PageListener implements View.OnClickListener {
        /**
         * How many pages to move from the current one, -1 or +1.
         */
        private final int step;

        PageListener(int step) {
            this.step = step;
        }

        @Override
        public void onClick(View v) {
            ViewPager pager = ((FichesArticle) getActivity()).getViewPager();
            pager.setCurrentItem(pager.getCurrentItem() + step);
        }
    }
}
