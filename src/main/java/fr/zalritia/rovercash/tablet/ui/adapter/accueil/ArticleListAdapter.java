/*
 * Feeds a list of articles into row views for the home screen and turns taps, long presses or
 * drags on those rows into actions on the current sales document. When the free-checkout setting
 * is on, row 0 is a synthetic free-checkout entry and each real article sits one row lower, so
 * getCount, getView and the long-press handler all shift indexes by one. Each row stores its
 * adapter position in a hidden text view, and the long-press handler parses it back to open the
 * article sheet at the matching list index. The sell-mode setting, read on each getView call,
 * chooses between a drag listener and click listeners. A message handler can replace or remove an
 * article in the shared list and redraw the rows.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.accueil;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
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

public class ArticleListAdapter extends BaseAdapter {
    private static final int MAX_LENGTH = 17;

	private Accueil accueil;

    /**
     * Read once in the constructor; getCount and getView use this cached value, while the
     * long-press handler reads the setting again.
     */
    private boolean encaissementLibreActivated;
    /**
     * Holds only real articles, never the free-checkout entry; it is shared with the drag
     * listeners and the article-sheet intent, and mHandler edits it in place.
     */
    private ArrayList<LMBArticle> articles; // Liste de articles

    /**
     * Reacts only to messages with what 32 that carry an LMBArticle. It finds the first list entry
     * with the same key value, replaces it when arg1 is 2 or removes it when arg1 is 3, then
     * redraws. Articles not in the list and other arg1 values are ignored.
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


    public ArticleListAdapter(Accueil accueil, ArrayList<LMBArticle> articles) {
    	this.accueil = accueil;
        this.articles = articles;
        encaissementLibreActivated = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE).booleanValue();
    }

    @Override
    public int getCount() {
        // One extra row for the free-checkout entry: 10 articles give 11 rows with the setting on
        // and 10 without.
        return encaissementLibreActivated ? articles.size() + 1 : articles.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        TextView libTxt;
        TextView descTxt;
        ImageView imgView;
        TextView priceTxt;
        TextView pricePromoedTxt;
        TextView pidTxt; // TextView caché contenant la position réelle de l'article
        LMBArticle article;

        View v;
        // Row 0 uses its own layout and the shared ENCAISSEMENT_LIBRE constant, and its hidden
        // position is -1 rather than 0.
        if (encaissementLibreActivated && position == 0) {
            article = LMBArticle.ENCAISSEMENT_LIBRE;
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.object_line_article_libre, parent, false);

            pidTxt = (TextView) v.findViewById(R.id.hidden_pid);
            pidTxt.setText("-1");

        } else {
            // Shifts back by one, so row 1 shows articles.get(0) when the free-checkout row takes
            // row 0.
            if (encaissementLibreActivated)
                article = articles.get(position - 1);
            else
                article = articles.get(position);

            // A fresh row is inflated on each call, so nothing set for an earlier article carries
            // over.
            v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.object_article_line, parent, false);

            
            imgView = (ImageView) v.findViewById(R.id.article_img);
            libTxt = (TextView) v.findViewById(R.id.libelle);
            priceTxt = (TextView) v.findViewById(R.id.price);
            descTxt = (TextView) v.findViewById(R.id.article_description);
            pricePromoedTxt = (TextView) v.findViewById(R.id.pricePromed);
            pidTxt = (TextView) v.findViewById(R.id.hidden_pid);

            List<LMBArticlePhoto> articlePhotos = article.getArticlePhotos();

            libTxt.setText(article.getDataAsString("lib"));

            // The description is shortened through mimifyWithLmbRule with a limit of 80.
            descTxt.setText(DisplayUtils.mimifyWithLmbRule(article.getDataAsString("description"), 80));

            // On promotion, price shows the struck-through pu_ttc_barre with currency and
            // pricePromed shows pu_ttc as a plain decimal string. Otherwise only pu_ttc is shown,
            // in price.
            if(article.isPromo()){
                BigDecimal ancienPrix = article.getDataAsBigDecimal("pu_ttc_barre");
                priceTxt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(ancienPrix));

                //Prix barré
                priceTxt.setPaintFlags(priceTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                BigDecimal nouveauPrix = article.getDataAsBigDecimal("pu_ttc");
                pricePromoedTxt.setText(Html.fromHtml(nouveauPrix.toPlainString()));
            }else {
                BigDecimal puttc = article.getDataAsBigDecimal("pu_ttc");
                priceTxt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(puttc));
            }

            // Stores the adapter position with the offset included. With free-checkout on, the
            // first article stores "1", which the long-press handler turns back into list index 0.
            pidTxt.setText(position + "");

            // Only the first photo is loaded; for an article without photos the image view is left
            // as inflated.
            if (articlePhotos.size() > 0) {
                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                LMBImageLoader.getInstance().loadImage(profile, articlePhotos.get(0), imgView, new LMBImageLoader.ImageLoaderListener() {
                    @Override
                    public void onImageLoaded() {
                    }
                }, true);
            }
        }

        // Read on every call, so a change of sell mode applies to rows built afterwards.
        String sellinModeDrag = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE);

        if(StringUtils.equalsIgnoreCase(sellinModeDrag, "rovercash_drag_mode")) {
            // Drag mode: the listener gets the row, the shared article list and the article,
            // including the free-checkout entry on row 0.
            v.setOnTouchListener(new ArticleToDragListener(accueil, v, articles, article));

            //Evite que le drag soit enclenché sur la zone de scroll
            View zoneScroll = v.findViewById(R.id.scroll_zone);
            zoneScroll.setOnTouchListener(new OnDummyTouchListener());
        } else {
            // Tap mode: the free-checkout row opens the free-checkout popup, and real articles get
            // the add-to-document click and the article-sheet long press.
            if(article == LMBArticle.ENCAISSEMENT_LIBRE) {
                final LMBArticle articleLibre = article;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(articleLibre == LMBArticle.ENCAISSEMENT_LIBRE){
                            Intent intent = new Intent(accueil, PopUpEncaissementLibre.class);;
                            Bundle b = new Bundle();
                            b.putParcelable("article", new LMBArticle(LMBArticle.ENCAISSEMENT_LIBRE.getAllDatas()));    // On fait une copie pour pas écraser l'original
                            intent.putExtras(b);
                            accueil.startActivity(intent);
                        }
                    }
                });
            } else {
                //Mode tap classique
                initTapListener(v, article);
            }
        }

        // Shades odd rows. Because each row is freshly inflated, even rows need no reset.
        if (position % 2 == 1) {
            v.setBackgroundResource(R.color.gris_clair_clair_clair);
        }
        return v;
    }

    /**
     * Returning true consumes every touch on the view it is set on, so those events stop there
     * instead of reaching the row's drag listener.
     */
    private static class OnDummyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * A tap adds the article to the current document and reacts to the result; a long press opens
     * the article sheet on this article.
     */
    private void initTapListener(final View view, final LMBArticle article){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LMDocument doc = CurrentDocumentHolder.getInstance().getCurrentDocument();

                // NOT_ADDED_MUST_BE_EDITED opens the free-checkout popup with the article itself.
                // NOT_ADDED_PARENT_ARTICLE opens the variant picker, expecting a result under
                // request code 345. ADDED or UPDATED refreshes the ticket and shows feedback. Any
                // other result does nothing.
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
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Recovers the stored adapter position. The setting is read again here and must
                // match the value used when the row was built, or the index lands one article off.
                int index = Integer.parseInt(((TextView) view.findViewById(R.id.hidden_pid)).getText().toString());
                boolean encaissementLibreActivated = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE).booleanValue();

                Intent intent = new Intent(accueil, FichesArticle.class);;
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
}
