/*
 * Opens and then closes the till from the demo home's drawer, each time through the cash count
 * screen. The till state is read from the stored settings, where "1" means open and "-1" means
 * closed. The number of opening and closing controls in the till database is compared with a
 * baseline taken before the counts. The count helper fills the same notes and coins each time and
 * answers the popups that follow, including the float asked only at closing. TabletRun.end resets
 * the process after the test.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.widget.EditText;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Caisse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** H1: the till opened, then closed, each with a cash count, from the drawer of the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class TillTest {

    /**
     * The JVM keeps the program's singletons between tests, so the stored state, profiles and demo
     * database are reset here.
     */
    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    private static String state() {
        return new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE).toString();
    }

    /**
     * Counts the rows of caisse_controles whose type_controle is the given type.
     */
    private static long controls(String type) {
        return DatabaseUtils.queryNumEntries(DatabaseMaster.getInstance().getActiveDatabase(), "caisse_controles", "type_controle=?", new String[]{type});
    }

    /** Counts 2 notes of 50 and 3 coins of 1, validates, goes on past a gap, keys the float if asked, then a comment. */
    private static void count(Caisse caisse, boolean closing) throws Exception {
        ((EditText) caisse.findViewById(R.id.ctrl_edit_50)).setText("2");
        // Each tap adds one coin of 1 to the field; starting from empty, three taps give "3", as
        // the next line checks.
        TabletRun.click(caisse, R.id.ctrl_add_1);
        TabletRun.click(caisse, R.id.ctrl_add_1);
        TabletRun.click(caisse, R.id.ctrl_add_1);
        assertEquals("3", ((EditText) caisse.findViewById(R.id.ctrl_edit_1)).getText().toString());
        // Validates the count; a popup follows.
        TabletRun.click(caisse, R.id.caisse_ctrl_button);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Only when the count shows a gap does the popup have a No button, and No goes on without
        // correcting.
        if (popup.findViewById(R.id.buttonNo) != null) {
            TabletRun.popupClick(R.id.buttonNo);
        }
        // Only at closing is the float asked; 50 is kept in the till.
        if (closing) {
            EditText amount = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.popup_amt);
            amount.setText("50");
            TabletRun.popupClick(R.id.validate);
        }
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText("Comptage du test");
        // The comment popup's button ends the count; after settling, the Caisse screen is
        // finishing.
        TabletRun.popupClick(R.id.button);
        TabletRun.settle();
        assertTrue(caisse.isFinishing());
    }

    @Test
    public void theTillIsOpenedThenClosedWithACount() throws Exception {
        Accueil accueil = TabletRun.startDemo();
        // Forces the closed state, so the first count is an opening whatever the demo had stored.
        new MappingManager().setVariableValue(RoverCashConfig.Variables.CAISSE_STATE, "-1");
        // Baselines, because the demo database may already hold controls.
        long openings = controls("ouverture");
        long closings = controls("fermeture");

        count(TabletRun.menu(accueil, R.id.menu_caisse_state, Caisse.class), false);
        // The opening count leaves state "1" and one more opening control.
        assertEquals("1", state());
        assertEquals(openings + 1, controls("ouverture"));

        count(TabletRun.menu(accueil, R.id.menu_caisse_state, Caisse.class), true);
        // The closing count brings the state back to "-1" and adds one closing control.
        assertEquals("-1", state());
        assertEquals(closings + 1, controls("fermeture"));
        // the float kept in the till opens the next count
        assertEquals(50.0, Double.parseDouble(DatabaseUtils.stringForQuery(DatabaseMaster.getInstance().getActiveDatabase(),
                "SELECT montant FROM caisse_mouvements ORDER BY rowid DESC LIMIT 1", null)), 0.001);
    }
}
