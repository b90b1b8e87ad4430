/*
 * A CircularImageView whose border is removed by setting zero width and a transparent colour in
 * the constructor that layout inflation calls.
 */
package fr.zalritia.rovercash.tablet.ui.graphicDisplay;

import android.content.Context;
import android.util.AttributeSet;

import com.mikhaellopez.circularimageview.CircularImageView;

import fr.zalritia.rovercash.R;

public class ImageViewRounded extends CircularImageView {


    public ImageViewRounded(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.setBorderWidth(0);
        this.setBorderColor(ctx.getResources().getColor(R.color.transparent));


    }
}
