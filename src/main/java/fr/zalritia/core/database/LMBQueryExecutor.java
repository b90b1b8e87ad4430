/*
 * Static facade over QueryExecutor: every method looks up DatabaseMaster's active database at the
 * moment of the call and passes it, with the arguments unchanged, to the matching QueryExecutor
 * method, returning its result. Callers such as the worker thread of LMBQueryPoolExecutor use it
 * for inserts, updates, deletes and selects without holding a database reference.
 */
package fr.zalritia.core.database;

import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.datas.model.LMBCrud;

import java.util.HashMap;
import java.util.List;

/**
 * Execute les requêtes enregistrées sur la base de données.
 * Sert d'interface, les méthodes appellent {@link QueryExecutor} sur la base active.
 */
public class LMBQueryExecutor {

    /**
     * Because the database is resolved on each call, two calls made on either side of a change of
     * active database act on different databases.
     */
    public static List<Long> bulkInsert(List<LMBMessageResult> messagesResults) {
        return QueryExecutor.bulkInsert(DatabaseMaster.getInstance().getActiveDatabase(), messagesResults);
    }

    public static long getCountOf(LMBCrud metaModelType, String whereClause) {
        return QueryExecutor.getCountOf(DatabaseMaster.getInstance().getActiveDatabase(), metaModelType, whereClause);
    }

    public static long getCountOf(LMBCrud metaModelType) {
        return QueryExecutor.getCountOf(DatabaseMaster.getInstance().getActiveDatabase(), metaModelType);
    }

    public static void bulkExec(List<String> requestList){
        QueryExecutor.bulkExec(DatabaseMaster.getInstance().getActiveDatabase(), requestList);
    }

    public static void insertList(List<LMBCrud> objects) {
        QueryExecutor.insertList(DatabaseMaster.getInstance().getActiveDatabase(), objects);
    }

    public static void flagMessagesAsTraited(List<LMBMessage> traitedMessages) {
        QueryExecutor.flagMessagesAsTraited(DatabaseMaster.getInstance().getActiveDatabase(), traitedMessages);
    }

    public static void bulkUpdate(final List<LMBMessageResult> messagesResults) {
        QueryExecutor.bulkUpdate(DatabaseMaster.getInstance().getActiveDatabase(), messagesResults);
    }

    public static void bulkDelete(List<LMBMessageResult> messagesResults) {
        QueryExecutor.bulkDelete(DatabaseMaster.getInstance().getActiveDatabase(), messagesResults);
    }

    /**
     * Returns the long from QueryExecutor.insert as it is; the pool executor's insert queries
     * ignore it.
     */
    public static long saveInActiveDatabase(LMBCrud metaModelType){
        return QueryExecutor.insert(DatabaseMaster.getInstance().getActiveDatabase(), metaModelType);
    }

    /**
     * clearDatasAfter is forwarded untouched; the pool executor fills it from
     * LMBUpdate.hasToClearExtras().
     */
    public static boolean updateInActiveDatabase(LMBCrud metaModelType, boolean clearDatasAfter){
        return QueryExecutor.update(DatabaseMaster.getInstance().getActiveDatabase(), metaModelType, clearDatasAfter);
    }

    public static boolean deleteInActiveDatabase(LMBCrud metaModelType){
        return QueryExecutor.delete(DatabaseMaster.getInstance().getActiveDatabase(), metaModelType);
    }

    public static void rawQuery(String query){
        QueryExecutor.rawQuery(DatabaseMaster.getInstance().getActiveDatabase(), query);
    }

    public static HashMap<String, Object> rawSelectById(String query){
        return QueryExecutor.rawSelectById(DatabaseMaster.getInstance().getActiveDatabase(), query);
    }

    /**
     * The pool executor runs its select queries through here on its worker thread and turns the
     * returned rows into model objects on the main thread.
     */
    public static List<HashMap<String, Object>> rawSelect(String query) {
        return QueryExecutor.rawSelect(DatabaseMaster.getInstance().getActiveDatabase(), query);
    }

}
