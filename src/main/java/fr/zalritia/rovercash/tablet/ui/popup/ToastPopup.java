/*
 * Shows an Android toast with a configurable duration, text size and screen position. show()
 * builds the toast and places it at the position given by setToastPosition, or near the bottom
 * centre if none was given. It then restyles the text when the toast exposes a view. The setters
 * only affect toasts shown afterwards.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.rovercash.R;

public class ToastPopup {

    public enum DURATION{
        SHORT(Toast.LENGTH_SHORT),
        LONG(Toast.LENGTH_LONG);

        /**
         * Holds Toast.LENGTH_SHORT or LENGTH_LONG, which show() passes straight to makeText.
         */
        private final int millisec;

        DURATION(int millisec){
            this.millisec = millisec;
        }

        public int getMillisec() {
            return millisec;
        }
    }

    public enum TEXT_SIZE{
        /**
         * These sizes go to TextView.setTextSize(float), which reads them as scaled pixels.
         */
        SMALL(16f),
        NORMAL(24f),
        BIG(32f);

        private final float size;

        TEXT_SIZE(float size){
            this.size = size;
        }

        public float getSize() {
            return size;
        }
    }

    private Context context;
    private String message = "";
    private DURATION duration = DURATION.SHORT;
    private TEXT_SIZE textSize = TEXT_SIZE.NORMAL;
    /**
     * -1 means no position has been set.
     */
    private int x = -1, y = -1;

    public ToastPopup(Context context, String message){
        this.context = context;
        this.message = message;
    }

    public void setToastPosition(int x, int y){
        this.x = x;
        this.y = y;
    }

    public void setDuration(DURATION duration){
        this.duration = duration;
    }

    public void setTextSize(TEXT_SIZE textSize){
        this.textSize = textSize;
    }

    public void show(){
        Toast toast = Toast.makeText(context, message, duration.getMillisec());
        // Both coordinates must be zero or more, and if either is negative the default placement
        // is used; otherwise the toast sits at the top-start corner, offset by x and y.
        if(x>-1 && y>-1){
            toast.setGravity(Gravity.TOP | Gravity.START, x, y);
        }else{
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The offset is a tenth of the screen height, negated: on a display 1200px tall it is
            // -120.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, -(displayMetrics.heightPixels / 10));
        }
        View view = toast.getView();
        // From target SDK 30 a text toast has no view to restyle: it is shown as the system draws it.
        if (view != null) {
            TextView text = ((TextView) view.findViewById(android.R.id.message));

            // The background is made transparent, the text grey at the chosen size and the shadow
            // removed, so only the text shows.
            view.setBackgroundResource(android.R.color.transparent);
            text.setTextColor(context.getResources().getColor(R.color.gris));
            text.setTextSize(textSize.getSize());
            text.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
        toast.show();
    }

}
