/*
 * Static helpers that animate a view open or shut by changing its layout height frame by frame,
 * and that add a view's edge offsets up its parent chain to place it in the root view's space.
 * expand and collapse both take their duration from the view's height in dp.
 */
package fr.zalritia.core.ui.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class UiUtils {

	/**
	 * Animation pour faire apparaître une vue grâce à son layoutParam height.
	 */
	public static void expand(final View view, final int requestedHeight) {
		view.measure(ViewGroup.LayoutParams.MATCH_PARENT, requestedHeight);
		final int targetHeight = view.getMeasuredHeight();
		// The height starts at 0, so the first frame grows from nothing.
		view.getLayoutParams().height = 0;

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The last frame snaps to requestedHeight itself, not to the measured height.
				view.getLayoutParams().height = interpolatedTime == 1 ? requestedHeight
						: (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(getDropdownAnimationDuration(view));
		view.startAnimation(a);
		view.requestLayout();
	}

	// Durée proportionnelle à la hauteur de la vue en dp
	private static long getDropdownAnimationDuration(View view) {
		view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = view.getMeasuredHeight();
		int dpHeight = (int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density);
		// The duration is two milliseconds per dp: 150 px at density 1.5 gives 100 dp, so 200 ms.
		return dpHeight * 2;
	}

	public static void collapse(final View view) {
		// This is read before getDropdownAnimationDuration re-measures the view, so the start
		// height is the current one. For example, 300 px at half time sets the height to 150.
		final int initialHeight = view.getMeasuredHeight();
		final Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(getDropdownAnimationDuration(view));
		view.startAnimation(a);
	}

	public static int getAbsoluteLeft(View myView) {
		if (myView == null) {
			return 0;
		}

		// The recursion stops at the root view's direct child, adding each ancestor's left offset
		// on the way up.
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft() + getAbsoluteLeft((View) myView.getParent());
	}

	public static int getAbsoluteTop(View myView) {
		if (myView == null) {
			return 0;
		}
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getAbsoluteTop((View) myView.getParent());
	}

	public static int getAbsoluteRight(View myView) {
		if (myView == null) {
			return 0;
		}
		// This is the right edge plus the parent's absolute left, since getRight is relative to
		// the parent.
		if (myView.getParent() == myView.getRootView())
			return myView.getRight();
		else
			return myView.getRight() + getAbsoluteLeft((View) myView.getParent());
	}

	public static int getAbsoluteBottom(View myView) {
		if (myView == null) {
			return 0;
		}
		if (myView.getParent() == myView.getRootView())
			return myView.getBottom();
		else
			return myView.getBottom() + getAbsoluteTop((View) myView.getParent());
	}
}
