package fr.zalritia.core.images;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class LMBImageDisplayer {

    /**
     * Returns a drawable object from the integer Drawable ressource
     * @param drawable : id of the drawable
     * @return a drawable object with no dependencies to android SDK used
     */
    public static Drawable getDrawable(Activity activity, int drawable){

        Drawable img;

        // API 21 added the theme-aware getDrawable. Below 21, theme attributes in the drawable are
        // not resolved against the activity theme.
        if( Build.VERSION.SDK_INT >= 21 ) {
            img = activity.getResources().getDrawable(drawable, activity.getTheme());
        } else {
            img = activity.getResources().getDrawable(drawable);
        }

        return img;
    }

}
