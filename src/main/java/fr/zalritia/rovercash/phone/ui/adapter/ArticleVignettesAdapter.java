/*
 * Feeds a RecyclerView with article tiles, each showing a photo, a shortened label and a price,
 * plus a struck-through old price and an overlay when the article is on promotion. When the
 * free-entry setting read in the constructor is on, one extra tile sits at position 0 and every
 * article shifts down by one, so getItemCount, getItemViewType and onBindViewHolder must all apply
 * the same offset. A message handler, registered when the adapter is attached, replaces or drops
 * articles in the shared list as messages arrive. Touching a tile starts an ArticleToDragListener
 * for that article, or for the free-entry marker.
 */
package fr.zalritia.rovercash.phone.ui.adapter;

import android.graphics.Paint;
import android.os.Message;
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
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashApplication;
import fr.zalritia.rovercash.phone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.phone.ui.listener.ArticleToDragListener;

import java.util.ArrayList;
import java.util.List;

public class ArticleVignettesAdapter extends RecyclerView.Adapter<ArticleVignettesAdapter.ViewHolder> {

    /**
     * Length limit handed to DisplayUtils.mimifyWithLmbRule for each tile's label.
     */
    private static final int MAX_LENGTH = 17;
    /**
     * View types returned by getItemViewType; VIEW_TYPE_EL is used only for position 0, and only
     * when free entry is on.
     */
    private static final int VIEW_TYPE_STD = 1;
    private static final int VIEW_TYPE_EL = 2;

    private LMBPhoneActivity activity;

    /**
     * Held by reference as passed in, so code sharing this list sees the handler's in-place
     * replacements and removals.
     */
    private ArrayList<LMBArticle> articles;

    /**
     * Read once at construction, so changing the setting later does not change the tile count of
     * an existing adapter.
     */
    private boolean encaissementLibreActivated;

    public ArticleVignettesAdapter(LMBPhoneActivity activity, ArrayList<LMBArticle> articles) {
        this.activity = activity;
        this.articles = articles;

        MappingManager mappingManager = new MappingManager();
        encaissementLibreActivated = mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // From here on, article messages are delivered to mHandler while the adapter sits in a
        // RecyclerView.
        RoverCashMessageService.getInstance().register(mHandler);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        RoverCashMessageService.getInstance().register(mHandler);
    }

