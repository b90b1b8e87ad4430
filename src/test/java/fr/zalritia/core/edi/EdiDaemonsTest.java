/*
 * Runs the till's sync daemons and its data-sending task against a BackOfficeServer loaded from a
 * JSON file, using a profile built from the server's activation answer. setUp must start the
 * server, activate, register and activate the profile, open its database and start QueryQueue.
 * Only then does it start the token service and wait for a token, since every daemon call below
 * works for that profile. pull and pullAndApply run the receiving daemons. uploaded reads back
 * what the server wrote to the logs folder, and idleUntil polls a condition while advancing the
 * main looper so that posted work is delivered.
 */
package fr.zalritia.core.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import backoffice.BackOfficeServer;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.QueryQueue;
import fr.zalritia.core.auth.LMBAuth;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.internet.HttpPostRequest;
import fr.zalritia.core.internet.HttpResponseHandler;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.sending.LMBSendingDataProcess;
import fr.zalritia.datas.profile.LMBProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * L1-L5 and K7's data send: the daemons' work and the sending task against the back-office
 * stand-in, for a profile made from the server's activation answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EdiDaemonsTest {

    /**
     * Each test gets an empty folder that is removed afterwards; the server writes what it
     * receives there, and uploaded() reads it back.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackOfficeServer server;
    private File logs;
    private LMBProfile profile;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        CommonsCore.setContext(RuntimeEnvironment.getApplication());
        logs = folder.newFolder();
        server = new BackOfficeServer("EPICERIE-2026", new File("stubs/backoffice/boutique.json"), logs);
        // start(0) is paired with getBaseUrl() everywhere below, so no address is written into the
        // tests.
        server.start(0);
        // A one-slot array lets the anonymous handler hand the answer out. The next lines read it
        // right after execute returns, so the answer must be delivered by then.
        final String[] answer = new String[1];
        new HttpPostRequest(new HttpResponseHandler() {
            @Override public void onPreExecute() {}
            @Override public void onRequestSuccess(String content, String contentType) { answer[0] = content; }
            @Override public void onFailed(int httpCode) {}
            @Override public void onCancel() {}
        }, server.getBaseUrl() + "/api/rovercash/init", null, "{\"code_activation\":\"EPICERIE-2026\"}").execute();
        JSONObject datas = new JSONObject(answer[0]).getJSONObject("datas");
        // The URL, login, password and channel id all come from the "datas" object of the server's
        // answer, so the profile matches what the server expects.
        profile = new LMBProfile(datas.getString("url"), "EPICERIE-2026", datas.getString("login"), datas.getString("password"),
                datas.getInt("id_edi_canal"), false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        db = DatabaseMaster.getInstance().getActiveDatabase();
        QueryQueue.start();
        LMBAuth.getService().startGetToken();
        // The token is fetched in the background, so the setup waits until the profile has one
        // before any daemon runs.
        idleUntil(() -> LMBAuth.getService().getToken(profile) != null);
    }

    @After
    public void tearDown() {
        // The services are stopped in the reverse order of their start, so nothing is still
        // calling the server when it stops.
        LMBAuth.getService().stopGetToken();
        QueryQueue.stop();
        server.stop();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each made of a 20 ms real sleep plus 100 ms of main-looper time,
        // which is about 10 seconds of real waiting.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // Asserting the condition after the loop makes a timeout fail the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    private long count(String table, String where) {
        // A null where clause counts every row of the table.
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    private int pull() throws InterruptedException {
        // The messages daemon's work returns how many messages it took, which the tests compare
        // with the server's pending count.
        return ((LMBDaemon) LMBDaemonManager.getService().getMessagesDaemon()).work(CommonsCore.getContext(), profile);
    }

    private void pullAndApply() throws InterruptedException {
        pull();
        LMBDaemon handle = LMBDaemonManager.getService().handleMessagesDaemon();
        // The handling daemon is run again until it reports no work. QueryQueue is drained after
        // each round, so the writes queued by one round have run before the next round reads.
        while (handle.work(CommonsCore.getContext(), profile) > 0) {
            QueryQueue.drain();
        }
    }

    @Test
    public void theTokenIsFetchedWithTheProfilesCredentialsAndTheBackOfficeVersionKept() throws Exception {
        assertNotNull(LMBAuth.getService().getToken(profile));
        // The back-office version is stored into the active profile's variables some time after
        // the token arrives, so it is awaited rather than asserted at once.
        idleUntil(() -> "6.142".equals(new MappingManager(RoverCashConfig.Profiles.getActiveProfile()).getVariableValue(RoverCashConfig.Variables.LMB_VERSION)));
    }

    @Test
    public void theChannelsMessagesAreQueuedAndAcknowledged() throws Exception {
        int waiting = server.getPendingCount();

        // A pull takes every message the server had waiting, and the checks below show it
        // acknowledges them all.
        assertEquals(waiting, pull());

        assertEquals(0, server.getPendingCount());
        // The taken messages are stored as acknowledged but not yet treated, waiting for the
        // handling daemon.
        assertEquals(waiting, count("edi_messages_recu_queue", "acquitted='1' and traited='0'"));
        // Nothing is left on the server, so a second pull takes nothing.
        assertEquals(0, pull());
    }

    @Test
    public void theQueuedMessagesAreAppliedToTheDatabase() throws Exception {
        pullAndApply();

        // Every stored message is marked treated once the handling loop ends.
        assertEquals(0, count("edi_messages_recu_queue", "traited='0'"));
        // The expected counts come from the JSON file loaded into the server: 8 articles, 3
        // clients, 2 client categories and 3 photo rows.
        assertEquals(8, count("articles", null));
        assertEquals("Vins", DatabaseUtils.stringForQuery(db,
                "select c.lib from articles_categories a join catalogue_categories c on c.id_catalogue_categorie = a.id_catalogue_categorie where a.id_article = 4", null));
        assertEquals("Domaine des Coteaux", DatabaseUtils.stringForQuery(db,
                "select m.lib_marque from articles a join catalogue_marques m on m.id_marque = a.id_marque where a.id_article = 4", null));
        assertEquals(3, count("clients", null));
        assertEquals(2, count("clients_categories", null));
        // the rates in the back office's order, the standard one 4th as the phone's article form preselects it
        assertEquals("TVA20", DatabaseUtils.stringForQuery(db, "select ref_taxe from taxes order by id_taxe limit 1 offset 3", null));
        // the profile's own script holds the countries that no message sends, France 77th
        assertEquals("France", DatabaseUtils.stringForQuery(db, "select p.lib from clients c join pays p on p.id_pays = c.id_pays where c.id_client = 1", null));
        assertEquals("auxiliaire", DatabaseUtils.stringForQuery(db, "select type_caisse from caisses", null));
        assertEquals(3, count("articles_photos", null));
    }

    @Test
    public void aClientMadeOnTheTillIsSentAndThenHeldByTheBackOffice() throws Exception {
        LMBClient client = new LMBClient();
        client.setData("nom", "Roux");
        client.setData("prenom", "Mathilde");
        // The save queues a create_client event; the drain makes sure it is in the send queue
        // before the push daemon runs.
        ModelSaver.save(client);
        QueryQueue.drain();

        // The push daemon reports one event sent.
        assertEquals(1, ((LMBDaemon) LMBDaemonManager.getService().pushMessagesDaemon()).work(CommonsCore.getContext(), profile));

        // The sent event is then marked with etat '1'.
        assertEquals(1, count("edi_messages_envoie_queue", "etat='1'"));
        // The server already holds three clients, so the new one is the fourth, at index 3, and
        // gets id_client 4.
        Map<?, ?> held = (Map<?, ?>) server.getClients().get(3);
        assertEquals("Roux", held.get("nom"));
        assertEquals("4", String.valueOf(held.get("id_client")));
        assertEquals("create_client", server.getEvents().get(0).get("nom_fonction"));
    }

    @Test
    public void thePhotosAreDownloaded() throws Exception {
        // The pull and apply come first, so the three photo rows exist before the images daemon
        // runs.
        pullAndApply();
        // as the app's start (RoverCashFirstActivity) stores it
        new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE, "rovercash_tablet");
        // a device with room on its disk
        ShadowStatFs.registerStats(CommonsCore.getContext().getFilesDir(), 100000, 100000, 100000);

        ((LMBDaemon) LMBDaemonManager.getService().imagesDaemon()).work(CommonsCore.getContext(), profile);

        // The downloads finish in the background, so the test waits until all three photo rows
        // read 'saved'.
        idleUntil(() -> count("articles_photos", "statut='saved'") == 3);
    }

    @Test
    public void forcingTheDataSendUploadsTheTillsDataFiles() throws Exception {
        pullAndApply();
        final boolean[] generated = {false};
        LMBSendingDataProcess process = new LMBSendingDataProcess(CommonsCore.getContext(), profile);
        // The progress callback only raises a flag, which shows that the task got as far as
        // generating its files.
        process.setOnSendingDataProgress(() -> generated[0] = true);

        process.execute();

        File generation = new File(CommonsCore.getContext().getFilesDir(), "RoverCash/RC_datas");
        // The task is done once the flag is set and the RoverCash/RC_datas folder is empty again,
        // because its files are cleared after upload.
        idleUntil(() -> generated[0] && org.apache.commons.io.FileUtils.listFiles(generation, null, true).isEmpty());
        // A brand and a client surname from the server's data must come back in what was uploaded.
        assertTrue(uploaded().contains("Domaine des Coteaux"));
        assertTrue(uploaded().contains("Girard"));
    }

    private String uploaded() {
        StringBuilder all = new StringBuilder();
        // Every file in the logs folder is read in full as UTF-8 and joined into one string.
        for (File stored : logs.listFiles()) {
            try {
                all.append(new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
            } catch (java.io.IOException e) {
                // A failed read becomes an AssertionError, so the test fails and the IOException
                // need not be declared.
                throw new AssertionError(e);
            }
        }
        return all.toString();
    }
}
