/*
 * Lists the OpenSans weights and slants as TextStyle constants. Each one pairs a short style name
 * with the path of its font file under an opensans folder. Both values are fixed by the
 * constructor and returned unchanged by getName and getFontName, so code working through the
 * TextStyle interface gets them from any constant.
 */
package fr.zalritia.rovercash;

import fr.zalritia.core.ui.typeface.TextStyle;

/**
 * Représentation statique des différents styles d'une typographie.
 * Ici OpenSans
 */
public enum OpenSansTextStyle implements TextStyle {
    NORMAL("normal", "opensans/OpenSans-Regular.ttf"),
    LIGHT("light", "opensans/OpenSans-Light.ttf"),
    BOLD("bold", "opensans/OpenSans-Bold.ttf"),
    ITALIC("italic", "opensans/OpenSans-Italic.ttf"),
    BOLD_ITALIC("boldItalic", "opensans/OpenSans-BoldItalic.ttf"),
    EXTRA_BOLD("extraBold", "opensans/OpenSans-ExtraBold.ttf"),
    EXTRA_BOLD_ITALIC("extraBoldItalic", "opensans/OpenSans-ExtraBoldItalic.ttf"),
    SEMI_BOLD("semiBold", "opensans/OpenSans-Semibold.ttf"),
    SEMI_BOLD_ITALIC("semiBoldItalic", "opensans/OpenSans-SemiboldItalic.ttf");

    /**
     * Set once per constant by the constructor and never reassigned afterwards.
     */
    private String mName;
    private String mFontName;

    OpenSansTextStyle(String name, String fontName) {
        mName = name;
        mFontName = fontName;
    }

    @Override
    public String getFontName() {
        return mFontName;
    }

    @Override
    public String getName() {
        return mName;
    }
}
