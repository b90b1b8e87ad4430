/*
 * Lazily created singleton that picks the SQLite database for a profile. For a profile matching
 * RoverCashProfile.DEMO_PROFILE it returns the shared demo database. For any other profile it
 * returns the database LMBDatabase gives for that profile together with the app context from
 * CommonsCore.
 */
package fr.zalritia.core.database;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.RoverCashProfile;

public class DatabaseMaster {

    private static DatabaseMaster SINGLETON;

    public static DatabaseMaster getInstance() {
        if(SINGLETON == null) {
            SINGLETON = new DatabaseMaster();
        }
        return SINGLETON;
    }

    private DatabaseMaster() {}

    /**
     * Returns null when no profile is active. For the demo profile it first hands the app context
     * to DemoDatabase if it has none, since DemoDatabase.getInstance builds nothing without a
     * context.
     */
    public SQLiteDatabase getActiveDatabase() {
        RoverCashProfile profile       = RoverCashConfig.Profiles.getActiveProfile();
        SQLiteDatabase   database;
        if(profile == null) {
            database      = null;
        }
        else if(profile.isSameAs(RoverCashProfile.DEMO_PROFILE)) {
            if(DemoDatabase.needLMBContext()) {
                DemoDatabase.setLMBContext(CommonsCore.getContext());
            }
            database      = DemoDatabase.getInstance().getDatabase();
        }
        else {
            LMBDatabase lmbDatabase = LMBDatabase.getInstance();
            database                = lmbDatabase.get(CommonsCore.getContext(),profile).getDatabase();
        }
        return database;
    }

    /**
     * Unlike getActiveDatabase, profile must not be null here, and the demo branch does not set
     * DemoDatabase's context first.
     */
    public SQLiteDatabase getDatabase(RoverCashProfile profile) {
        if (profile.isSameAs(RoverCashProfile.DEMO_PROFILE)) {
            return DemoDatabase.getInstance().getDatabase();
        } else {
            LMBDatabase lmbDatabase = LMBDatabase.getInstance();

            return lmbDatabase.get(CommonsCore.getContext(), profile).getDatabase();
        }
    }
}
