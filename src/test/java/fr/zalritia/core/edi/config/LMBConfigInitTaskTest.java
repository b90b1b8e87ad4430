/*
 * Runs the activation task from end to end against a BackOfficeServer. First a wrong code must
 * fail without creating any profile. Then the right code must create and activate a profile, load
 * the server's data into its database and record the till's opening. Progress keeps what the
 * task's listener calls report, and idleUntil advances the main looper until one of its fields
 * changes. tearDown stops the EDI daemons that the sync leaves running, then the queue and the
 * server.
 */
package fr.zalritia.core.edi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import backoffice.BackOfficeServer;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.QueryQueue;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.datas.profile.LMBProfile;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A5: the activation code typed with the server's URL creates the profile, syncs it fully and opens the till. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LMBConfigInitTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        CommonsCore.setContext(RuntimeEnvironment.getApplication());
        server = new BackOfficeServer("EPICERIE-2026", new File("stubs/backoffice/boutique.json"), folder.newFolder());
        server.start(0);
        QueryQueue.start();
    }

    @After
    public void tearDown() {
        LMBDaemonManager.getService().stopEDI();
        QueryQueue.stop();
        server.stop();
    }

    /**
     * failure stays null until one of the failure calls arrives, finished stays false until
     * onSyncFinished, and articlesExpected keeps only the article figure announced before the
     * download.
     */
    private static class Progress implements LMBConfigInitTask.OnConfigurationProgressListener {
        String failure;
        boolean finished;
        int articlesExpected;

        @Override public void onPreExecute() {}
        /**
         * The variant without a message sets an empty string rather than null, so a failure of
         * either kind still ends the wait on failure.
         */
        @Override public void onConfigurationFailed() { failure = ""; }
        @Override public void onConfigurationFailed(String message) { failure = message; }
        @Override public void manageSyncValues(int categClient, int clients, int marques, int categArticle, int articles) { articlesExpected = articles; }
        @Override public void onLoadingDatabase() {}
        @Override public void onDatabaseLoaded() {}
        @Override public void manageReceivedValues(int categClient, int clients, int marques, int categArticle, int articles) {}
        @Override public void onSyncFinished() { finished = true; }
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 20 ms real sleep plus 200 ms of looper time, which is about 30
        // seconds of real waiting for a full sync.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static long count(SQLiteDatabase db, String table, String where) {
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    @Test
    public void theFirstBackOfficeIsConnectedSyncedAndTheTillOpened() throws Exception {
        Progress refused = new Progress();
        // The task is started with the server's own URL but a code the server refuses.
        new LMBConfigInitTask(CommonsCore.getContext(), server.getBaseUrl(), "AUTRE-CODE", refused).executeOnRoverCashExecutor();
        idleUntil(() -> refused.failure != null);
        assertEquals("Code d'activation invalide", refused.failure);
        // A refused code leaves no profile behind.
        assertTrue(RoverCashConfig.Profiles.getAllProfiles(false).isEmpty());

        Progress progress = new Progress();
        new LMBConfigInitTask(CommonsCore.getContext(), server.getBaseUrl(), "EPICERIE-2026", progress).executeOnRoverCashExecutor();
        idleUntil(() -> progress.finished);

        LMBProfile profile = (LMBProfile) RoverCashConfig.Profiles.getActiveProfile();
        // The profile keeps the URL that was typed in and the channel 7 taken from the server's
        // answer.
        assertEquals(server.getBaseUrl(), profile.getAppUrl());
        assertEquals(7, profile.getIdCanal());
        // The article count announced before the download, 8, matches the rows that end up stored.
        assertEquals(8, progress.articlesExpected);
        SQLiteDatabase db = DatabaseMaster.getInstance().getActiveDatabase();
        assertEquals(8, count(db, "articles", null));
        assertEquals(3, count(db, "catalogue_marques", null));
        assertEquals(3, count(db, "clients", null));
        assertEquals(2, count(db, "vendeurs", null));
        // The drain comes before the opening check, so that any writes still queued have run
        // before the caisse_controles row is counted.
        QueryQueue.drain();
        assertEquals(1, count(db, "caisse_controles", "type_controle='ouverture'"));
    }
}
