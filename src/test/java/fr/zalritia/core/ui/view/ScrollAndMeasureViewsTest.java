/*
 * Checks two custom layouts with explicit measure passes and synthetic drags: LockableScrollView
 * does not move while scrolling is disabled and scrolls once enabled, and SquareLinearLayout takes
 * its width as its height.
 */
package fr.zalritia.core.ui.view;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScrollAndMeasureViewsTest {

    /**
     * Sends a down at fromY, then ten moves evenly spaced 10 ms apart, and an up at t + 110 ms.
     * From 350 to 50 each step is 30 px: 320, 290, and so on down to 50, an upward drag of 300 px.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void lockedScrollViewIgnoresDragsUntilUnlocked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LockableScrollView scroll = new LockableScrollView(activity);
        View content = new View(activity);
        // Content 5000 px high in a 400 px view leaves up to 4600 px to scroll.
        content.setMinimumHeight(5000);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5000));
        activity.setContentView(scroll);
        // Measured and laid out by hand so the view has its 400 by 400 size before the drags.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 400, 400);

        scroll.setScrollingEnabled(false);
        drag(scroll, 350, 50);
        // With scrolling disabled the same drag leaves the offset at 0.
        assertEquals(0, scroll.getScrollY());

        scroll.setScrollingEnabled(true);
        drag(scroll, 350, 50);
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test
    public void squareLayoutIsAsHighAsWide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SquareLinearLayout square = new SquareLinearLayout(activity);
        square.addView(new View(activity), new LinearLayout.LayoutParams(10, 10));

        // The height is at most 60, yet the asserts expect 240: the width sets the height even
        // beyond that limit.
        square.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.AT_MOST));

        assertEquals(240, square.getMeasuredWidth());
        assertEquals(240, square.getMeasuredHeight());
    }
}
