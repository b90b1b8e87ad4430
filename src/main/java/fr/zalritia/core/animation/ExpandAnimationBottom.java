package fr.zalritia.core.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Mirror of ExpandAnimationTop on the bottom margin: unfolds a folded view (bottom margin minus
 * its height) down to a margin of 0, or folds an unfolded one and hides it at the end.
 */
public class ExpandAnimationBottom extends Animation {
    private View                        mAnimatedView;
    private ViewGroup.MarginLayoutParams mViewLayoutParams;
    private int                         mMarginStart, mMarginEnd;
    private boolean                     mIsVisibleAfter     = false;
    private boolean                     mWasEndedAlready    = false;

    /**
     * Initialize the animation
     * @param view The layout we want to animate
     * @param duration The duration of the animation, in ms
     */
    public ExpandAnimationBottom(View view, int duration) {
        setDuration(duration);
        mAnimatedView = view;
        mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mIsVisibleAfter = (view.getVisibility() == View.VISIBLE);
        mMarginStart = mViewLayoutParams.bottomMargin;
        mMarginEnd = (mMarginStart == 0 ? 0 - view.getHeight() : 0);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if(interpolatedTime < 1.f) {
            mViewLayoutParams.bottomMargin = mMarginStart
                    + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
            mAnimatedView.requestLayout();
        } else if(!mWasEndedAlready) {
            mViewLayoutParams.bottomMargin = mMarginEnd;
            mAnimatedView.requestLayout();
            if(mIsVisibleAfter) {
                mAnimatedView.setVisibility(View.GONE);
            }
            mWasEndedAlready = true;
        }
    }
}
