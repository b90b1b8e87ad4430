package fr.zalritia.core.ui.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.zalritia.core.R;

/**
 * TextView drawn in the font of a text style registered with TypefaceManager: the style named by
 * the XML attribute textStyleName, else the style "normal".
 */
public class TypefaceTextView extends TextView {

    public static final String DEFAULT_STYLE = "normal";

    public TypefaceTextView(Context context) {
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String styleName = null;
        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
            styleName = styledAttrs.getString(R.styleable.TypefaceTextView_textStyleName);
            styledAttrs.recycle();
        }
        setTextStyle(styleName != null ? styleName : DEFAULT_STYLE);
    }

    /**
     * Applies the font of the style of that name; an unknown name leaves the font as it is.
     */
    private void setTextStyle(String styleName) {
        if (isInEditMode()) {
            return;
        }
        Typeface typeface = TypefaceManager.getTypeface(getContext(), styleName);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
