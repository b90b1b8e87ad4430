/*
 * Tells a tap from a drag on an article tile. A down event records the start point. Moving more
 * than 3 px on either axis starts a system drag that carries the article in an intent clip, then
 * hides the tile. An up event with no drag opens the free-amount popup when the tile's hidden pid
 * is -1, or the article sheets otherwise. ItemToReceiveListener reads the label and bundle key
 * defined here to recognise the drop.
 */
package fr.zalritia.rovercash.tablet.ui.listener;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.FichesArticle;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpEncaissementLibre;

import java.util.ArrayList;

public class ArticleToDragListener implements View.OnTouchListener {

    public static final String CLIPPED_ARTICLE = "clipped_article";
    public static final String CLIPPED_DATA_INTENT_ARTICLE = "clipped_data_intent_article";
    /**
     * Set on down and cleared once a drag starts, so the drag is started only once per gesture and
     * a later up is not taken as a tap.
     */
    private boolean isOnClick;
    private float mDownX = -1f;
    private float mDownY = -1f;
    /**
     * Compared in event pixels with a strict greater-than, so a move of exactly 3 px still counts
     * as a tap.
     */
    private static final int SCROLL_TREESHOLD = 3;
    private Context context;
    private View view;
    private ArrayList<LMBArticle> articles;
    private LMBArticle article;



    public ArticleToDragListener(Context context, View view, ArrayList<LMBArticle> articles, LMBArticle article){
        this.context = context;
        this.view = view;
        this.articles = articles;
        this.article = article;
    }



    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking strips the pointer index bits, so multi-touch actions still match the cases
        // below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                isOnClick = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if(isOnClick &&
                        (Math.abs(mDownX - event.getX()) > SCROLL_TREESHOLD || Math.abs(
                                mDownY - event.getY()) > SCROLL_TREESHOLD)){
                    isOnClick = false;
                    Bundle b = new Bundle();
                    b.putParcelable(CLIPPED_ARTICLE, article);
                    ClipData.Item item = new ClipData.Item(new Intent().putExtras(b));
                    ClipData dragData = new ClipData(CLIPPED_DATA_INTENT_ARTICLE,
                            new String[] {ClipDescription.MIMETYPE_TEXT_INTENT},
                            item);
                    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(this.view);
                    // The tile is passed as local state; the drop listener casts it back to a View
                    // to hide and show it.
                    this.view.startDrag(dragData,  // the data to be dragged
                            myShadow,  // the drag shadow builder
                            this.view,      // local state: the dragged view
                            0          // flags
                    );
                    this.view.setVisibility(View.INVISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
                if(isOnClick){
                    // The pid comes from a hidden TextView in the tile; text that is not an
                    // integer makes parseInt throw NumberFormatException.
                    int pid = Integer.parseInt((((TextView)(this.view.findViewById(R.id.hidden_pid))).getText().toString()));
                    if(pid ==  -1){
                        Intent intent = new Intent(context, PopUpEncaissementLibre.class);
                        Bundle b = new Bundle();
                        b.putParcelable("article", new LMBArticle(LMBArticle.ENCAISSEMENT_LIBRE.getAllDatas()));
                        intent.putExtras(b);
                        context.startActivity(intent);
                    }
                    else {
                        boolean libreActivate = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
                        Intent intent = new Intent(context, FichesArticle.class);
                        Bundle b = new Bundle();
                        b.putParcelableArrayList("list_to_display", articles);
                        // When free entry is active the pid is shifted down by one to index the
                        // list: pid 5 gives index 4.
                        b.putInt("index", (libreActivate) ? pid - 1 : pid);
                        intent.putExtras(b);
                        context.startActivity(intent);
                    }
                }
                // Runs on every up, tap or not, so a tile hidden by a drag is shown again.
                this.view.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Returning true for every event, down included, keeps this listener receiving the rest of
        // the gesture.
        return true;
    }
}
