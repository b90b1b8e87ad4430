package fr.zalritia.core.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton qui gère les différentes bases de données SQLite fournis par les {@link fr.zalritia.datas.profile.RoverCashProfile}.
 */
public class LMBDatabase {

    /**
     * Passed to every SQLiteOpenHelper; schema changes come from the script versions stored in
     * shared preferences, not from this number, and onUpgrade does nothing.
     */
    private static final int DATABASE_VERSION = 1;

    // Singleton
    private final static LMBDatabase SGBD = new LMBDatabase();

    /**
     * Tampon de bases de données
     */
    private Map<String, LMBDatabaseHolder> databases = new HashMap<>(0);

    /**
     * Returns the eagerly created instance, so every caller shares one holder map.
     */
    public static LMBDatabase getInstance() {
        return SGBD;
    }

    // Constructeur à usage interne
    private LMBDatabase() {
    }

    /**
     * Retourne la base de données associée à ce profile, initialise la base si elle n'existe pas
     *
     * @param context
     * @param profile
     * @return La {@link LMBDatabaseHolder} liée au profil.
     */
    public LMBDatabaseHolder get(Context context, RoverCashProfile profile) {
        // Holders are cached by toUniqueId(); a miss creates and opens the database synchronously,
        // which also runs any pending version scripts, before the second lookup returns it.
        LMBDatabaseHolder database = databases.get(profile.toUniqueId());
        if (database == null) {
            init(context, profile);
            database = this.databases.get(profile.toUniqueId());
        }

        return database;
    }

    /**
     * Initialise la base de données liée à ce profile
     *
     * @param context
     * @param profile
     */
    public void init(Context context, RoverCashProfile profile) {
        // The file is named after the profile id, e.g. id "abc" gives "abc.db"; building the
        // holder opens the database at once and applies scripts, and any holder already stored for
        // the same id is replaced in the map.
        LMBDatabaseHolder database = new LMBDatabaseHolder(context, profile.toUniqueId() + ".db", null, DATABASE_VERSION);
        this.databases.put(profile.toUniqueId(), database);
    }

    /**
     * Appelle la méthode qui génère la base pour chaque profil fourni.
     *
     * @param context
     * @param profiles
     */
    public void init(Context context, List<RoverCashProfile> profiles) {
        // Clearing first means the map ends up holding exactly the listed profiles; holders for
        // profiles absent from the list are dropped from the map.
        databases.clear();
        for (RoverCashProfile profile : profiles) {
            init(context, profile);
        }
    }

