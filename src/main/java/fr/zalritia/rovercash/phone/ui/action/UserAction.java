/*
 * Describes one tappable action: an optional drawable, optional text and a click callback, plus
 * preset text and image sizes that UserActionViewGenerator reads when it builds the action's view.
 * The size setters return this, so they can be chained right after a constructor call.
 */
package fr.zalritia.rovercash.phone.ui.action;

import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

public class UserAction{

    /**
     * Fixed ids set on the generated image and text views, so code holding the container can find
     * those children with findViewById.
     */
    public static final int IMAGEVIEW_ID = 16777217;
    public static final int TEXTVIEW_ID = 16777218;

    public enum IMAGESIZE {
        /**
         * Width and height in dp; the generator converts them to pixels before sizing the image
         * view.
         */
        SMALL(25, 25), NORMAL(40, 40), BIG(55, 55);

        private float w;
        private float h;

        IMAGESIZE(float width, float height){
            w = width;
            h = height;
        }
    }

    public enum TEXTSIZE {
        /**
         * Passed straight to TextView.setTextSize, which reads a bare float as sp.
         */
        SMALL(16), NORMAL(20), BIG(24);

        private float textSize;

        TEXTSIZE(float textSize){
            this.textSize = textSize;
        }

        public float getTextSize(){
            return textSize;
        }
    }

    /**
     * Left at 0 by the text-only constructor, and the generator treats 0 as no image.
     */
    private int drawableResId;
    private String text;
    private OnUserActionClickListener onClickListener;
    /**
     * These defaults hold unless setTextSize or setImageSize is called.
     */
    private TEXTSIZE textSize = TEXTSIZE.SMALL;
    private IMAGESIZE imageSize = IMAGESIZE.NORMAL;

    public UserAction(int drawableResId, OnUserActionClickListener onclickListener){
        this.drawableResId = drawableResId;
        this.onClickListener = onclickListener;
    }

    public UserAction(int drawableResId, String text, OnUserActionClickListener onclickListener){
        this.drawableResId = drawableResId;
        this.text = text;
        this.onClickListener = onclickListener;
    }

    public UserAction(String text, OnUserActionClickListener onclickListener){
        this.text = text;
        this.onClickListener = onclickListener;
    }

    public UserAction setTextSize(TEXTSIZE size){
        this.textSize = size;
        return this;
    }

    public UserAction setImageSize(IMAGESIZE size){
        this.imageSize = size;
        return this;
    }

    public float getTextSizeAsFloat(){
        return textSize.getTextSize();
    }

    public Pair<Float, Float> getImageSize(){
        return new Pair<>(imageSize.w, imageSize.h);
    }

    public int getDrawableResId(){
        return drawableResId;
    }

    public String getText(){
        return text;
    }

    public OnUserActionClickListener getOnClickListener(){
        return onClickListener;
    }

    public interface OnUserActionClickListener{
        void onUserActionClick(UserAction userAction, Context context, ViewGroup container);
    }
}
