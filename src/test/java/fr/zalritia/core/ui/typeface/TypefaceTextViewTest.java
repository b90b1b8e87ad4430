/*
 * Checks that text views take their font from TypefaceManager by style name once the OpenSans
 * extractor is registered: a view with the attribute textStyleName "bold" gets the bold typeface,
 * and a TextViewSelectable with no attributes gets "normal".
 */
package fr.zalritia.core.ui.typeface;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zalritia.rovercash.OpenSansTextStyleExtractor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypefaceTextViewTest {

    @Test
    public void textViewsTakeTheOpenSansFontOfTheirStyle() {
        // as RoverCashApplication.onCreate does
        TypefaceManager.addTextStyleExtractor(OpenSansTextStyleExtractor.getInstance());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds attributes holding only the app's textStyleName attribute, set to "bold".
        AttributeSet boldAttrs = Robolectric.buildAttributeSet().addAttribute(
                fr.zalritia.rovercash.R.attr.textStyleName, "bold").build();

        TypefaceTextView bold = new TypefaceTextView(activity, boldAttrs);
        // Null attributes give no style name, and the view is expected to fall back to the
        // "normal" font.
        TypefaceTextView plain = new TextViewSelectable(activity, null);

        Typeface boldFont = TypefaceManager.getTypeface(activity, "bold");
        Typeface normalFont = TypefaceManager.getTypeface(activity, "normal");
        assertNotNull(boldFont);
        assertNotSame(boldFont, normalFont);
        // assertSame needs the manager to hand back one shared Typeface per style, not a new one
        // on each call.
        assertSame(boldFont, bold.getTypeface());
        assertSame(normalFont, plain.getTypeface());
    }
}