    /**
     * Appelle la méthode qui génère la base pour chaque profil fourni.
     *
     * @param context
     * @param profiles
     *
     * @param onDatabasesCreatedListener callback executed when async task is finished
     */
    public void initAsync(Context context, List<RoverCashProfile> profiles, @Nullable OnDatabasesCreatedListener onDatabasesCreatedListener) {
        // Runs init(context, profiles) on the shared app executor; the listener, if given, is
        // called on the main thread once every listed profile's database has been opened.
        InitDatabasesAsyncTask task = new InitDatabasesAsyncTask(context, profiles, onDatabasesCreatedListener);
        task.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    /**
     *
     * De-allocate all the tables of the database and drops it
     *
     * @param context
     * @param profile
     */
    public void clear(Context context, RoverCashProfile profile){
        // get opens the database and creates it if needed, so clearing a profile that was never
        // opened first builds its database.
        SQLiteDatabase db = get(context, profile).database;
        LMBLog.i("LMBDatabase", "Clearing all data in the SQLiteDatabase " + profile.toUniqueId());
        // Lists every table from sqlite_master; android_metadata is kept because Android maintains
        // it for the database locale.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst())
            while (!c.isAfterLast()) {
                String tableName = c.getString(c.getColumnIndex("name"));
                if (!tableName.equals("android_metadata"))
                    try {
                        LMBLog.w("LMBDatabase", "DROP TABLE '" + tableName + "'");
                        db.execSQL("DROP TABLE '" + tableName + "'");
                    } catch (SQLException e) {
                        LMBLog.w("LMBDatabase", "Couldn't drop table " + tableName + " when clearing data");
                    }
                c.moveToNext();
            }
        c.close();

        LMBLog.i("LMBDatabase", "SQLiteDatabase cleared");

        // Removes the file itself and then the cached holder, so the next get builds a fresh one;
        // the version stored in shared preferences is left as it was, so only scripts newer than
        // it run on the recreated file.
        context.deleteDatabase(db.getPath());
        LMBLog.i("LMBDatabase", "SQLiteDatabase droped");

        databases.remove(profile.toUniqueId());
    }


    /**
     *
     * Opens a database and holds the instance
     */
    public static class LMBDatabaseHolder extends SQLiteOpenHelper {

        /**
         * Suffix of the shared preferences key: the database file name plus "$version", e.g.
         * "abc.db$version".
         */
        private final static String VERSION = "version";

        /**
         * Préfixe des fichiers de versionning de la BDD
         */
        private final static String DATABASE_RESOURCES = "/fr/zalritia/core/database/version/";

        /**
         * Indique la liste des versions de base de données maintenues par l'application
         */
        private final static String DATABASE_LMB_VERSIONNING = "/database.lmb";

        /**
         * Script versions in the order listed by the index resource, filled by
         * getListOfDBVersionningFiles.
         */
        private List<Integer> versionning;
        /**
         * Open script streams by version; a version whose script resource is missing has no entry,
         * and each stream is consumed and closed once executed.
         */
        private SparseArray<InputStream> mapping;

        /**
         * Writable connection opened in the constructor and handed out through get(...).database
         * and getDatabase().
         */
        private SQLiteDatabase database;

        public LMBDatabaseHolder(Context context, String name,
                                 SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            // SQLiteOpenHelper calls onCreate itself when the file is new; the explicit call after
            // it makes the script check run on every construction, and on that second pass the
            // version saved by the first pass makes already applied scripts be skipped.
            this.database = getWritableDatabase();
            onCreate(database);
        }

        public SQLiteDatabase getDatabase() {
            return database;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Rereads the index and reopens the script streams on each call, since executed
            // streams are closed; the stored version defaults to 0 when the key is absent, so a
            // first run applies every listed script.
            LMBLog.d("LMBDatabase", "onCreate - begin of versionning management");
            // Retrieve version infos from the current app
            getListOfDBVersionningFiles();

            // Retrieve the last version of the database for the current app instance
            SharedPreferences prefs = CommonsCore.getContext().getSharedPreferences(CommonsCore.getDefaultPrefsName(), Context.MODE_PRIVATE);
            int version = 0;
            if (prefs.contains(getDatabaseName() + "$" + VERSION)) {
                version = prefs.getInt(getDatabaseName() + "$" + VERSION, 0);
                LMBLog.i("LMBDatabase", "Last version of database retrieved is " + version);
            }
            if (version == 0){
                Log.w("LMBDatabase", "Could not retrieve the last version of the database");
            }

            // Append queries on db if needed
            manageVersionningStreams(version, db);
        }



        /**
         * Left empty: DATABASE_VERSION never changes, and upgrades happen through the scripts
         * applied in onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Rebuilds both collections; each line of the index must be one integer, and a missing
         * resource or an unparsable line, blank lines included, logs the error and returns before
         * any script stream is opened.
         */
        private void getListOfDBVersionningFiles(){
            versionning = new ArrayList<>();
            mapping = new SparseArray<>();
            try {
                InputStreamReader is = new InputStreamReader(LMBDatabase.class.getResourceAsStream(DATABASE_LMB_VERSIONNING));
                BufferedReader br = new BufferedReader(is);
                String read;
                int v;
                while ((read = br.readLine()) != null) {
                    v = Integer.parseInt(read.trim());
                    LMBLog.i("LMBDatabase", "Version retrieved : " + v);
                    versionning.add(v);
                }
            } catch (Exception e){
                LMBLog.e("LMBDatabase", "Error while reading database versionning index, aborting");
                LMBLog.exception("Exception", e.getMessage(), e);
                return;
            }
            for (Integer i : versionning){
                // Script path is the version folder plus "database-<v>.sql", e.g. version 3 reads
                // "/fr/zalritia/core/database/version/database-3.sql".
                InputStream is = LMBDatabase.class.getResourceAsStream(DATABASE_RESOURCES + "database-" + i + ".sql");
                if (is != null) {
                    mapping.put(i, is);
                    LMBLog.i("LMBDatabase", "Stream retrieved from database-" + i + ".sql resource file");
                }
                else {
                    LMBLog.e("LMBDatabase", "Couldn't retrieve stream from database-" + i + ".sql resource file");
                }
            }
        }

        /**
         * Walks the versions in index order and runs each one above lastVersion, which is not
         * raised inside the loop; e.g. stored 2 with index 1, 2, 3 runs only script 3. An
         * IOException is logged and the loop goes on to the next version.
         */
        private void manageVersionningStreams(int lastVersion, SQLiteDatabase db){
            for (Integer v : versionning){
                LMBLog.d("LMBDatabase", "Comparing app database version " + lastVersion + " to current version " + v);
                if (v > lastVersion){
                    LMBLog.i("LMBDatabase", "Current version " + v + " is higher than app db version " + lastVersion);
                    try {
                        executeVersionningStreams(v, db);
                    } catch (IOException e) {
                        LMBLog.exception("Exception", e.getMessage(), e);
                    }
                }
            }
        }

        private void executeVersionningStreams(int versionToExecute, SQLiteDatabase db) throws IOException {
            SharedPreferences prefs = CommonsCore.getContext().getSharedPreferences(CommonsCore.getDefaultPrefsName(), Context.MODE_PRIVATE);

            InputStream is = mapping.get(versionToExecute);
            LMBLog.i("LMBDatabase", "Executing script of version " + versionToExecute);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Statements may span lines: trimmed lines are joined with a space until the text ends
            // with ';', then run and reset, e.g. "CREATE TABLE t (" and "id INTEGER);" become
            // "CREATE TABLE t ( id INTEGER);". Text after the last ';' is never executed, and two
            // statements on one line are passed together to one execSQL call.
            StringBuilder requestBuilder = new StringBuilder("");
            int cpt = 0;
            // All statements of one script share a transaction, committed once the whole file has
            // been read.
            db.beginTransaction();
            while ((line = br.readLine()) != null) {
                requestBuilder.append(line.trim());
                if (requestBuilder.toString().endsWith(";")) {
                    db.execSQL(requestBuilder.toString());
                    cpt++;
                    requestBuilder = new StringBuilder("");
                } else {
                    requestBuilder.append(" ");
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            br.close();
            is.close();
            LMBLog.i("LMBDatabase", "Executed versionning V" + versionToExecute + " queries");
            LMBLog.i("LMBDatabase", cpt + " executed queries");
            // The saved version becomes this script's number, so later checks skip it and every
            // version at or below it.
            prefs.edit().putInt(getDatabaseName() + "$" + VERSION, versionToExecute).apply();
        }

    }


    /**
     * Receives the text built by fullDump, called on the dumper thread.
     */
    public interface FullDumpCallback {
        void onFullDumpCallback(String result);
    }

    /**
     * Liste les tables et leurs champs
     */
    public static void lightDumpToLog(SQLiteDatabase db) {
        // Splits the text from lightDump so that each table line and each column line is logged
        // separately.
        String[] dump = lightDump(db).split("\n");
        for(String line : dump) {
            LMBLog.d("LMBDatabase", line);
        }
    }

    /**
     * Liste les tables et leurs champs
     */
    public static String lightDump(SQLiteDatabase db) {
        StringBuilder result = new StringBuilder();
        String showTables = "SELECT name FROM sqlite_master WHERE type='table'";

        Cursor tables = db.rawQuery(showTables, null);
        while(tables.moveToNext()) {
            result.append("LtDump/table : ").append(tables.getString(0));
            result.append('\n');

            String showFields = "columns { ";
            Cursor columns = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null);
            if(columns.moveToFirst()) {
                do {
                    showFields += columns.getString(1)+" ";
                } while(columns.moveToNext());
            }
            columns.close();
            showFields += "}";
            result.append("LtDump/table : ").append(showFields);
            result.append('\n');
        }
        tables.close();

        return result.toString();
    }
    /**
     * Runs the dump on a new thread named DatabaseDumper; the callback is invoked on that thread,
     * not on the main thread.
     */
    public static void fullDump(final SQLiteDatabase db, final FullDumpCallback callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                fullDumpSynced(db, callback);
            }
        };

        Thread thread = new Thread(r);
        thread.setName("DatabaseDumper");
        thread.start();
    }
    /**
     * Liste les tables et leurs champs et dump entièrement la base de donnée (si non vide)
     */
    private static void fullDumpSynced(SQLiteDatabase db, FullDumpCallback callback){
        // Same layout as lightDump but with the "FlDump" prefix, followed by every row of each
        // table as written by DatabaseUtils.dumpCursor.
        StringBuilder result = new StringBuilder();
        String showTables = "SELECT name FROM sqlite_master WHERE type='table'";

        Cursor tables = db.rawQuery(showTables, null);
        while(tables.moveToNext()) {
            result.append("FlDump/table : ").append(tables.getString(0));
            result.append('\n');

            String showFields = "columns { ";
            Cursor columns = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null);
            if(columns.moveToFirst()) {
                do {
                    showFields += columns.getString(1)+" ";
                } while(columns.moveToNext());
            }
            columns.close();
            showFields += "}";
            result.append("FlDump/table : ").append(showFields);
            result.append('\n');

            Cursor table = db.rawQuery("SELECT * from " + tables.getString(0), null);
            try {
                // If dumping a table's rows throws, the loop moves straight on to the next table.
                DatabaseUtils.dumpCursor(table, result);
            } catch (Exception e) {
               continue;
            }
            table.close();
        }
        tables.close();

        callback.onFullDumpCallback(result.toString());
    }

    /**
     * Moves init(context, profiles) off the calling thread; onPostExecute runs on the main thread
     * and calls the optional listener.
     */
    private static class InitDatabasesAsyncTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private List<RoverCashProfile> profiles;
        private OnDatabasesCreatedListener listener;

        private InitDatabasesAsyncTask(Context context, List<RoverCashProfile> profiles, OnDatabasesCreatedListener listener) {
            this.context = context;
            this.profiles = profiles;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LMBDatabase.getInstance().init(context, profiles);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null) {
                listener.onDatabasesCreated();
            }
        }
    }

    public interface OnDatabasesCreatedListener {
        void onDatabasesCreated();
    }

}
