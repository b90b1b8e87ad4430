/*
 * Serves sales documents from a per-profile SQLite database to bound callers through an
 * IRoverCashDocument binder. Setup matches the client service: onCreate fills CommonsCore's shared
 * context only if it is empty, and each bind creates a fresh binder holding the application
 * context. saveDocument and deleteDocument write through QueryExecutor. Each of the four list
 * methods turns a SearchEngine where clause and a page number into an LMBSelect for one document
 * subtype, runs it on the profile's database, and maps the rows with
 * LMBQueryPoolExecutor.setToList. Unlike client writes, no LMBEvent is recorded for document
 * changes.
 */
package fr.zalritia.core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.LMBQueryPoolExecutor;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.document.LMBlc;
import fr.zalritia.datas.model.document.LMCommande;
import fr.zalritia.datas.model.document.LMDevis;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.query.SearchEngine;
import fr.zalritia.datas.service.IRoverCashDocument;

import java.util.HashMap;
import java.util.List;

public class RoverCashServiceDocument extends Service {

    private static final String TAG = "RoverCashServiceDocument";

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LMBLog.i(TAG, "RoverCashServiceDocument creation");

        // Only an empty CommonsCore context is filled, so one stored earlier by another component
        // stays in place.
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
        LMBLog.i(TAG, "RoverCashServiceDocument binded");
        // The Stub is itself a Binder, so it is returned directly; this gives the same object as
        // calling asBinder.
        return new IRoverCashServiceDocumentImpl(this.getApplicationContext());
    }

    private static class IRoverCashServiceDocumentImpl extends IRoverCashDocument.Stub {

        private Context mContext;
        private static final int PAGE_SIZE = LMBSelect.LIMIT_BY_REQUEST;

        public IRoverCashServiceDocumentImpl(Context context) {
            super();
            this.mContext = context;
        }

        @Override
        public long saveDocument(LMBProfile profile, LMDocument document) throws RemoteException {
            LMBLog.traceIn(TAG, "saveDocument", profile, document);
            long result;
            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            // A key of -1 means the document is inserted; otherwise it is updated and 1/0 reports success
            if(document.getKeyValue() == -1) {
                LMBLog.d(TAG, "saveDocument : inserting object");
                // On this path the caller receives insert's own return value, not the 1/0 flag of
                // the update path.
                result = QueryExecutor.insert(db, document);
            } else {
                LMBLog.d(TAG, "saveDocument : updating object");
                // The true flag passed to update here differs from the false used when updating
                // clients.
                result = QueryExecutor.update(db, document, true)?1:0;
            }

            LMBLog.traceOut(TAG, "saveDocument", result, profile, document);

            return result;
        }

        @Override
        public boolean deleteDocument(LMBProfile profile, LMDocument document) throws RemoteException {
            LMBLog.traceIn(TAG, "saveDocument", profile, document);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();
            // The delete result is returned unchanged, and nothing else is written to the
            // database.
            boolean result = QueryExecutor.delete(db, document);

            LMBLog.traceOut(TAG, "saveDocument", result, profile, document);

            return result;
        }

        @Override
        public List<LMVente> getVentes(LMBProfile profile, SearchEngine searchEngine, int page) {
            LMBLog.traceIn(TAG, "getVentes", profile, searchEngine, page);
            Class clazz = LMVente.class;

            // A null searchEngine throws a NullPointerException here, before the database is
            // opened; the where clause and page together limit which sales are read.
            LMBSelect clientsSelect = new LMBSelect(null, LMVente.class, searchEngine.generateWhereClause(), page);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();
            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, clientsSelect.toSqliteRequest());
            // The raw class picks the LMVente model for every row map that comes back.
            List<LMVente> objects = LMBQueryPoolExecutor.setToList(clazz, result);

            LMBLog.traceOut(TAG, "getVentes", objects, profile, searchEngine, page);

            return objects;
        }

        @Override
        public List<LMDevis> getDevis(LMBProfile profile, SearchEngine searchEngine, int page) {
            LMBLog.traceIn(TAG, "getDevis", profile, searchEngine, page);
            Class clazz = LMDevis.class;

            // The steps are the same as in getVentes; only the model class and therefore the table
            // queried change, here to quotes.
            LMBSelect clientsSelect = new LMBSelect(null, LMDevis.class, searchEngine.generateWhereClause(), page);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, clientsSelect.toSqliteRequest());
            List<LMDevis> objects = LMBQueryPoolExecutor.setToList(clazz, result);

            LMBLog.traceOut(TAG, "getDevis", objects, profile, searchEngine, page);

            return objects;
        }

        @Override
        public List<LMCommande> getCommandes(LMBProfile profile, SearchEngine searchEngine, int page) {
            LMBLog.traceIn(TAG, "getCommandes", profile, searchEngine, page);
            Class clazz = LMCommande.class;

            // The steps are the same as in getVentes, now for LMCommande rows filtered by the same
            // kind of where clause and page.
            LMBSelect clientsSelect = new LMBSelect(null, LMCommande.class, searchEngine.generateWhereClause(), page);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, clientsSelect.toSqliteRequest());
            List<LMCommande> objects = LMBQueryPoolExecutor.setToList(clazz, result);

            LMBLog.traceOut(TAG, "getCommandes", objects, profile, searchEngine, page);

            return objects;
        }

        @Override
        public List<LMBlc> getBlcs(LMBProfile profile, SearchEngine searchEngine, int page) {
            LMBLog.traceIn(TAG, "getBlcs", profile, searchEngine, page);
            Class clazz = LMBlc.class;

            // The steps are the same as in getVentes for LMBlc rows; the search engine must again
            // be non-null.
            LMBSelect clientsSelect = new LMBSelect(null, LMBlc.class, searchEngine.generateWhereClause(), page);

            SQLiteDatabase db = LMBDatabase.getInstance().get(mContext, profile).getDatabase();

            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(db, clientsSelect.toSqliteRequest());
            List<LMBlc> objects = LMBQueryPoolExecutor.setToList(clazz, result);

            LMBLog.traceOut(TAG, "getBlcs", objects, profile, searchEngine, page);
            return objects;
        }
    }

}
