/*
 * Checks that ExpandAnimationBottom toggles a laid-out view. The test expects the first full run
 * to fold an 80-pixel menu into a bottom margin of -80 and hide it, and a second run on the same
 * view to restore margin 0 and visibility.
 */
package fr.zalritia.core.animation;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpandAnimationBottomTest {

    /**
     * Drives the animation by hand instead of through a draw pass. It initializes with zero sizes,
     * starts at time 0, then samples the start, middle and end, so the last call reaches the final
     * interpolated time.
     */
    private static void run(ExpandAnimationBottom animation) {
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        animation.getTransformation(0, t);
        animation.getTransformation(animation.getDuration() / 2, t);
        animation.getTransformation(animation.getDuration(), t);
    }

    @Test
    public void rowMenuFoldsAwayThenUnfoldsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        View menu = new View(activity);
        row.addView(menu, new LinearLayout.LayoutParams(200, 80));
        // Measuring and laying out the row gives the menu a real height of 80, which the animation
        // reads as the size to fold.
        row.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 200, 80);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menu.getLayoutParams();

        run(new ExpandAnimationBottom(menu, 350));
        // Folding ends with the margin at the menu's height negated: 80 becomes -80.
        assertEquals(-80, params.bottomMargin);
        assertEquals(View.GONE, menu.getVisibility());

        // A new animation on the now hidden menu is expected to unfold it, so the same class
        // serves both directions.
        run(new ExpandAnimationBottom(menu, 350));
        assertEquals(0, params.bottomMargin);
        assertEquals(View.VISIBLE, menu.getVisibility());
    }
}
