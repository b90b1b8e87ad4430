/*
 * Exercises RoverCashConfig.Profiles, where the demo profile and each added LMBProfile are tied to
 * their own SQLite file, exposed by DatabaseMaster as the active database after setProfileActive.
 * Before each test, setUp hands the test application to CommonsCore and DemoDatabase and calls
 * DemoDatabase.replace. The tests cover saving in the demo, switching between stored profiles,
 * removing one with an app restart, and the reset sequence of the configuration screen.
 */
package fr.zalritia.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.File;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A7, A11, A12, A13: profiles stored in the preferences, each on its own database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfilesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        DemoDatabase.setLMBContext(app);
        DemoDatabase.replace();
    }

    static LMBProfile newProfile() {
        // The random last argument makes every profile from this helper distinct. Two profiles
        // added in one test then get different toUniqueId values and database files.
        return new LMBProfile("http://localhost:8080", "CODE", "login", "pwd", 1, false, UUID.randomUUID().toString());
    }

    @Test
    public void theDemoProfileWorksOnItsOwnDatabase() throws Exception {
        RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);

        SQLiteDatabase db = DatabaseMaster.getInstance().getActiveDatabase();
        // The demo profile works on a file whose name ends with lmb_demo.db, apart from any stored
        // profile.
        assertTrue(db.getPath().endsWith("lmb_demo.db"));
        long demoClients = LMBQueryExecutor.getCountOf(new LMClient());
        assertTrue(demoClients > 0);

        LMBClient client = new LMBClient();
        client.setData("nom", "Martin");
        ModelSaver.save(client);
        // Saving one client through ModelSaver must raise the client count by exactly one over the
        // demo's starting rows.
        assertEquals(demoClients + 1, LMBQueryExecutor.getCountOf(new LMClient()));
        // the demo sends nothing to a back office
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "edi_messages_envoie_queue"));
    }

    @Test
    public void profilesAreStoredAndTheActiveOneSwitches() {
        LMBProfile first = newProfile();
        LMBProfile second = newProfile();
        RoverCashConfig.Profiles.addProfile(first);
        RoverCashConfig.Profiles.addProfile(second);

        RoverCashConfig.Profiles.setProfileActive(second);
        assertTrue(RoverCashConfig.Profiles.getActiveProfile().isSameAs(second));
        // The active database file is named after the profile's toUniqueId, so switching profiles
        // switches files.
        assertTrue(DatabaseMaster.getInstance().getActiveDatabase().getPath().endsWith(second.toUniqueId() + ".db"));

        RoverCashConfig.Profiles.setProfileActive(first);
        assertTrue(RoverCashConfig.Profiles.getActiveProfile().isSameAs(first));
        assertTrue(DatabaseMaster.getInstance().getActiveDatabase().getPath().endsWith(first.toUniqueId() + ".db"));
        // two stored profiles plus the demo one
        assertEquals(3, RoverCashConfig.Profiles.getAllProfiles(true).size());
        // Profiles are looked up by the same unique id that names their database.
        assertNotNull(RoverCashConfig.Profiles.getProfileById(second.toUniqueId()));
    }

    @Test
    public void removingAProfileDropsItsDatabaseAndRestartsTheApp() {
        LMBProfile profile = newProfile();
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);
        // The file path is kept before removal so its deletion can be checked once the profile is
        // gone.
        File dbFile = new File(DatabaseMaster.getInstance().getActiveDatabase().getPath());
        assertTrue(dbFile.exists());

        // Removal is expected to delete the database file, forget the profile, leave no active
        // profile and start an activity.
        RoverCashConfig.Profiles.removeProfileAndRestart(profile.toUniqueId(), app);

        assertFalse(dbFile.exists());
        assertNull(RoverCashConfig.Profiles.getProfileById(profile.toUniqueId()));
        assertNull(RoverCashConfig.Profiles.getActiveProfile());
        // Robolectric records started activities instead of launching them; the restart intent
        // must carry FLAG_ACTIVITY_CLEAR_TASK so the old task is closed.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void resettingClearsTheDemoAndProfileDatabasesAndTheStoredValues() {
        LMBProfile profile = newProfile();
        RoverCashConfig.Profiles.addProfile(profile);
        // Opening the profile's database through LMBDatabase.get creates its file, so the later
        // check that it no longer exists means something.
        File dbFile = new File(LMBDatabase.getInstance().get(app, profile).getDatabase().getPath());
        SQLiteDatabase demo = DemoDatabase.getInstance().getDatabase();

        // what the configuration screen's reset does with them
        DemoDatabase.clear(demo);
        for (RoverCashProfile stored : RoverCashConfig.Profiles.getAllProfiles(false)) {
            // getAllProfiles(false) leaves out the demo profile, which is why the demo database is
            // cleared on its own just above.
            LMBDatabase.getInstance().clear(app, stored);
        }
        new MappingManager().clearAllValues();

        // Only the android_metadata table that Android keeps may remain in the cleared demo
        // database.
        assertEquals(0, DatabaseUtils.queryNumEntries(demo, "sqlite_master", "type='table' and name<>'android_metadata'"));
        assertFalse(dbFile.exists());
        // Clearing every stored value also drops the list of stored profiles.
        assertTrue(RoverCashConfig.Profiles.getAllProfiles(false).isEmpty());
    }
}
