/*
 * Tests the history screen on the demo's data. openFromFirstOfDecember starts the range early
 * enough to include the demo's movements and sale; rows counts a list's adapter; choose picks an
 * option in a radio popup; and sum reads a single numeric value from SQL. The first test checks
 * that the movements list holds both a till control and a sale payment, and that the tickets tab
 * shows one sale. The second refunds that payment twice through the movement line's return button.
 * It then checks the new negative till movement and the client's credit note.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Historique;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** H2 and I1: the till's movements and the sales of a date range, and a sale's payment refunded from its movement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class HistoryTest {

    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    /** Opens the history from the drawer and widens its range to start on the demo's first day. */
    private static Historique openFromFirstOfDecember() throws Exception {
        Historique histo = TabletRun.menu(TabletRun.startDemo(), R.id.menu_histo, Historique.class);
        TabletRun.settle();
        TabletRun.click(histo, R.id.date_picker_from);
        // The picker is the latest dialog, opened by the click on the start date.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument of DatePickerDialog.updateDate counts from 0.
        picker.updateDate(2026, 11, 1);
        // Pressing the positive button applies the new start date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TabletRun.settle();
        return histo;
    }

    private static int rows(Historique histo, int list) {
        ListView view = (ListView) histo.findViewById(list);
        // Returns 0 while the list has no adapter.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    /** Picks the choice {@code label} of the radio popup shown last and validates it. */
    private static void choose(String label) {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup choices = (RadioGroup) popup.findViewById(R.id.selectable_container);
        // Checks each radio button whose text equals the label; if none matches, nothing is
        // checked, but the popup is still validated.
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton choice = (RadioButton) choices.getChildAt(i);
            if (label.equals(choice.getText().toString())) {
                choice.setChecked(true);
            }
        }
        TabletRun.popupClick(R.id.button);
    }

    private static double sum(String sql) {
        // stringForQuery returns the first column of the first row, which is parsed as a double;
        // counts also go through here, so a COUNT of 3 becomes 3.0.
        return Double.parseDouble(DatabaseUtils.stringForQuery(DatabaseMaster.getInstance().getActiveDatabase(), sql, null));
    }

    /** H2: the range's till control and sale payment are listed, and its validated sale on the other tab. */
    @Test
    public void theRangeListsTheTillsMovementsAndItsSales() throws Exception {
        final Historique histo = openFromFirstOfDecember();
        boolean control = false;
        boolean payment = false;
        ListView mouvs = (ListView) histo.findViewById(R.id.admin_histo_mouvs);
        // The loop limit is read from the adapter again on each pass.
        for (int i = 0; i < rows(histo, R.id.admin_histo_mouvs); i++) {
            Object row = mouvs.getAdapter().getItem(i);
            // The list mixes till controls and movements, so each row's type is checked before its
            // key or id_doc is read; the |= keeps a flag true once it is set.
            control |= row instanceof LMBCaisseControle && ((LMBCaisseControle) row).getKeyValue() == 1;
            payment |= row instanceof LMBCaisseMouvement && ((LMBCaisseMouvement) row).getDataAsLong("id_doc") == 1;
        }
        assertTrue(control && payment);
        TabletRun.click(histo, R.id.histo_ticket);
        assertEquals(View.VISIBLE, histo.findViewById(R.id.admin_histo_tickets).getVisibility());
        ListView tickets = (ListView) histo.findViewById(R.id.admin_histo_tickets);
        assertEquals(1, rows(histo, R.id.admin_histo_tickets));
        assertEquals("TIC-1", ((LMBVente) tickets.getAdapter().getItem(0)).getDataAsString("ref_ticket"));
    }

    /** I1: the payment of ticket TIC-1 is refunded in cash, then as a credit note for its client. */
    @Test
    public void aSalesPaymentIsRefundedInCashAndAsACreditNote() throws Exception {
        Historique histo = openFromFirstOfDecember();
        ListView mouvs = (ListView) histo.findViewById(R.id.admin_histo_mouvs);
        int row = -1;
        // The last movement row in the list is kept, not the first.
        for (int i = 0; i < mouvs.getAdapter().getCount(); i++) {
            if (mouvs.getAdapter().getItem(i) instanceof LMBCaisseMouvement) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        // The row view is built from the adapter rather than taken from the laid-out list, so the
        // test waits until its main line has a click listener.
        final View line = mouvs.getAdapter().getView(row, null, mouvs);
        TabletRun.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return line.findViewById(R.id.main_line).hasOnClickListeners();
            }
        });
        line.findViewById(R.id.main_line).performClick();
        // Negative movements are counted before the refund, so the cash refund can be shown to add
        // exactly one.
        double refundsBefore = sum("SELECT COUNT(*) FROM caisse_mouvements WHERE montant < 0");

        line.findViewById(R.id.retour).performClick();
        choose(histo.getString(R.string.pay_especes));
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.popup_amt)).setText("2.30");
        TabletRun.popupClick(R.id.validate);
        TabletRun.settle();
        assertEquals(refundsBefore + 1, sum("SELECT COUNT(*) FROM caisse_mouvements WHERE montant < 0"), 0);
        // The newest negative movement by rowid must be this refund: 2.30 entered, stored as -2.3.
        assertEquals(-2.3, sum("SELECT montant FROM caisse_mouvements WHERE montant < 0 ORDER BY rowid DESC LIMIT 1"), 0.001);

        line.findViewById(R.id.retour).performClick();
        choose(histo.getString(R.string.pay_avoir));
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.popup_amt)).setText("10");
        TabletRun.popupClick(R.id.validate);
        TabletRun.settle();
        // The credit note of 10 is stored as a positive amount for client 1.
        assertEquals(10.0, sum("SELECT montant FROM clients_avoirs WHERE id_client = 1 ORDER BY rowid DESC LIMIT 1"), 0.001);
    }
}
