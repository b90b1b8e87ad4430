/*
 * Serves client data from a per-profile SQLite database to bound callers through an
 * IRoverCashClient binder. onCreate puts the application context into CommonsCore when none is
 * stored there yet, and each bind creates a new IRoverCashServiceClientImpl that holds that
 * application context. Every query method follows the same path. It opens the profile's database
 * through LMBDatabase, builds an LMBSelect or LMBSelectById for one model class, and runs its
 * SQLite text through QueryExecutor. It then turns the returned row maps into model objects with
 * LMBQueryPoolExecutor.setToList or a map constructor. Client saves and updates also write an
 * LMBEvent into the same database, and every binder call is wrapped in traceIn/traceOut logging.
 */
package fr.zalritia.core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.LMBQueryPoolExecutor;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMCivilite;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.LMClientAchat;
import fr.zalritia.datas.model.LMClientCategorie;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.service.IRoverCashClient;

import java.util.HashMap;
import java.util.List;

public class RoverCashServiceClient extends Service {

    /**
     * Shared log tag for the service and its nested binder, so all their entries group under one
     * name.
     */
    private static final String TAG = "RoverCashServiceClient";

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LMBLog.i(TAG, "RoverCashServiceClient creation");

        // CommonsCore keeps one static context shared with other components, so a context already
        // stored there is kept and only an empty slot is filled.
        if(CommonsCore.getContext() == null) {
            LMBLog.d(TAG, "Setting application context in core");
            CommonsCore.setContext(getApplicationContext());
        }
    }

    /**
     * Return the communication channel to the service.
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to {@link Context#bindService
     *               Context.bindService}.
     * @return Return an IBinder through which clients can call on to the
     * service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LMBLog.i(TAG, "RoverCashServiceClient binded");
        // Each bind gets a fresh binder built with the application context rather than the Service
        // instance; asBinder hands back the Stub itself.
        return new IRoverCashServiceClientImpl(this.getApplicationContext()).asBinder();
    }

    /**
     * Being a static nested class, the binder keeps no reference to the enclosing Service;
     * mContext is its only per-instance state and is used only to open profile databases.
     */
    private static class IRoverCashServiceClientImpl extends IRoverCashClient.Stub {

        private Context mContext;
        /**
         * Copies LMBSelect's per-request limit, so getPageSize reports to callers the same value
         * the paged queries are built with.
         */
        private static final int PAGE_SIZE = LMBSelect.LIMIT_BY_REQUEST;

        public IRoverCashServiceClientImpl(Context context) {
            super();
            this.mContext = context;
        }

        @Override
        public List<LMClientCategorie> getAllClientCategories(LMBProfile profile) throws RemoteException {
            LMBLog.traceIn(TAG, "getAllClientCategories", profile);

            // The raw Class tells setToList which model type to build from each row map.
            Class cssType = LMClientCategorie.class;
            // With a null first argument and no where clause or page, the select covers the whole
            // category table.
            LMBSelect clientCategoriesSelect = new LMBSelect(null, LMClientCategorie.class);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, clientCategoriesSelect.toSqliteRequest());
            List<LMClientCategorie> clientCategories = LMBQueryPoolExecutor.setToList(cssType, result);

            LMBLog.traceOut(TAG, "getAllClientCategories", clientCategories, profile);

            return clientCategories;
        }

        @Override
        public LMClientCategorie getClientCategoryById(LMBProfile profile, long id) throws RemoteException {

            LMBLog.traceIn(TAG, "getClientCategoryById", profile, id);

            LMClientCategorie clientCategorie = null;
            LMBSelect clientCategorySelect = new LMBSelectById(null, LMClientCategorie.class, id);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            // rawSelectById gives a single row map or null when no row has this id; in the null
            // case the method returns null to the caller instead of a half-filled category.
            HashMap<String, Object> result = QueryExecutor.rawSelectById(db, clientCategorySelect.toSqliteRequest());

            if(result == null) {
                LMBLog.traceOut(TAG, "getClientCategoryById", null, profile, id);
            } else {
                // The model's map constructor reads the columns straight from the row map.
                clientCategorie = new LMClientCategorie(result);
                LMBLog.traceOut(TAG, "getClientCategoryById", clientCategorie, profile, id);
            }

            return clientCategorie;
        }

        @Override
        public List<LMCivilite> getAllCivilites(LMBProfile profile) throws RemoteException {
            LMBLog.traceIn(TAG, "getAllCivilites", profile);

            Class civiliteType = LMCivilite.class;
            LMBSelect civilitesSelect = new LMBSelect(null, LMCivilite.class);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, civilitesSelect.toSqliteRequest());
            List<LMCivilite> civilites = LMBQueryPoolExecutor.setToList(civiliteType, result);

            LMBLog.traceOut(TAG, "getAllCivilites", civilites, profile);

            return civilites;
        }

        @Override
        public LMCivilite getCiviliteById(LMBProfile profile, long id) throws RemoteException {
            LMBLog.traceIn(TAG, "getCiviliteById", profile, id);

            LMCivilite civilite = null;
            LMBSelect civiliteSelect = new LMBSelectById(null, LMCivilite.class, id);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            // Same lookup as for categories: a missing id yields null, otherwise the row map is
            // wrapped in an LMCivilite.
            HashMap<String, Object> result = QueryExecutor.rawSelectById(db, civiliteSelect.toSqliteRequest());
            if(result == null) {
                LMBLog.traceOut(TAG, "getCiviliteById", null, profile, id);
            } else {
                civilite = new LMCivilite(result);
                LMBLog.traceOut(TAG, "getCiviliteById", civilite, profile, id);
            }

            return civilite;
        }

        @Override
        public List<LMClient> getAllClients(LMBProfile profile, int page) throws RemoteException {
            LMBLog.traceIn(TAG, "getAllClients", profile, page);

            Class clientType = LMClient.class;

            // The page argument is handed to LMBSelect, which decides which slice of the client
            // table is read; callers can size their paging with getPageSize.
            LMBSelect clientsSelect = new LMBSelect(null, LMClient.class, page);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, clientsSelect.toSqliteRequest());
            List<LMClient> clients = LMBQueryPoolExecutor.setToList(clientType, result);

            LMBLog.traceOut(TAG, "getAllClients", clients, profile, page);

            return clients;
        }

        @Override
        public long saveClient(LMBProfile profile, LMClient client) {
            LMBLog.traceIn(TAG, "saveClient", profile, client);
            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            // The client row is inserted first and its returned id is what the caller gets back.
            // The CREATE event is then written with the profile and client, and its own insert
            // result is not checked, so the returned id reflects only the client insert.
            long id = QueryExecutor.insert(db, client);
            LMBEvent createClientEvent = new LMBEvent(LMBEvent.Type.CREATE, profile, client);
            QueryExecutor.insert(db, createClientEvent);
            LMBLog.traceOut(TAG, "saveClient", id, profile, client);
            return id;
        }

        @Override
        public boolean updateClient(LMBProfile profile, LMClient client) {
            LMBLog.traceIn(TAG, "updateClient", profile, client);
            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            // The boolean returned reflects only the client update; the UPDATE event below is
            // inserted whether or not that update succeeded.
            boolean result = QueryExecutor.update(db, client, false);
            LMBEvent updateClientEvent = new LMBEvent(LMBEvent.Type.UPDATE, profile, client);
            QueryExecutor.insert(db, updateClientEvent);
            LMBLog.traceOut(TAG, "updateClient", result, profile, client);
            return result;
        }

        @Override
        public long getCountOfClients(LMBProfile profile) throws RemoteException {
            LMBLog.traceIn(TAG, "getCountOfClients", profile);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();
            // A new, empty LMClient is passed so that getCountOf receives an instance of the type
            // to count; the count covers the table without any search filter.
            long result = QueryExecutor.getCountOf(db, new LMClient());
            LMBLog.traceOut(TAG, "getCountOfClients", result, profile);
            return result;
        }

        @Override
        public int getPageSize() throws RemoteException {
            // No database access is needed here, which is why no profile is taken.
            LMBLog.traceIn(TAG, "getPageSize");
            LMBLog.traceOut(TAG, "getPageSize", PAGE_SIZE);
            return PAGE_SIZE;
        }

        @Override
        public List<LMClient> searchClients(LMBProfile profile, SearchEngine searchEngine, int page) {
            LMBLog.traceIn(TAG, "searchClients", profile, searchEngine, page);

            Class clientType = LMClient.class;

            // The search engine's where clause is combined with the page in a single select; a
            // null searchEngine throws a NullPointerException before any database work.
            LMBSelect clientsSelect = new LMBSelect(null, LMClient.class, searchEngine.generateWhereClause(), page);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, clientsSelect.toSqliteRequest());
            List<LMClient> clients = LMBQueryPoolExecutor.setToList(clientType, result);

            LMBLog.traceOut(TAG, "searchClients", clients, profile, searchEngine, page);

            return clients;
        }

        @Override
        public String getPhotoPathForClient(LMBProfile profile, LMClient client) throws RemoteException {
            LMBLog.traceIn(TAG, "getPhotoPathForClient", profile, client);
            // The path is the external storage root, a slash and the name given by
            // ImageClientUtils for this client; the profile is used only for logging, and the
            // file's existence is not checked.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ImageClientUtils.getImageFileName(client);
            LMBLog.traceOut(TAG, "getPhotoPathForClient", path, profile, client);
            return path;
        }

        @Override
        public List<LMClientAchat> getClientAchatsFor(LMBProfile profile, LMClient client) throws RemoteException {
            LMBLog.traceIn(TAG, "getClientAchatsFor", profile, client);
            Class type = LMClientAchat.class;
            // The filter is built by string concatenation on the client's key, so a key of 42
            // gives the clause clients_achats.id_client=42; a null client throws before the query
            // runs.
            LMBSelect clientAchatsSelect = new LMBSelect(null, LMClientAchat.class, "clients_achats.id_client="+client.getKeyValue());

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, clientAchatsSelect.toSqliteRequest());
            // Each matching purchase row becomes an LMClientAchat in the order the query returns
            // them.
            List<LMClientAchat> clientAchats = LMBQueryPoolExecutor.setToList(type, result);

            LMBLog.traceOut(TAG, "getPhotoPathForClient", clientAchats, profile, client);

            return clientAchats;
        }
    }

}
