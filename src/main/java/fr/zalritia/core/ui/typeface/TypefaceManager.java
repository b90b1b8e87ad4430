package fr.zalritia.core.ui.typeface;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows the text styles of the project (through the registered TextStyleExtractors) and loads
 * their fonts from the assets, under fonts/, once each.
 */
public class TypefaceManager {

    public static final String FONTS_FOLDER = "fonts/";

    private static final List<TextStyleExtractor> EXTRACTORS = new ArrayList<>();
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    public static void addTextStyleExtractor(TextStyleExtractor extractor) {
        synchronized (EXTRACTORS) {
            if (!EXTRACTORS.contains(extractor)) {
                EXTRACTORS.add(extractor);
            }
        }
    }

    /**
     * The style of that name in the first extractor that has one, or null.
     */
    private static TextStyle getTextStyle(String name) {
        synchronized (EXTRACTORS) {
            for (TextStyleExtractor extractor : EXTRACTORS) {
                TextStyle style = extractor.getTextStyle(name);
                if (style != null) {
                    return style;
                }
            }
        }
        return null;
    }

    /**
     * The font of the style of that name, or null if no extractor knows the name.
     */
    public static Typeface getTypeface(Context context, String styleName) {
        TextStyle style = getTextStyle(styleName);
        if (style == null) {
            return null;
        }
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(style.getFontName());
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), FONTS_FOLDER + style.getFontName());
                TYPEFACES.put(style.getFontName(), typeface);
            }
            return typeface;
        }
    }
}
