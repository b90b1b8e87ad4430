/*
 * ScrollView whose touch handling can be switched off. While disabled it neither intercepts its
 * children's touches nor scrolls on its own touches. The flag starts enabled, and only the setter
 * changes it.
 */
package fr.zalritia.core.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off, e.g. while a signature is drawn inside it.
 */
public class LockableScrollView extends ScrollView {

    /**
     * Read on every touch event, so a change takes effect from the next event.
     */
    private boolean scrollingEnabled = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, this never intercepts, so touches go straight to the children and a
        // drawing child keeps the whole gesture.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled declines the event, so this view does not scroll.
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
