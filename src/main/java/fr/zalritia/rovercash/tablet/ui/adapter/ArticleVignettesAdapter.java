/*
 * Shows articles as tiles in a RecyclerView, each with its first photo, a shortened label and a
 * price. A promotional article also gets a sale badge, its old price struck through and its
 * promotional price. A click first reports the article to the listener. When colorOnSelection is
 * set, the click also turns that tile green with white text and returns the previously highlighted
 * tile to transparent with black text. When free checkout handling is requested and enabled in the
 * configuration, adapter positions are shifted down by one when reading the article list.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

public class ArticleVignettesAdapter extends RecyclerView.Adapter<ArticleVignettesAdapter.ViewHolder>{

    /**
     * Maximum label length given to mimifyWithLmbRule when shortening the article name.
     */
    private static final int MAX_LENGTH = 17;
    private static final int VIEW_TYPE_STD = 1;
    /**
     * One layout-params object is shared by every loaded image: it fills the container, is centred
     * and has 5 dp margins on all sides. It is built in a static block, so
     * CommonsCore.getContext() must already return a context when this class is first loaded.
     */
    private static final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
    );
    static {
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        int margePx = (int) DisplayUtils.convertDpToPixel(5.0f, CommonsCore.getContext() );
        params.setMargins(margePx, margePx, margePx, margePx);
    }

    private Context context;
    private ArticleVignettesAdapter.OnArticleSelectedListener onArticleSelectedListener;
    private ArrayList<LMBArticle> articles;
    /**
     * Tile currently drawn as selected; null until the first click, and only used when
     * colorOnSelection is true.
     */
    private ViewHolder selectedViewHolder = null;
    private boolean encaissementLibreActivated, colorOnSelection;

    public ArticleVignettesAdapter(Context context, ArticleVignettesAdapter.OnArticleSelectedListener onArticleSelectedListener, ArrayList<LMBArticle> articles, boolean handleEncaissementLibre, boolean colorOnSelection){
        this.context = context;
        this.onArticleSelectedListener = onArticleSelectedListener;
        this.articles = articles;
        // Free checkout counts only if the caller asks for it and the configuration variable is
        // on; otherwise the flag stays false and positions map straight to indexes.
        this.encaissementLibreActivated = handleEncaissementLibre?new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE).booleanValue():false;
        this.colorOnSelection = colorOnSelection;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vignette_article, parent, false);
        RelativeLayout relativeLayout = (RelativeLayout) linearLayout.findViewById(R.id.img_container);
        ImageView img = (ImageView) linearLayout.findViewById(R.id.article_img);
        TextView lib = (TextView) linearLayout.findViewById(R.id.libelle);
        TextView amt = (TextView) linearLayout.findViewById(R.id.price);
        TextView amtProm = (TextView) linearLayout.findViewById(R.id.pricePromed);
        return new ViewHolder(linearLayout, relativeLayout, img, lib, amt, amtProm);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // With free checkout active, the article index is position minus one, so position 1 reads
        // articles[0].
        final LMBArticle article = articles.get(encaissementLibreActivated?position-1:position);

        List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();
        // Only the first photo is loaded; an article with no photo leaves the image view as it is.
        if (!articlePhotos.isEmpty()) {
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), viewHolder.img, new LMBImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoaded() {
                    // The shared centred params are applied only once the image has finished
                    // loading.
                    viewHolder.img.setLayoutParams(params);
                }
            }, true );
        }

        viewHolder.lib.setText(DisplayUtils.mimifyWithLmbRule(article.getDataAsString("lib"), MAX_LENGTH));
        // A promotional tile gets the sale badge inflated into the image container, full width and
        // pinned to the bottom.
        if(article.isPromo()){
            LayoutInflater inflater = LayoutInflater.from(context);
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.object_solde,viewHolder.imgContainer,false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT );
            params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            view.setLayoutParams(params);
            viewHolder.imgContainer.addView(view);

            viewHolder.amt.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc_barre").toPlainString() + " " + CommonsCore.getResourceString(R.string.devise)));
            // OR-ing the strike-through flag keeps the paint flags the text view already has.
            viewHolder.amt.setPaintFlags(viewHolder.amt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.amtProm.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc").toPlainString() + " " + CommonsCore.getResourceString(R.string.devise)));
        } else {
            viewHolder.amt.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc").toPlainString() + " " + CommonsCore.getResourceString(R.string.devise)));
        }

        // Every bind starts from a transparent background; text colours are not reset here.
        viewHolder.itemView.setBackgroundResource(android.R.color.transparent);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is always notified first, whether or not highlighting is on.
                onArticleSelectedListener.onArticleSelected(article);
                if(colorOnSelection) {
                    // The previous tile is restored before the new one is recorded, so at most one
                    // tile shows the green highlight. The promo price colour is only changed when
                    // the clicked article is in promotion.
                    if(selectedViewHolder != null){
                        selectedViewHolder.itemView.setBackgroundResource(android.R.color.transparent);
                        selectedViewHolder.amt.setTextColor(Color.BLACK);
                        selectedViewHolder.lib.setTextColor(Color.BLACK);
                        if(article.isPromo()){
                            selectedViewHolder.amtProm.setTextColor(Color.BLACK);
                        }
                    }
                    selectedViewHolder = viewHolder;
                    selectedViewHolder.itemView.setBackgroundResource(R.color.green);
                    selectedViewHolder.amt.setTextColor(Color.WHITE);
                    selectedViewHolder.lib.setTextColor(Color.WHITE);
                    if(article.isPromo()){
                        selectedViewHolder.amtProm.setTextColor(Color.WHITE);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every tile uses the same view type.
        return VIEW_TYPE_STD;
    }

    /**
     * Keeps the tile's child views so onBindViewHolder can fill them without looking them up
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private RelativeLayout imgContainer;
        private ImageView img;
        private TextView lib;
        private TextView amt;
        private TextView amtProm;

        public ViewHolder(View itemView, RelativeLayout imgContainer, ImageView img, TextView lib, TextView amt, TextView amtProm) {
            super(itemView);
            this.imgContainer=imgContainer;
            this.img = img;
            this.lib = lib;
            this.amt = amt;
            this.amtProm = amtProm;
        }
    }

    /**
     * Receives the article behind a tapped tile.
     */
    public interface OnArticleSelectedListener{
        void onArticleSelected(LMBArticle article);
    }

}
