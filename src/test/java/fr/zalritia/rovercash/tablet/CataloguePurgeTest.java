/*
 * Drives a back-office purge order through the event dispatcher while the catalogue screen is
 * open. It then checks four results: the catalogue closes, the purge window hands over to the
 * launch screen, the articles table ends empty, and exactly one outgoing message asking for the
 * catalogue is queued.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.event.EventDispacher;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.roverCashUtils.CataloguePurgeWindow;
import fr.zalritia.rovercash.tablet.ui.activity.Catalogue;
import fr.zalritia.rovercash.tablet.ui.activity.Launch;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** F5: a catalogue purge ordered by the back office, received while the catalogue is open, empties it, asks for it again and restarts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class CataloguePurgeTest {

    @After
    public void end() throws Exception {
        // JUnit calls this after every test, whether it passes or fails, so TabletRun.end gets its
        // turn each time.
        TabletRun.end();
    }

    @Test
    public void aPurgeOrderEmptiesTheCatalogueAndAsksTheBackOfficeForItAgain() throws Exception {
        Catalogue catalogue = TabletRun.menu(TabletRun.startConnected(), R.id.menu_catalogue, Catalogue.class);
        final SQLiteDatabase db = DatabaseMaster.getInstance().getActiveDatabase();
        // Seeds one article so that the later count of zero shows rows were removed, not that the
        // table started empty.
        db.execSQL("INSERT INTO articles (id_article, lib, reference2, pu_ht, pu_ttc, ref_erp) VALUES (1, 'Article', '', 1, 1.2, 'A1')");

        // the message the EDI pull hands to the dispatcher
        JSONObject order = new JSONObject().put("id_message", 77).put("evt_name", "delete_catalogue").put("full_delete", 1);
        // The order is wrapped in a one-element list and handed straight to the dispatcher, so no
        // network pull takes part; the active profile is cast because the dispatcher takes an
        // LMBProfile.
        EventDispacher.getInstance().dispachEvents(RuntimeEnvironment.getApplication(), (LMBProfile) RoverCashConfig.Profiles.getActiveProfile(),
                Collections.singletonList(new LMBMessage(order, false, true)));
        TabletRun.settle();
        // The catalogue must be closing here, before the purge window is taken as the next
        // activity it started.
        assertTrue(catalogue.isFinishing());

        // The purge window has to lead on to the launch screen before the table is counted, so the
        // emptied table is checked only after that handover.
        CataloguePurgeWindow purge = TabletRun.next(catalogue, CataloguePurgeWindow.class);
        TabletRun.waitFor(purge, Launch.class);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "articles"));
        TabletRun.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts queued outgoing messages whose text contains retrieve_informations; a
                // result of exactly 1 means the catalogue was asked for once, neither never nor
                // repeatedly.
                return DatabaseUtils.queryNumEntries(db, "edi_messages_envoie_queue", "message LIKE ?", new String[]{"%retrieve_informations%"}) == 1;
            }
        });
    }
}
