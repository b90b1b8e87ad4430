/*
 * Drives the Elo test screen through its buttons: open then state shows a dialog saying the drawer
 * is open, and print ends with an error dialog because the printer port cannot be opened here.
 * Dialog text is read from the shared message view.
 */
package fr.zalritia.rovercash.elopos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import fr.zalritia.rovercash.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Elo test screen opens the drawer, tells its state, and reports the printer port it cannot open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EloPosTest {

    @Test
    public void runsTheDrawerAndPrintActions() throws Exception {
        EloPos activity = Robolectric.buildActivity(EloPos.class).setup().get();

        activity.findViewById(R.id.open).performClick();
        activity.findViewById(R.id.state).performClick();
        // Idling the main looper runs posted work, so the drawer-state dialog is showing before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Drawer ouvert : true", message(ShadowDialog.getLatestDialog()));

        // the printer port of the Elo register, /dev/ttymxc1, is not on this machine
        Dialog drawerState = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.print).performClick();
        // The print result arrives asynchronously, so this waits up to 100 rounds of 50 ms (about
        // 5 s) for a dialog other than the drawer-state one.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == drawerState; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Erreur : java.io.IOException: Cannot open /dev/ttymxc1"));
    }

    private static String message(Dialog dialog) {
        // Assumes the dialog's layout holds a TextView with id message; a dialog without one would
        // fail here.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }
}
