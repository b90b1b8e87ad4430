/*
 * Tests the client directory, the client sheet's tabs, and creating or editing a client. openSheet
 * is the shared path from a search text to the sheet. Along the way it asserts that the selected
 * client's name contains Martin, so callers must search for a client with that surname. The client
 * is read back from the sheet's starting intent, and its key is used to query the clients table;
 * this is how the note and mail changes are checked.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Annuaire;
import fr.zalritia.rovercash.tablet.ui.activity.CreateClient;
import fr.zalritia.rovercash.tablet.ui.activity.FicheClientFragmentActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** G1-G3: the client directory, its search, the client sheet's tabs, and creating or editing a client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class ClientsTest {

    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    private static String column(String sql, long id) {
        // Binds the id as the only argument, so the SQL must hold exactly one placeholder.
        return DatabaseUtils.stringForQuery(DatabaseMaster.getInstance().getActiveDatabase(), sql, new String[]{String.valueOf(id)});
    }

    /** Searches the directory for {@code text} and opens the sheet of the only client found. */
    private static FicheClientFragmentActivity openSheet(final Annuaire annuaire, String text) throws Exception {
        EditText search = (EditText) annuaire.findViewById(R.id.bar_search);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView clients = (ListView) annuaire.findViewById(R.id.search_result_container);
        TabletRun.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requires exactly one result, so the search text must match a single client.
                return clients.getAdapter().getCount() == 1;
            }
        });
        clients.performItemClick(null, 0, 0);
        TabletRun.settle();
        // Clicking the result shows the client's name in client_nom, before the sheet is opened
        // with show_fiche_client.
        assertTrue(((TextView) annuaire.findViewById(R.id.client_nom)).getText().toString().contains("Martin"));
        TabletRun.click(annuaire, R.id.show_fiche_client);
        FicheClientFragmentActivity sheet = TabletRun.next(annuaire, FicheClientFragmentActivity.class);
        TabletRun.settle();
        return sheet;
    }

    /** G1 and G3: a search finds the client; each tab of the sheet shows its page, and a note typed is saved. */
    @Test
    public void theDirectoryFindsAClientWhoseSheetShowsEachTab() throws Exception {
        Annuaire annuaire = TabletRun.menu(TabletRun.startDemo(), R.id.menu_annuaire, Annuaire.class);
        FicheClientFragmentActivity sheet = openSheet(annuaire, "Sophie");
        final LMBClient client = sheet.getIntent().getParcelableExtra(FicheClientFragmentActivity.SELECTED_CLIENT);
        ViewPager pager = (ViewPager) sheet.findViewById(R.id.new_fiche_client_pager);
        // The sheet is expected to open on page 1, not on the first tab.
        assertEquals(1, pager.getCurrentItem());

        int[] tabs = {R.id.bar_crm, R.id.bar_histo, R.id.bar_avoirs, R.id.bar_notes};
        // The tab ids are listed in pager order, so clicking the tab at index page must bring the
        // pager to that page.
        for (int page = 0; page < tabs.length; page++) {
            TabletRun.click(sheet, tabs[page]);
            TabletRun.settle();
            assertEquals(page, pager.getCurrentItem());
        }
        EditText note = (EditText) sheet.findViewById(R.id.note_note);
        note.setText("Préfère être appelée le matin");
        // No save button is pressed, so the table is polled until the typed note appears in it.
        TabletRun.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Préfère être appelée le matin".equals(column("SELECT note FROM clients WHERE id_client=?", client.getKeyValue()));
            }
        });
    }

    /** G2: the shipped licence allows no new client (a popup says so); an existing client is edited from the sheet. */
    @Test
    public void creationIsRefusedByTheLicenceButEditingRuns() throws Exception {
        // Starts connected rather than from the demo, then inserts the client that the later
        // search must find.
        Annuaire annuaire = TabletRun.menu(TabletRun.startConnected(), R.id.menu_annuaire, Annuaire.class);
        DatabaseMaster.getInstance().getActiveDatabase().execSQL("INSERT INTO clients (id_client, nom_complet, nom, prenom, mail, actif, type_client)"
                + " VALUES (1, 'Martin Sophie', 'Martin', 'Sophie', 'sophie.martin@demo.example', '1', 'particulier')");
        TabletRun.click(annuaire, R.id.button_new_client);
        // The licence refusal appears as a popup, and no activity is started after it.
        assertEquals(annuaire.getString(R.string.license_max_clients_atteint), TabletRun.popupMessage());
        assertEquals(null, shadowOf(annuaire).getNextStartedActivity());

        FicheClientFragmentActivity sheet = openSheet(annuaire, "Sophie");
        final LMBClient client = sheet.getIntent().getParcelableExtra(FicheClientFragmentActivity.SELECTED_CLIENT);
        TabletRun.click(sheet, R.id.edit_client);
        CreateClient edit = TabletRun.next(sheet, CreateClient.class);
        TabletRun.settle();
        EditText mail = (EditText) edit.findViewById(R.id.client_mail);
        mail.setText("sophie.martin@example.org");
        TabletRun.click(edit, R.id.create_client_validate);
        TabletRun.settle();
        // Validating closes the edit form, while the directory underneath stays open.
        assertTrue(edit.isFinishing());
        assertEquals("sophie.martin@example.org", column("SELECT mail FROM clients WHERE id_client=?", client.getKeyValue()));
        assertFalse(annuaire.isFinishing());
    }
}
