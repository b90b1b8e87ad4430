/*
 * Binds articles to thumbnail cells of a RecyclerView and turns touches on them into actions on
 * the current sales document. When the free-checkout setting is on, a synthetic free-checkout cell
 * with its own view type and layout takes position 0, and every real article moves one position
 * later. onCreateViewHolder picks the layout from getItemViewType, and onBindViewHolder fills the
 * cell. Depending on the sell-mode setting read on each bind, it then attaches a drag listener or
 * click listeners. Each cell stores its adapter position in a hidden text view, which the
 * long-press handler turns back into a list index, and a message handler registered on attach can
 * replace or remove articles in the shared list.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.accueil;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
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
import fr.zalritia.rovercash.RoverCashApplication;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.popup.FichesArticle;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;
import fr.zalritia.rovercash.tablet.ui.listener.ArticleToDragListener;
import fr.zalritia.rovercash.tablet.ui.popup.ArticleDeclinaisonPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArticleVignettesAdapter extends RecyclerView.Adapter<ArticleVignettesAdapter.ViewHolder> {
	/**
	 * Label length limit passed to mimifyWithLmbRule for thumbnail labels.
	 */
	private static final int MAX_LENGTH = 17;

    private static final RelativeLayout.LayoutParams params;

    /**
     * Returned by getItemViewType, which picks the layout in onCreateViewHolder and the branch
     * taken in onBindViewHolder.
     */
    private static final int VIEW_TYPE_STD = 0x1;
    private static final int VIEW_TYPE_EL = 0x2;

    static {
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Computed once at class load as a 5 dp margin converted through the application context,
        // which must therefore be available before this class is first used.
        int margin = (int) DisplayUtils.convertDpToPixel(5, RoverCashApplication.getContext());
        params.setMargins(margin, margin, margin, margin);
    }


    /**
     * Caches the subviews of a standard cell so binding does not search the view again; index is
     * the hidden position field.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout imgContainer;
        private ImageView img;
        private TextView lib;
        private TextView amt;
        private TextView amtProm;
        private TextView index;

        public ViewHolder(View v, RelativeLayout imgContainer, ImageView img, TextView lib, TextView amt, TextView amtProm, TextView index) {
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
     * Every cached subview is null for the free-checkout cell, so its binding works only through
     * itemView.
     */
    public static class EncaissementLibreViewHolder extends ViewHolder {

        public EncaissementLibreViewHolder(View v) {
            super(v, null, null, null, null, null, null);
        }
    }

    private Accueil accueil;

    private boolean encaissementLibreActivated;
    /**
     * Holds only real articles, never the free-checkout entry; it is shared with the drag
     * listeners and the article-sheet intent, and mHandler edits it in place.
     */
    private ArrayList<LMBArticle> articles;


    /**
     * Reacts only to messages with what 32 that carry an LMBArticle. It finds the first list entry
     * with the same key value, replaces it when arg1 is 2 or removes it when arg1 is 3, then
     * redraws. Other messages and unknown articles are ignored.
     */
    private final MSHandler mHandler = new MSHandler(MSMasks.createMask(32)) {
        @Override
        public void handle(Message msg) {
            if (msg.what == 32 && msg.obj instanceof LMBArticle){
                LMBArticle article = (LMBArticle) msg.obj;
                int pos = -1;
                for (int i = 0 ; i < articles.size() ; i++){
                    if(article.getKeyValue() == articles.get(i).getKeyValue()){
                        pos = i;
                        break;
                    }
                }
                if(pos != -1) {
                    if(msg.arg1 == 2){
                        articles.set(pos, article);
                        notifyDataSetChanged();
                    } else if (msg.arg1 == 3) {
                        articles.remove(pos);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    };

    public ArticleVignettesAdapter(Accueil accueil, ArrayList<LMBArticle> articles) {
        this.accueil = accueil;
        this.articles = articles;
        encaissementLibreActivated = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE).booleanValue();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registers mHandler with the message service so that article update messages reach this
        // adapter.
        super.onAttachedToRecyclerView(recyclerView);
        RoverCashMessageService.getInstance().register(mHandler);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        RoverCashMessageService.getInstance().register(mHandler);

    }

    @Override
    public ArticleVignettesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;

        // VIEW_TYPE_STD inflates the article cell and caches its subviews; any other type inflates
        // the free-checkout cell with nothing cached.
        if (viewType == VIEW_TYPE_STD) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.object_article, parent, false);

            RelativeLayout imgContainer;
            ImageView img;
            TextView lib;
            TextView amt;
            TextView amtProm;
            TextView index;

            imgContainer = (RelativeLayout) v.findViewById(R.id.img_container);
            img = (ImageView) v.findViewById(R.id.article_img);
            lib = (TextView) v.findViewById(R.id.libelle);
            amt = (TextView) v.findViewById(R.id.price);
            amtProm = (TextView) v.findViewById(R.id.pricePromed);
            index = (TextView) v.findViewById(R.id.hidden_pid); //TextView caché contenant la position réelle de l'article

            vh = new ViewHolder(v, imgContainer, img, lib, amt, amtProm, index);

        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.object_article_libre, parent, false);

            vh = new EncaissementLibreViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // The sell mode is read on each bind, so a mode change affects cells bound afterwards.
        MappingManager mappingManager = new MappingManager();
        String sellinModeDrag = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE);

        if(getItemViewType(position) == VIEW_TYPE_STD) {

            // Offset by one when the free-checkout cell holds position 0.
            LMBArticle article = articles.get(encaissementLibreActivated ? position - 1 : position);

            List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();

            if (articlePhotos.size() > 0) {
                RoverCashConfig.Profiles.getActiveProfile();
                // Only the first photo is shown, loaded as a miniature.
                LMBImageLoader.getInstance().loadMiniature(articlePhotos.get(0), viewHolder.img);
            }
            // The label is shortened through mimifyWithLmbRule with MAX_LENGTH, which is 17.
            viewHolder.lib.setText(DisplayUtils.mimifyWithLmbRule(article.getDataAsString("lib"), MAX_LENGTH));
            // Stores the adapter position with the offset. With free-checkout on, position 3
            // stores "3", and the long press turns it into list index 2.
            viewHolder.index.setText(position + "");

            // On promotion, a sale badge is added inside the image container, amt shows the
            // struck-through pu_ttc_barre and amtProm shows pu_ttc, both with currency.
            if(article.isPromo()){
                //Ajout visuel du solde
                RelativeLayout soldeView = (RelativeLayout) accueil.getLayoutInflater().inflate(R.layout.object_solde, viewHolder.imgContainer, false);

                // Local layout for the badge: full width and content height, centred horizontally
                // and pinned to the bottom of the container.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                soldeView.setLayoutParams(params);

                viewHolder.imgContainer.addView(soldeView);

                //Prix barré
                BigDecimal ancienPrix = article.getDataAsBigDecimal("pu_ttc_barre");
                viewHolder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(ancienPrix));
                viewHolder.amt.setPaintFlags(viewHolder.amt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                //Nouveau prix
                BigDecimal nouveauPrix = article.getDataAsBigDecimal("pu_ttc");
                viewHolder.amtProm.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(nouveauPrix));

            }else {
                BigDecimal puttc = article.getDataAsBigDecimal("pu_ttc");
                viewHolder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(puttc));
            }

            if(StringUtils.equalsIgnoreCase(sellinModeDrag, "rovercash_drag_mode")) {
                // Drag mode listens on the image container only and passes the whole cell as the
                // dragged view.
                viewHolder.imgContainer.setOnTouchListener(new ArticleToDragListener(accueil, viewHolder.itemView, articles, article));
            } else {
                int index = Integer.parseInt(((TextView) viewHolder.itemView.findViewById(R.id.hidden_pid)).getText().toString());

                if(index == -1){ //Encaissement libre
                    Intent intent = new Intent(accueil, PopUpEncaissementLibre.class);;
                    Bundle b = new Bundle();
                    b.putParcelable("article", new LMBArticle(LMBArticle.ENCAISSEMENT_LIBRE.getAllDatas()));    // On fait une copie pour pas écraser l'original
                    intent.putExtras(b);
                    accueil.startActivity(intent);
                } else {
                    // Tap mode puts the click and long-press listeners on the image container, not
                    // on the whole cell.
                    initTapListener(viewHolder, article);
                }

            }
        } else { //Si c'est la vignette d'encaissement libre
            ((TextView) viewHolder.itemView.findViewById(R.id.hidden_pid)).setText("-1");

            if(StringUtils.equalsIgnoreCase(sellinModeDrag, "rovercash_drag_mode")) {
                // In drag mode the whole cell drags the shared ENCAISSEMENT_LIBRE entry.
                viewHolder.itemView.setOnTouchListener(new ArticleToDragListener(accueil, viewHolder.itemView, articles, LMBArticle.ENCAISSEMENT_LIBRE));
            } else {
                // In tap mode a click opens the free-checkout popup with a copy of the constant's
                // data.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(accueil, PopUpEncaissementLibre.class);;
                        Bundle b = new Bundle();
                        b.putParcelable("article", new LMBArticle(LMBArticle.ENCAISSEMENT_LIBRE.getAllDatas()));    // On fait une copie pour pas écraser l'original
                        intent.putExtras(b);
                        accueil.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * A tap adds the article to the current document and reacts to the result; a long press opens
     * the article sheet on this article.
     */
    private void initTapListener(final ViewHolder view, final LMBArticle article){
        view.imgContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

                // NOT_ADDED_MUST_BE_EDITED opens the free-checkout popup with the article itself.
                // NOT_ADDED_PARENT_ARTICLE opens the variant picker under request code 345. ADDED
                // or UPDATED refreshes the ticket and shows feedback. Any other result does
                // nothing.
                LMDocument.DOC_LINE_OPERATION_RESULT res = doc.addDocLineStdImpl(article);
                if (res == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_MUST_BE_EDITED) {
                    Intent intent = new Intent(accueil, PopUpEncaissementLibre.class);
                    Bundle b = new Bundle();
                    b.putParcelable("article", article);
                    intent.putExtras(b);
                    accueil.startActivity(intent);
                } else if (res == LMDocument.DOC_LINE_OPERATION_RESULT.NOT_ADDED_PARENT_ARTICLE) {
                    Intent intent = new Intent(accueil, ArticleDeclinaisonPopup.class);
                    Bundle b = new Bundle();
                    b.putParcelable("article_parent", article);
                    intent.putExtras(b);
                    accueil.startActivityForResult(intent, 345);
                } else if (res == LMDocument.DOC_LINE_OPERATION_RESULT.ADDED || res == LMDocument.DOC_LINE_OPERATION_RESULT.UPDATED) {
                    accueil.refreshDocLineList();
                    accueil.refreshDocumentTotalAmt();

                    Display display = accueil.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    ToastPopup toastUpdate = new ToastPopup(accueil,"+ 1");
                    // Places the "+ 1" toast at three quarters of the width and half the height: a
                    // 1280x800 display gives 960, 400.
                    toastUpdate.setToastPosition(size.x * 3 / 4, size.y / 2);
                    toastUpdate.setDuration(ToastPopup.DURATION.SHORT);
                    toastUpdate.setTextSize(ToastPopup.TEXT_SIZE.BIG);
                    toastUpdate.show();

                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.product_added_in_ticket));

                }
            }
        });
        view.imgContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Recovers the stored adapter position. The setting is read again here and must
                // match the value used at bind time, or the index lands one article off.
                int index = Integer.parseInt(((TextView) view.itemView.findViewById(R.id.hidden_pid)).getText().toString());
                boolean encaissementLibreActivated = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE).booleanValue();

                Intent intent = new Intent(accueil, FichesArticle.class);
                Bundle b = new Bundle();
                // Passes the whole list so the sheet can show it starting from index.
                b.putParcelableArrayList("list_to_display", articles);

                if(encaissementLibreActivated)
                    index--;

                b.putInt("index", index);
                intent.putExtras(b);
                accueil.startActivity(intent);

                return true;
            }
        });
    }
    
    
	@Override
	public int getItemCount() {
		// One extra cell for the free-checkout entry: 10 articles give 11 cells with the setting
		// on and 10 without.
		return encaissementLibreActivated ? articles.size() + 1 : articles.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only position 0, and only with free-checkout on, is VIEW_TYPE_EL; every other position
		// is a standard article cell.
		return (encaissementLibreActivated && position == 0) ? VIEW_TYPE_EL : VIEW_TYPE_STD;
	}	
}
