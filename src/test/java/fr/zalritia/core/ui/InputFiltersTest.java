/*
 * Checks two text filters by typing into real EditText fields one character at a time: a count
 * field bounded to 0..Integer.MAX_VALUE, and the amount input limited to eight integer digits and
 * two decimals.
 */
package fr.zalritia.core.ui;

import android.app.Activity;
import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputFiltersTest {

    /**
     * Each character is inserted at the cursor on its own, so the filters judge every keystroke as
     * typing would, not a whole pasted string.
     */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
    }

    @Test
    public void countFieldKeepsAnIntegerWithinItsBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText count = new EditText(activity);
        // as the till count fields of Caisse are set up
        count.setFilters(new InputFilter[]{new MinMaxInputFilter(0, Integer.MAX_VALUE)});

        type(count, "2147483647");
        assertEquals("2147483647", count.getText().toString());
        // Appending 0 would give 21474836470, above Integer.MAX_VALUE, so the keystroke is
        // dropped.
        type(count, "0");
        assertEquals("2147483647", count.getText().toString());

        count.setText("");
        // On an empty field the minus and the letter are dropped and the digits are kept, giving
        // 512.
        type(count, "-5a12");
        assertEquals("512", count.getText().toString());

        // Deleting every character is allowed, so the field can be emptied.
        count.getText().delete(0, 3);
        assertEquals("", count.getText().toString());
    }

    @Test
    public void amountInputTakesEightDigitsAndTwoDecimals() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LMBAmountInput amount = new LMBAmountInput(activity, null);

        // The 9 and the 0 past the eighth digit are dropped.
        type(amount, "1234567890");
        assertEquals("12345678", amount.getText().toString());
        // The comma is taken as the decimal mark; the third 9 is dropped.
        type(amount, ",999");
        assertEquals("12345678,99", amount.getText().toString());
        // A dot after a decimal part already exists is dropped.
        type(amount, ".");
        assertEquals("12345678,99", amount.getText().toString());
    }
}
