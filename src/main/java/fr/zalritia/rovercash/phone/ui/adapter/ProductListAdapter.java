/*
 * Feeds a paged grid or list of catalogue articles and lets a tap on a row's "more" view add that
 * article to the current sale. Rows come from the base paging adapter's master list. It is filled
 * either page by page through MetaFront.getListOf or, in favourites mode, by one
 * MetaFront.getByIds request built from the favourites holder. When the free-checkout config
 * variable is on, a synthetic free-checkout article is shown as an extra first row, so every
 * position read from the master list is shifted down by one. Taps that cannot be added directly
 * open an editing or variant-choice screen instead.
 */
package fr.zalritia.rovercash.phone.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.LMBPagingListAdapter;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.EditableArticle;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ProductListAdapter extends LMBPagingListAdapter<LMBArticle> {

    private static final RelativeLayout.LayoutParams params;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Bound to the main looper so the delayed reset of a row's "+ n" counter runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * When true, getNextPage loads the favourite articles instead of paging through the catalogue
     * with the where clause.
     */
    private boolean favorites;
    /**
     * Read once from the config mapping in each constructor; it adds the leading free-checkout row
     * and drives the index shift in getCount, getItem, getItemId and getView.
     */
    boolean encaissementLibreActivated;

    static {
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    }

    /**
     * The flag and inflater are set before the first page is requested, because the page callback
     * ends in notifyDataSetChanged, which relies on getCount and getView.
     */
    public ProductListAdapter(Activity activity, AbsListView gridView, Class<? extends LMBArticle> meta, boolean favorites) {
        super(gridView, meta);
        this.activity = activity;
        this.favorites = favorites;
        this.inflater = (LayoutInflater) gridView.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        encaissementLibreActivated = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
        this.getNextPage();
    }

    /**
     * Same as the other constructor but passes a where clause to the base class; getNextPage hands
     * it to MetaFront.getListOf to filter the catalogue query.
     */
    public ProductListAdapter(Activity activity, AbsListView gridView, Class<? extends LMBArticle> meta, String whereClause, boolean favorites) {
        super(gridView, meta, whereClause, null);
        this.activity = activity;
        this.favorites = favorites;
        this.inflater = (LayoutInflater) gridView.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        encaissementLibreActivated = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
        this.getNextPage();
    }

    @Override
    public int getCount() {
        // Adds one for the free-checkout row: five loaded articles give a count of six when the
        // flag is on.
        int count = super.getCount();
        if (encaissementLibreActivated)
            count++;
        return count;
    }

    @Override
    public Object getItem(int position) {
        // A fresh article is built from the free-checkout template's data on each call rather than
        // returning the template itself.
        if (encaissementLibreActivated && position == 0)
            return new LMBArticle(LMBArticle.ENCAISSEMENT_LIBRE.getAllDatas());
        // Position 3 maps to master-list index 2 when the leading row is present, and to index 3
        // otherwise.
        int i = encaissementLibreActivated ? position - 1 : position;
        return getInvariantMasterList().get(i);
    }

    @Override
    public long getItemId(int position) {
        // Row 0 reports the template's key, so the free-checkout row keeps a stable id.
        if (encaissementLibreActivated && position == 0)
            return LMBArticle.ENCAISSEMENT_LIBRE.getKeyValue();
        int i = encaissementLibreActivated ? position - 1 : position;
        return getInvariantMasterList().get(i).getKeyValue();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View res;
        if( encaissementLibreActivated && position == 0)
            res = generateEncaissementLibreLine(parent);
        else {
            // prout is the master-list index; it is also the position handed to generateLine and
            // later used as the handler token for that row's counter reset, so it excludes the
            // leading row.
            int prout = encaissementLibreActivated ? position - 1 : position;
            res = generateLine(getInvariantMasterList().get(prout), prout, convertView, parent);
        }
        return res;
    }

    /**
     * Builds the leading free-checkout row; its "more" view opens EditableArticle with a new copy
     * of the free-checkout article under the "article" extra instead of adding anything to the
     * sale directly.
     */
    public View generateEncaissementLibreLine(ViewGroup parent){
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_catalog_libre, parent, false);
        TextView more = (TextView) view.findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent voirLeDetail = new Intent(getAbsListView().getContext(), EditableArticle.class);
                Bundle extras = new Bundle();
                extras.putParcelable("article", new LMBArticle(LMBArticle.ENCAISSEMENT_LIBRE.getAllDatas()));
                voirLeDetail.putExtras(extras);
                getAbsListView().getContext().startActivity(voirLeDetail);
            }
        });
        return view;
    }

    @Override
    public View generateLine(final LMBArticle article, final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored, so each row's click
        // listener is bound to the article now at that position.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_line_catalog, parent, false);
        final TextView more = (TextView) view.findViewById(R.id.more);
        TextView label = (TextView) view.findViewById(R.id.label);
        TextView ref = (TextView) view.findViewById(R.id.reference);
        TextView price = (TextView) view.findViewById(R.id.price);
        TextView priceProm = (TextView) view.findViewById(R.id.priceProm);
        ImageView img = (ImageView) view.findViewById(R.id.image);

        // Only the first photo is loaded, through the active profile; with no photos the image
        // view keeps its inflated content.
        List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();
        if (articlePhotos.size() > 0){
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), img, true);
        }

        label.setText(DisplayUtils.mimifyWithLmbRule(article.getDataAsString("lib"), 18));
        ref.setText("R\u00e9f. " + DisplayUtils.concatRefs(article.getDataAsString("reference1"), article.getDataAsString("reference2")));

        // For a promotion, the pu_ttc_barre price is shown struck through and the current pu_ttc
        // goes in priceProm, made visible only in this branch; otherwise only pu_ttc is shown.
        // Both carry the currency resource string.
        if (article.isPromo()){
            price.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc_barre").toPlainString() + " " + CommonsCore.getResourceString(R.string.devise)));
            price.setPaintFlags(priceProm.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            priceProm.setVisibility(View.VISIBLE);
            priceProm.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc").toPlainString() + " " + CommonsCore.getResourceString(R.string.devise)));
        } else {
            price.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc").toPlainString() + " " + CommonsCore.getResourceString(R.string.devise)));
        }

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addArticleToCurrentVente(article, more, position);
            }
        });
        return view;
    }

    /**
     * Tries to add the article to the current sale held by ListVentesHolder and reacts to the
     * outcome. An article that must be edited opens EditableArticle, and a parent article opens
     * ArticleDeclinaisonPopup for a result back to the activity. An added or updated line posts a
     * low-importance info message and bumps the row's counter. Any other result leaves the screen
     * unchanged.
     */
    private void addArticleToCurrentVente(final LMBArticle article, final TextView more, final int position){
        LMBVente vente = ListVentesHolder.getInstance().getCurrentVente();
        LMDocument.DOC_LINE_OPERATION_RESULT result = vente.addDocLineStdImpl(article);
        if (result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
            Intent voirLeDetail = new Intent(getAbsListView().getContext(), EditableArticle.class);
            Bundle extras = new Bundle();
            extras.putParcelable("article", article);
            voirLeDetail.putExtras(extras);
            getAbsListView().getContext().startActivity(voirLeDetail);
        }
        else if(result == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE){
            Intent voirLeDetail = new Intent(getAbsListView().getContext(), ArticleDeclinaisonPopup.class);
            Bundle extras = new Bundle();
            extras.putParcelable("article_parent", article);
            voirLeDetail.putExtras(extras);
            // Started from the activity, not the list's context, so the chosen variant comes back
            // through that activity's onActivityResult with request code 345.
            activity.startActivityForResult(voirLeDetail, 345);
        }
        else if (result == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || result == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket_lt), RoverCashMessageService.ImportanceLevel.LOW);
            // The counter is parsed from the label's second whitespace-separated token: "+ 3"
            // gives 4. A bare "+" has no second token, so the exception is logged and k stays 1.
            String currentTxt = more.getText().toString();
            int k = 1;
            if (StringUtils.isNotBlank(currentTxt)) {
                try {
                    k = Integer.parseInt(currentTxt.split("\\s")[1]) + 1;
                }catch (Exception e){
                    LMBLog.exception("ProductListAdapter", e.getMessage(), e);
                }
            }
            // The counter wraps after 9: a tap on "+ 9" shows "+ 1".
            if (k >= 10) k = 1;
            more.setText("+ " + k);
            // Messages queued with this row's position as token are removed first, so consecutive
            // taps push the reset back instead of stacking several resets.
            mHandler.removeCallbacksAndMessages(position);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        more.setText("+");
                    }catch (Exception e){
                        LMBLog.exception("ProductListAdapter", e.getMessage(), e);
                    }
                }
            };
            // Posted with the position as token, the reset turns the label back to "+" one second
            // after the last tap; the try block keeps a failing setText from escaping into the
            // main looper.
            mHandler.postAtTime(runnable, position, SystemClock.uptimeMillis() + 1000 /*some delay in Millis*/);
        }
    }

    @Override
    public void getNextPage() {
        // thereIsMore stops further requests once a short page, an error or an empty result has
        // been seen.
        if (thereIsMore) {
            if (favorites) {
                getNextPageOfFavorites();
            } else {
                MetaFront.getListOf(new LMBRequestListCallback<LMBArticle>() {

                    @Override
                    public void callback(List<LMBArticle> result) {
                        getMasterList().add(result);
                        page++;
                        // A page shorter than pageSize is taken as the last one; a full page
                        // leaves thereIsMore true so the next call fetches more.
                        if (result.size() < pageSize) thereIsMore = false;
                        ProductListAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onError() {
                        super.onError();
                        // Errors and empty results both end paging, after the base class handling
                        // has run.
                        thereIsMore = false;
                    }

                    @Override
                    public void onNothingFound() {
                        super.onNothingFound();
                        thereIsMore = false;
                    }

                }, getMeta(), getWhereClause(), getPage());
            }
        }
    }

    /**
     * Collects each favourite's id_article and fetches all of those articles in one request; the
     * callback clears thereIsMore, so favourites are loaded once however many there are.
     */
    private void getNextPageOfFavorites() {
        List<LMBFavoris> favoris = ListFavorisHolder.getInstance().getList();
        List<Long> ids = new ArrayList<>(favoris.size());
        for (LMBFavoris favoris1 : favoris) {
            ids.add(favoris1.getDataAsLong("id_article"));
        }

        MetaFront.getByIds(new LMBRequestListCallback<LMBArticle>() {
            @Override
            public void callback(List<LMBArticle> result) {
                getMasterList().add(result);
                page++;
                thereIsMore = false;
                ProductListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                super.onError();
                thereIsMore = false;
            }

            @Override
            public void onNothingFound() {
                super.onNothingFound();
                thereIsMore = false;
            }
        }, getMeta(), ids);
    }
}
