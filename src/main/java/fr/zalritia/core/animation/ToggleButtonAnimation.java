/*
 * Implements a two-state toggle as a compound LinearLayout inflated from a layout resource.
 * Clicking the inner frame slides a circle view along x with one of two ObjectAnimators and
 * crossfades between the off and on background views. The listener is then told the new state.
 * Clicks are ignored while either slide or a crossfade is still running. setToggled changes the
 * state from code without telling the listener, using zero-length crossfades.
 */
package fr.zalritia.core.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fr.zalritia.core.R;

public class ToggleButtonAnimation extends LinearLayout implements View.OnClickListener {

    private boolean isToggled;
    /**
     * True from the start of a crossfade until its outgoing view finishes fading. onClick checks
     * it to refuse new clicks.
     */
    private Boolean crossfadeRunning = false;

    private ObjectAnimator objectLeft;
    private ObjectAnimator objectRight;
    /**
     * A do-nothing default, so onClick can notify even when no listener was set.
     */
    private OnButtonToggledListener OnButtonToggled = new OnButtonToggledListener() {
        public void OnButtonToggled(boolean isToggle) {

        }
    };

    View backgroundOff, backgroundOn, toggleCircle;
    FrameLayout layout_2;
    int dimen_2;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ToggleButtonAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.p_toggle_button_layout, this, true);

        TypedArray styledAttrs = getContext().obtainStyledAttributes(		//	recover XML attributes
                attrs, R.styleable.ToggleButton);

        String bgDrawableOff = styledAttrs.getString(R.styleable.ToggleButton_backgroundOff);
        String bgDrawableOn = styledAttrs.getString(R.styleable.ToggleButton_backgroundOn);
        styledAttrs.recycle();

        backgroundOff = findViewById(R.id.p_background_off);
        backgroundOn = findViewById(R.id.p_background_on);
        toggleCircle = findViewById(R.id.p_toggle_circle);
        layout_2	 = (FrameLayout)findViewById(R.id.layout);

        if(bgDrawableOff != null){
            // The XML attributes give drawable names as strings, so they are resolved to resource
            // ids by name within the app package.
            int bgDrawableOffRsc = getResources().getIdentifier(bgDrawableOff, "drawable", context.getPackageName());
            // setBackground only exists from JELLY_BEAN on, so older devices keep the layout's own
            // backgrounds.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                backgroundOff.setBackground(getResources().getDrawable(bgDrawableOffRsc));
        }
        if(bgDrawableOn != null){
            int bgDrawableOnRsc = getResources().getIdentifier(bgDrawableOn, "drawable", context.getPackageName());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                backgroundOn.setBackground(getResources().getDrawable(bgDrawableOnRsc));
        }
        layout_2.setOnClickListener(this);
        // If toggle_width is 50 px, dimen_2 is 48 and the circle travels between x = 0 and 48/2 =
        // 24. The division is integer, so odd values round down.
        dimen_2 = getResources().getDimensionPixelSize(R.dimen.toggle_width)-2;

        // Each animator always runs between the same two fixed x positions, whatever the circle's
        // current position.
        objectLeft = ObjectAnimator.ofFloat(toggleCircle, "x", dimen_2/2, 0).setDuration(250);
        objectRight = ObjectAnimator.ofFloat(toggleCircle, "x", 0, dimen_2/2).setDuration(250);

    }

    public void setOnToggledListener(OnButtonToggledListener OnButtonToggled) {
        this.OnButtonToggled = OnButtonToggled;
    }

    public ToggleButtonAnimation(Context context) {
        this(context, null);
    }

	/**
	 * Fades end in from fully transparent while begin fades out. When begin's fade ends it becomes
	 * GONE and crossfadeRunning is cleared. Only begin's animation carries the listener, so the
	 * flag follows begin's fade, not end's.
	 */
	private void crossfadeViews(final View begin, View end, int duration) {
        crossfadeRunning = true;

        end.setAlpha(0f);
        end.setVisibility(View.VISIBLE);
        end.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        begin.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        begin.setVisibility(View.GONE);
                        crossfadeRunning = false;
                    }
                });
    }

    public void setState() {
        // Skips the animators in the layout editor preview.
        if (!isInEditMode()) {
            if (isToggled) {
                objectRight.start();
                crossfadeViews(backgroundOff, backgroundOn, 0);
            } else {
                crossfadeViews(backgroundOn, backgroundOff, 0);
                objectLeft.start();
            }
        }
    }

    public void onClick(View v) {

        // Ignores the click while either slide or a crossfade is still running, so states cannot
        // overlap.
        if (!objectLeft.isRunning() && !objectRight.isRunning() && !crossfadeRunning) {

            if (isToggled) {
                objectLeft.start();
                crossfadeViews(backgroundOn, backgroundOff, 400);
                isToggled = false;
            } else {
                objectRight.start();
                crossfadeViews(backgroundOff, backgroundOn, 400);
                isToggled = true;
            }
            // The state has already been flipped, so the listener receives the new value.
            OnButtonToggled.OnButtonToggled(isToggled);
        }
    }

    public boolean isToggled() {
        return isToggled;
    }

    /**
     * Unlike onClick, this does not notify the listener. setState applies the state with
     * zero-length crossfades and full-length slides.
     */
    public void setToggled(boolean t) {
        isToggled = t;
        setState();
    }

    public interface OnButtonToggledListener {

        void OnButtonToggled(boolean isToggle);
    }
}
