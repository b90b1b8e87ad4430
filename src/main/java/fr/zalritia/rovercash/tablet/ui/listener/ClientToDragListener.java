/*
 * Tells a tap from a drag on a client tile, in the same way as the article listener but with a 1
 * px threshold. A move beyond the threshold starts a drag that carries the client in an intent
 * clip labelled CLIPPED_DATA_INTENT_CLIENT and hides the tile. ItemToReceiveListener shows the
 * tile again on drop or drag end. An up or cancel with no drag opens the Annuaire screen.
 */
package fr.zalritia.rovercash.tablet.ui.listener;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import fr.zalritia.core.model.LMBClient;
import fr.zalritia.rovercash.tablet.ui.activity.Annuaire;

public class ClientToDragListener implements View.OnTouchListener {
    public static final String CLIPPED_CLIENT = "clipped_client";
    public static final String CLIPPED_DATA_INTENT_CLIENT = "clipped_data_intent_client";
    private boolean isOnClick;
    private float mDownX = -1f;
    private float mDownY = -1f;
    /**
     * Strict greater-than on event pixels: any move over 1 px on either axis turns the touch into
     * a drag.
     */
    private static final int SCROLL_TREESHOLD = 1;
    private Context context;
    private View view;
    private String search;
    private LMBClient client;



    public ClientToDragListener(Context context, View view, String search, LMBClient client){
        this.context = context;
        this.view = view;
        this.search = search;
        this.client = client;
    }



    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                isOnClick = true;
                mDownY = event.getY();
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
                    // The client goes into the intent's extras under CLIPPED_CLIENT, the key the
                    // drop listener reads back.
                    b.putParcelable(CLIPPED_CLIENT, client);
                    ClipData.Item item = new ClipData.Item(new Intent().putExtras(b));
                    ClipData dragData = new ClipData(CLIPPED_DATA_INTENT_CLIENT,
                            new String[] {ClipDescription.MIMETYPE_TEXT_INTENT},
                            item);
                    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(this.view);
                    // The tile is the local state, so the drop target can change its visibility
                    // during and after the drag.
                    this.view.startDrag(dragData,  // the data to be dragged
                            myShadow,  // the drag shadow builder
                            this.view,      // local state: the dragged view
                            0          // flags
                    );
                    this.view.setVisibility(View.INVISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Cancel shares the up branch, so a cancelled gesture that never moved also opens
            // Annuaire.
            case MotionEvent.ACTION_CANCEL:
                if(isOnClick){
                    Intent intent = new Intent(context, Annuaire.class);
                    context.startActivity(intent);
                }
                break;
        }
        // Consuming every event, including down, is what delivers the later move and up events to
        // this listener.
        return true;
    }
}
