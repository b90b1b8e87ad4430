/*
 * Builds the cash-drawer activity, clicks the drawer button, and lets the main looper run for a
 * second so the screen's poll fires. The poll must then have set that same button's background to
 * a plain red colour.
 */
package com.jalmetro.cashdrawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cash-drawer screen opens the drawer and its poll turns the state button red. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CashDrawerScreenTest {

    @Test
    public void opensTheDrawerAndShowsItOpen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.butDI1).performClick();
        // idleFor moves the looper clock forward and runs what falls due; without it the delayed
        // poll would never run in the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.butDI1).getBackground();
        assertEquals(Color.RED, background.getColor());
    }
}
