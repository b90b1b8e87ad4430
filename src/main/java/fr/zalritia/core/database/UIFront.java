/*
 * Synchronous reads returning models directly instead of through a callback queue. Each method
 * turns a request object into SQL, runs it through LMBQueryExecutor.rawSelect and maps the raw
 * rows to instances of the request's model class with LMBQueryPoolExecutor.setToList. A null
 * request SQL or an SQLiteException is not propagated: the list method returns an empty list and
 * the single-row method returns null.
 */
package fr.zalritia.core.database;

import android.database.sqlite.SQLiteException;

import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UIFront {

    private static final String TAG = "UIFront";

    public static <T extends LMBMetaModel> List<T> getListOf(LMBSimpleSelect request){
        String sqliteRequest = request.toSqliteRequest();
        List<T> result;
        if (sqliteRequest == null){
            LMBLog.d(TAG, "Request is null, calling onError");
            result = new ArrayList<>(0);
        } else {
            LMBLog.d(TAG, "Request to be executed : " + sqliteRequest);
            try {
                List<HashMap<String, Object>> rawList = LMBQueryExecutor.rawSelect(sqliteRequest);
                LMBLog.d(TAG, "Request succed with " + rawList.size() + " results");

                // The cast is unchecked; T is fixed by the caller and must match the class given
                // by getMetaModelClass.
                result = (List<T>) LMBQueryPoolExecutor.setToList(request.getMetaModelClass(), rawList);
            } catch (SQLiteException e){
                LMBLog.d(TAG, "Request has failed and return null");
                result = new ArrayList<>(0);
            }
        }
        return result;
    }

    public static <T extends LMBMetaModel> T getById(LMBSimpleSelectById request){
        String sqliteRequest = request.toSqliteRequest();
        T result;
        if (sqliteRequest == null){
            LMBLog.d(TAG, "Request is null, calling onError");
            result = null;
        } else {
            LMBLog.d(TAG, "Request to be executed : " + sqliteRequest);
            try {
                List<HashMap<String, Object>> rawList = LMBQueryExecutor.rawSelect(sqliteRequest);
                LMBLog.d(TAG, "Request succed");
                try {
                    // Only the first mapped model is kept; an empty result raises
                    // IndexOutOfBoundsException, which becomes a null return.
                    result = (T) LMBQueryPoolExecutor.setToList(request.getMetaModelClass(), rawList).get(0);
                } catch (IndexOutOfBoundsException e){
                    result = null;
                }
            } catch (SQLiteException e){
                LMBLog.d(TAG, "Request has failed and return null");
                result = null;
            }
        }
        return result;
    }
}
