/*
 * Slides a view vertically by animating its LinearLayout top margin between zero and minus the
 * view's height. If the margin starts at zero, the view moves up by its own height; otherwise it
 * moves back to zero. The constructor captures the start and end margins and forces the view and
 * its container visible. applyTransformation then moves the margin on each frame and, once,
 * applies the final state.
 */
package fr.zalritia.core.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandAnimationTop extends Animation {
    private View                        mAnimatedView;
    private LinearLayout.LayoutParams   mViewLayoutParams;
    private int                         mMarginStart, mMarginEnd;
    private boolean                     mIsVisibleAfter     = false;
    /**
     * Guards the final step so it runs only once, however often the animation reports time 1.
     */
    private boolean                     mWasEndedAlready    = false;
    private View                        container;

    /**
     * Initialize the animation
     * @param view The layout we want to animate
     * @param duration The duration of the animation, in ms
     */
    public ExpandAnimationTop(View view, int duration, View container) {
        this.container = container;
        setDuration(duration);
        mAnimatedView = view;
        // The view must sit in a LinearLayout, or this cast fails.
        mViewLayoutParams = (LinearLayout.LayoutParams)
                view.getLayoutParams();
        // Read before the view is forced visible below, so it records the state at construction.
        mIsVisibleAfter = (view.getVisibility() == View.VISIBLE);
        mMarginStart = mViewLayoutParams.topMargin;
        // A margin of 0 on a 120 px view gives an end of -120, sliding it up. Any other margin
        // gives 0, sliding it back.
        mMarginEnd = (mMarginStart == 0 ? 0 - view.getHeight() : 0);
        container.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);



    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // With a start of 0, an end of -120 and time 0.5, the margin becomes 0 + (int)(-120 * 0.5)
        // = -60.
        if(interpolatedTime < 1.f) {
            mViewLayoutParams.topMargin = mMarginStart
                    + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
            mAnimatedView.requestLayout();
        } else if(!mWasEndedAlready) {
            mViewLayoutParams.topMargin = mMarginEnd;
            mAnimatedView.requestLayout();
            // Only a view that was visible when the animation was built ends hidden, together with
            // its container.
            if(mIsVisibleAfter) {
                container.setVisibility(View.GONE);
                mAnimatedView.setVisibility(View.GONE);
            }
            mWasEndedAlready = true;
        }
    }
}
