/*
 * Feeds hand-written messages to EventDispacher and checks the rows the factories write and the
 * state of the message queues afterwards. dispatch numbers each message, stores the batch in the
 * received queue as a pull would, then calls dispachEvents. The Pair it returns holds a count in
 * first and one result per message in second. The second test also registers an MSHandler with
 * RoverCashMessageService to catch what the dispatcher posts. It then polls the send queue for the
 * row queued by a dump request.
 */
package fr.zalritia.core.edi.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.factory.CatalogueFactory;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.datas.model.LMBCrud;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** L2: each received message is applied to the database through its factory, then flagged as treated. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventDispacherTest {

    private LMBProfile profile;
    private SQLiteDatabase db;
    /**
     * Each test gets a fresh instance, so numbering starts at 1 in every test and carries on
     * across that test's batches: the second batch of the first test gets ids 5 to 7.
     */
    private long nextId = 1;

    @Before
    public void setUp() {
        CommonsCore.setContext(RuntimeEnvironment.getApplication());
        profile = new LMBProfile("http://127.0.0.1:8090", "CODE", "login", "pwd", 7, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        db = DatabaseMaster.getInstance().getActiveDatabase();
    }

    /** Queues the messages as the pull does, then hands them to the dispatcher. */
    private Pair<Integer, List<LMBMessageResult>> dispatch(String... messages) throws Exception {
        List<LMBMessage> received = new ArrayList<>();
        for (String message : messages) {
            JSONObject json = new JSONObject(message);
            json.put("id_message", nextId++);
            // org.json accepts unquoted keys and single-quoted strings, so the messages in the
            // tests are written in that shorter form.
            received.add(new LMBMessage(json, false, true));
        }
        // The messages are inserted before dispatch, so the treated flag set by the dispatcher has
        // rows to mark, which the last check of the first test reads.
        QueryExecutor.insertList(db, new ArrayList<LMBCrud>(received));
        return EventDispacher.getInstance().dispachEvents(CommonsCore.getContext(), profile, received);
    }

    private long count(String table, String where) {
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    @Test
    public void messagesCreateUpdateAndDeleteRowsThroughTheFactories() throws Exception {
        Pair<Integer, List<LMBMessageResult>> created = dispatch(
                "{evt_name:'create_categorie_article', ref_lmb:'C1', lib:'Fromages', arbre_gauche:1, arbre_droit:2, profondeur:0, ordre_general:1, parent_id_catalogue_categorie:0}",
                "{evt_name:'create_categorie_article', ref_lmb:'C2', lib:'Vins', arbre_gauche:3, arbre_droit:4, profondeur:0, ordre_general:2, parent_id_catalogue_categorie:0}",
                "{evt_name:'create_article', lib:'Comté', pu_ttc:6.5, id_catalogue_categorie:1}",
                "{evt_name:'create_client_categorie', id_client_categorie:1, lib:'Particuliers'}");
        // All four event names are known here, so first is 0 and second holds one result for each
        // message.
        assertEquals(0, (int) created.first);
        assertEquals(4, created.second.size());

        // The categories were created as ids 1 (Fromages) and 2 (Vins), and the article as id 1.
        // This batch renames article 1 and moves it to category 2, deletes category 1, and sends
        // one unknown event name.
        Pair<Integer, List<LMBMessageResult>> changed = dispatch(
                "{evt_name:'update_article', ref_externe:1, lib:'Comté AOP', pu_ttc:6.9, id_catalogue_categorie:2}",
                "{evt_name:'delete_categorie_article', ref_externe:1}",
                "{evt_name:'create_inconnu'}");

        // first reads 1 here and 0 for the first batch; the only difference is the unknown event,
        // which is counted here.
        assertEquals(1, (int) changed.first);
        assertEquals("Comté AOP", DatabaseUtils.stringForQuery(db, "select lib from articles where id_article = 1", null));
        assertEquals("2", DatabaseUtils.stringForQuery(db, "select id_catalogue_categorie from articles_categories where id_article = 1", null));
        // Only one category row remains, so a query without a where clause finds Vins.
        assertEquals("Vins", DatabaseUtils.stringForQuery(db, "select lib from catalogue_categories", null));
        assertEquals(1, count("clients_categories", null));
        // Every message is marked treated, the unknown one included.
        assertEquals(0, count("edi_messages_recu_queue", "traited = '0'"));
    }

    @Test
    public void aCataloguePurgeIsHandedToTheScreensAndADumpRequestQueuesTheLogs() throws Exception {
        final List<Integer> purges = new ArrayList<>();
        // The handler only records arg1 of each message it is handed, which the assertions below
        // check against the delete mask.
        MSHandler screen = new MSHandler(8) {
            @Override
            public void handle(Message msg) {
                purges.add(msg.arg1);
            }
        };
        RoverCashMessageService.getInstance().register(screen);

        dispatch("{evt_name:'delete_catalogue', full_delete:" + CatalogueFactory.MASK_FULL_DELETE + "}",
                "{evt_name:'dump_logs', tablet:0, max_files:0, database:1, ingenico:0}");

        // The dump request queues its send row out of step with dispatch, so the test polls for up
        // to 200 rounds of 10 ms, about 2 seconds.
        for (int i = 0; i < 200 && count("edi_messages_envoie_queue", "ref_type_msg = 'dump_logs'") == 0; i++) {
            Thread.sleep(10);
        }
        // One second of looper time delivers the posted message to the handler; the handler is
        // unregistered before the checks so that it stops receiving.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        RoverCashMessageService.getInstance().unregister(screen);
        assertEquals(1, purges.size());
        assertEquals(CatalogueFactory.MASK_FULL_DELETE, (int) purges.get(0));
        assertEquals(1, count("edi_messages_envoie_queue", "ref_type_msg = 'dump_logs'"));
    }
}
