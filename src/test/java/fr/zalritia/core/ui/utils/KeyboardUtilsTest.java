/*
 * Checks that KeyboardUtils shows the soft keyboard for an EditText and then hides it, read from
 * the shadow InputMethodManager's visibility flag.
 */
package fr.zalritia.core.ui.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyboardUtilsTest {

    @Test
    public void keyboardIsShownForASearchFieldThenHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText searchBar = new EditText(activity);
        // The field is made the content view so that it is attached to a window the input method
        // can target.
        activity.setContentView(searchBar);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        KeyboardUtils.showKeyboard(activity, searchBar);
        // The shadow records show and hide requests as a single visible flag.
        assertTrue(shadowOf(imm).isSoftInputVisible());

        KeyboardUtils.hideKeyboard(activity, searchBar);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
