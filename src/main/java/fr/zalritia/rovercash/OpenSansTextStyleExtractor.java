/*
 * Exposes the OpenSans styles to TextStyleExtractor through one shared instance, created when the
 * class loads.
 */
package fr.zalritia.rovercash;

import fr.zalritia.core.ui.typeface.TextStyle;
import fr.zalritia.core.ui.typeface.TextStyleExtractor;

/**
 * Extracteur des styles OpenSans, sous forme de singleton.
 */
public class OpenSansTextStyleExtractor extends TextStyleExtractor{

    private final static OpenSansTextStyleExtractor INSTANCE = new OpenSansTextStyleExtractor();
    public static TextStyleExtractor getInstance() {
        return INSTANCE;
    }

    @Override
    public TextStyle[] getTextStyles() {
        // values() returns a fresh array holding every OpenSansTextStyle constant in declaration
        // order, so callers may change it without affecting the enum.
        return OpenSansTextStyle.values();
    }
}
