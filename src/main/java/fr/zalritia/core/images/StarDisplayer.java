/*
 * Fills a LinearLayout with a row of five star images, drawing the first nbStars full and the rest
 * empty. The drawables come from the constructor and default to the green star resources.
 * createView replaces whatever the container held before.
 */
package fr.zalritia.core.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.zalritia.core.R;

import java.util.ArrayList;
import java.util.List;

public class StarDisplayer
{
    /**
     * Matches the five star views in R.layout.star_displayer; an nbStars above this makes
     * createView throw IndexOutOfBoundsException.
     */
    public static final int MAX_NB_STARS = 5;

    private Drawable drawableEmpty;
    private Drawable drawableFull;
    private Activity activity;
    private LinearLayout container;
    private int nbStarsFull;

    public StarDisplayer(Activity activity, LinearLayout container, int nbStars)
    {
        this.activity = activity;
        this.container = container;
        drawableEmpty = LMBImageDisplayer.getDrawable(activity, R.drawable.star_green_empty);
        drawableFull = LMBImageDisplayer.getDrawable(activity, R.drawable.star_green_full);
        this.nbStarsFull = nbStars;
    }

    public StarDisplayer(Activity activity, LinearLayout container, Drawable empty, Drawable full, int nbStars)
    {
        this.activity = activity;
        this.container = container;
        this.drawableEmpty = empty;
        this.drawableFull = full;
        this.nbStarsFull = nbStars;
    }

    public void createView()
    {
        int i;
        container.removeAllViews();
        List<ImageView> stars = new ArrayList<>(MAX_NB_STARS);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the layout's root layout_ attributes are not applied, so addView below
        // gives it the container's default params.
        View starsView = inflater.inflate(R.layout.star_displayer, null);
        stars.add((ImageView)starsView.findViewById(R.id.star1));
        stars.add((ImageView)starsView.findViewById(R.id.star2));
        stars.add((ImageView)starsView.findViewById(R.id.star3));
        stars.add((ImageView)starsView.findViewById(R.id.star4));
        stars.add((ImageView)starsView.findViewById(R.id.star5));
        // i carries over into the next loop. With nbStarsFull 3, stars 0 to 2 get the full
        // drawable and stars 3 to 4 the empty one; zero or a negative count leaves all five empty.
        for (i = 0 ; i < nbStarsFull ; i++)
        {
            stars.get(i).setImageDrawable(drawableFull);
        }
        for (; i < stars.size() ; i++)
        {
            stars.get(i).setImageDrawable(drawableEmpty);
        }
        container.addView(starsView);
    }
}
