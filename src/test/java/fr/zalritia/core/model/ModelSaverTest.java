/*
 * Saves client models through ModelSaver into the database of a fresh profile with channel 7, then
 * checks the stored rows and the events in the send queue. Saves go through QueryQueue, so each
 * test drains it before reading. events counts the send-queue rows of one message type. A model
 * that fails its checks raises LMBSavingException and writes no row.
 */
package fr.zalritia.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.QueryQueue;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ModelSaver writes a model to the active profile's database and queues its sync event. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelSaverTest {

    private LMBProfile profile;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        CommonsCore.setContext(RuntimeEnvironment.getApplication());
        profile = new LMBProfile("http://localhost:8080", "CODE", "login", "pwd", 7, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        db = DatabaseMaster.getInstance().getActiveDatabase();
        QueryQueue.start();
    }

    @After
    public void tearDown() {
        QueryQueue.stop();
    }

    private long events(String name) {
        // The message type is passed as a bound argument rather than built into the where clause.
        return DatabaseUtils.queryNumEntries(db, "edi_messages_envoie_queue", "ref_type_msg=?", new String[]{name});
    }

    @Test
    public void aNewModelIsInsertedThenUpdatedAndEachSaveIsQueuedForTheBackOffice() throws Exception {
        LMBClient client = new LMBClient();
        client.setData("nom", "Durand");

        ModelSaver.save(client);
        client.setData("nom", "Durand-Leroy");
        // The second save of the same object counts as an update, so the result is one client row
        // and two events, one create_client and one update_client.
        ModelSaver.save(client);
        QueryQueue.drain();

        assertEquals(1, DatabaseUtils.queryNumEntries(db, "clients"));
        LMBClient stored = UIFront.getById(new LMBSimpleSelectById<>(LMBClient.class, client.getKeyValue()));
        assertEquals("Durand-Leroy", stored.getDataAsString("nom"));
        assertEquals(1, events("create_client"));
        assertEquals(1, events("update_client"));
        String message = DatabaseUtils.stringForQuery(db, "select message from edi_messages_envoie_queue where ref_type_msg='update_client'", null);
        JSONObject json = new JSONObject(message);
        // The queued update carries the channel id 7 of the active profile and the renamed value.
        assertEquals(7, json.getInt("id_edi_canal"));
        assertEquals("Durand-Leroy", json.getString("nom"));
    }

    @Test
    public void aLocalSaveQueuesNothing() throws Exception {
        LMBClient client = new LMBClient();
        client.setData("nom", "Petit");

        ModelSaver.localSaving(client);
        QueryQueue.drain();

        // The local save still gives the model a key above 0 while queueing no event at all.
        assertTrue(client.getKeyValue() > 0);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "edi_messages_envoie_queue"));
    }

    @Test(expected = LMBSavingException.class)
    public void aModelThatFailsItsChecksIsNotSaved() throws Exception {
        try {
            ModelSaver.save(new fr.zalritia.core.model.MetaFilter.LMBConstructeur());
        } finally {
            // The finally block runs while the exception is still on its way, so the test checks
            // that nothing reached catalogue_marques and still expects LMBSavingException.
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "catalogue_marques"));
        }
    }
}
