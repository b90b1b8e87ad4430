/*
 * Drives the customer-display screen's buttons and reads back the file the display writes after
 * each change. That file holds the two lines, each padded to 20 characters, and then the backlight
 * state. Lines are set from one text field, shifted by the picker's value, brought home and
 * cleared.
 */
package com.jalmetro.cfd;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The customer-display screen sets both lines, shifts them and clears them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomerDisplayScreenTest {

    @Test
    public void setsShiftsAndClearsTheLines() throws Exception {
        File display = File.createTempFile("cfd", ".txt");
        display.deleteOnExit();
        // The property has to be set before the activity is built, so the screen writes to the
        // temporary file.
        System.setProperty("cfd.display", display.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText line = (EditText) activity.findViewById(R.id.edtSetLine);

        activity.findViewById(R.id.butClearDisplay).performClick();
        line.setText("HELLO");
        activity.findViewById(R.id.butSetLine1).performClick();
        line.setText("WORLD");
        activity.findViewById(R.id.butSetLine2).performClick();
        activity.findViewById(R.id.togBacklight).performClick();
        // Each line is padded with spaces to 20 characters; the backlight toggle adds "backlight
        // on".
        assertEquals("HELLO               \nWORLD               \nbacklight on\n", read(display));

        ((NumberPicker) activity.findViewById(R.id.numShiftDisplay)).setValue(2);
        // With the picker at 2, a left shift drops the first two characters of both lines: "HELLO"
        // becomes "LLO".
        activity.findViewById(R.id.butShiftLeft).performClick();
        assertEquals("LLO                 \nRLD                 \nbacklight on\n", read(display));
        // Shifts add up from the current position: -2, then +2 twice, gives two leading spaces.
        activity.findViewById(R.id.butShiftRight).performClick();
        activity.findViewById(R.id.butShiftRight).performClick();
        assertEquals("  HELLO             \n  WORLD             \nbacklight on\n", read(display));
        // Home puts both lines back at offset 0, whatever the shifts were before.
        activity.findViewById(R.id.butShiftHome).performClick();
        assertEquals("HELLO               \nWORLD               \nbacklight on\n", read(display));

        activity.findViewById(R.id.butClearDisplay).performClick();
        // Clearing blanks both lines to 20 spaces but leaves the backlight on.
        assertEquals("                    \n                    \nbacklight on\n", read(display));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
