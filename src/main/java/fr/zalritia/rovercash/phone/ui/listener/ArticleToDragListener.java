/*
 * Tells a tap from a drag on an article tile. A press records its position. If the finger then
 * moves more than SCROLL_TREESHOLD pixels on either axis, the article is packed into an Intent
 * inside ClipData and a system drag starts with the tile hidden; ArticleToReceiveListener reads
 * that data on drop. A release without such a move opens EditableArticle with a free-entry article
 * when the tile's hidden pid is -1, and FicheArticle for this article otherwise.
 */
package fr.zalritia.rovercash.phone.ui.listener;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.EditableArticle;
import fr.zalritia.rovercash.phone.ui.activity.FicheArticle;

public class ArticleToDragListener implements View.OnTouchListener {
	/**
	 * Bundle key under which the article travels; the drop side reads it back with this constant.
	 */
	public static final String CLIPPED_ARTICLE = "clipped_article";
	public static final String CLIPPED_DATA_INTENT_ARTICLE = "clipped_data_intent_article";
	
	private Context context;
	private View view;
	private LMBArticle article;
	
	private static final int SCROLL_TREESHOLD = 3;
    private float mDownX = -1;
    private float mDownY = -1;
	/**
	 * True from ACTION_DOWN until the first move past the threshold; it stops a second drag from
	 * starting in the same gesture and decides whether ACTION_UP counts as a tap.
	 */
	private boolean isOnClick;
	
	public ArticleToDragListener(Context context, View view, LMBArticle article) {
		super();
		this.context = context;
		this.view = view;
		this.article = article;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
            	mDownX = ev.getX();
                mDownY = ev.getY();
                isOnClick = true;
                break;
            }
	            
            case MotionEvent.ACTION_MOVE: {
            	// Example: press at (10,10), move to (14,10): |10-14| = 4 > 3, so the drag starts;
            	// a move to (13,10) gives 3, which is not above the threshold, so it is still a
            	// tap.
            	if (isOnClick && (Math.abs(mDownX - ev.getX()) > SCROLL_TREESHOLD || Math.abs(mDownY - ev.getY()) > SCROLL_TREESHOLD)) {
	                isOnClick = false;
	                
            		Bundle b = new Bundle();
    	        	b.putParcelable("clipped_article", article);
    	        	ClipData dragData = ClipData.newIntent(CLIPPED_DATA_INTENT_ARTICLE, new Intent().putExtras(b));
    	        	View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
    			    // The tile is passed as local state, so the drop target can reach it through
    			    // getLocalState and restore its visibility.
    			    view.startDrag(dragData,
    			    		myShadow,
    			    		view,
    			    		0);
    			    view.setVisibility(View.INVISIBLE);
                }
                break;
            }
	            
            case MotionEvent.ACTION_UP: {	
            	if(isOnClick){
	            	// The hidden pid text must parse as an int; the value -1 marks the free-entry
	            	// tile.
	            	int pid = Integer.parseInt(((TextView) view.findViewById(R.id.hidden_pid)).getText().toString());
	            	if(pid == -1){
	            		Intent i = new Intent(context, EditableArticle.class);
	            		Bundle b = new Bundle();
	                	// A new article is built from ENCAISSEMENT_LIBRE's data rather than
	                	// passing the shared constant itself.
	                	b.putParcelable("article", new LMBArticle(LMBArticle.ENCAISSEMENT_LIBRE.getAllDatas()));
	                	i.putExtras(b);
	                	context.startActivity(i);
	            	} else {
		            	Intent i = new Intent(context, FicheArticle.class);
		            	Bundle b = new Bundle();
		            	b.putParcelable("article", article);
		            	i.putExtras(b);
		            	context.startActivity(i);
	            	}
            	}
            	
            	// The tile is made visible again on every release, tap or not.
            	view.setVisibility(View.VISIBLE);
            	break;
            }
            default:
                break;
        }
        // Every event is consumed, so this touch produces no other click handling on the view.
        return true;
	}

}