    // Updates or removes an article when a message of type 32 is received (arg1: 2 = modify, 3 = remove)
    private final MSHandler mHandler = new MSHandler(MSMasks.createMask(
            32
    )){
        @Override
        public void handle(Message msg) {
            if(msg.what == 32 && msg.obj instanceof LMBArticle){
                LMBArticle nArticle = (LMBArticle) msg.obj;

                // Linear search by key value; index stays -1 when no article matches, and the
                // message is then ignored. This is a list index, not an adapter position, but
                // notifyDataSetChanged rebinds every row, so the free-entry offset needs no
                // handling here.
                int index = -1;
                for(int i=0; i<articles.size();i++){
                    if(nArticle.getKeyValue() == articles.get(i).getKeyValue()){
                        index = i;
                        break;
                    }
                }

                if(index != -1){
                    if(msg.arg1 == 2) {
                        articles.set(index, nArticle);
                        notifyDataSetChanged();
                    } else if(msg.arg1 == 3){
                        articles.remove(index);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Keeps the views of a standard tile so binding skips findViewById; index is a hidden TextView
     * that carries the adapter position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout imgContainer;
        private ImageView img;
        private TextView lib;
        private TextView amt;
        private TextView amtProm;
        private TextView index;

        public ViewHolder(View v, RelativeLayout imgContainer, ImageView img, TextView lib, TextView amt, TextView amtProm, TextView index){
            super(v);

            this.imgContainer = imgContainer;
            this.img = img;
            this.lib = lib;
            this.amt = amt;
            this.amtProm = amtProm;
            this.index = index;
        }
    }

    /**
     * One LayoutParams instance shared by every tile image, filling the container with a 5 dp
     * margin on each side; it is applied only once an image has finished loading.
     */
    private static final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    static {
        params.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Converted when the class loads, through the application context, so the pixel margin
        // follows that context's screen density.
        int dps = (int) DisplayUtils.convertDpToPixel(5, RoverCashApplication.getContext());
        params.setMargins(dps,dps,dps,dps);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        ViewHolder vh;

        if(viewType == VIEW_TYPE_STD) {

            // The layout's root must be a LinearLayout or this cast throws.
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.object_article, parent, false);

            RelativeLayout imgContainer = (RelativeLayout) v.findViewById(R.id.img_container);
            ImageView img = (ImageView) v.findViewById(R.id.article_img);
            TextView lib = (TextView) v.findViewById(R.id.libelle);
            TextView amt = (TextView) v.findViewById(R.id.price);
            TextView amtProm = (TextView) v.findViewById(R.id.pricePromed);
            TextView index = (TextView) v.findViewById(R.id.hidden_pid);

            vh = new ViewHolder(v, imgContainer, img, lib, amt, amtProm, index);

        } else {
            // Free-entry tile: no child views are looked up, and its holder's fields all stay
            // null.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.object_article_libre, parent, false);
            vh = new EncaissementLibreViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Branching on the view type keeps the free-entry holder, whose fields are null, out of
        // the standard binding; its tile gets pid -1 and is dragged as
        // LMBArticle.ENCAISSEMENT_LIBRE.
        if (getItemViewType(position) == VIEW_TYPE_STD) {
            // With free entry on, position 0 is the free tile, so position p maps to
            // articles[p-1]; e.g. with 3 articles, positions 1 to 3 read indexes 0 to 2.
            final LMBArticle article = articles.get(encaissementLibreActivated ? position-1 : position);

            List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();
            // Only the first photo is used, and with no photos no load is started.
            if(articlePhotos.size() > 0) {

                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), viewHolder.img, new LMBImageLoader.ImageLoaderListener() {
                    @Override
                    public void onImageLoaded() {
                        viewHolder.img.setLayoutParams(params);
                    }
                }, true);
            }

            viewHolder.lib.setText(DisplayUtils.mimifyWithLmbRule(article.getDataAsString("lib"), MAX_LENGTH));
            // The hidden field gets the adapter position, which is one more than the list index
            // when free entry is on.
            viewHolder.index.setText("" + position);

            // A promo article gets an overlay anchored at the bottom of the image container, its
            // old price ("pu_ttc_barre") struck through in amt, and its current price ("pu_ttc")
            // in amtProm.
            if (article.isPromo()) {
                RelativeLayout promView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.object_solde, viewHolder.imgContainer, false);
                RelativeLayout.LayoutParams promView_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                promView_lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                promView_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                promView.setLayoutParams(promView_lp);
                viewHolder.imgContainer.addView(promView);

                viewHolder.amt.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc_barre").toPlainString()+" "+CommonsCore.getResourceString(R.string.devise)));
                viewHolder.amt.setPaintFlags(viewHolder.amt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                viewHolder.amtProm.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc").toPlainString()+" "+CommonsCore.getResourceString(R.string.devise)));
            } else {
                viewHolder.amt.setText(Html.fromHtml(article.getDataAsBigDecimal("pu_ttc").toPlainString()+" "+CommonsCore.getResourceString(R.string.devise)));
            }

            // Only a touch on the image area, not on the whole tile, starts the drag for this
            // article.
            viewHolder.imgContainer.setOnTouchListener(new ArticleToDragListener(activity, viewHolder.itemView, article));
        } else {
            ((TextView) viewHolder.itemView.findViewById(R.id.hidden_pid)).setText("-1");
            viewHolder.itemView.setOnTouchListener(new ArticleToDragListener(activity, viewHolder.itemView, LMBArticle.ENCAISSEMENT_LIBRE));
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the free-entry tile; e.g. 5 articles with the setting on give 6.
        return encaissementLibreActivated ? articles.size()+1 : articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        return encaissementLibreActivated && position == 0? VIEW_TYPE_EL : VIEW_TYPE_STD;
    }

    /**
     * Reuses ViewHolder with every field null, so code handling this holder may use only itemView.
     */
    public static class EncaissementLibreViewHolder extends ViewHolder{
        public EncaissementLibreViewHolder(View itemView) {
            super(itemView, null,null,null,null,null,null);
        }

    }

}
