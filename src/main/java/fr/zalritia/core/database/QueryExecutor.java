/*
 * Static helpers that run SQLite statements on a caller-supplied SQLiteDatabase, either raw SQL or
 * rows built from LMBCrud and LMBMetaModel objects. Single-object insert, update and delete write
 * the model's own row, addressed by its key column, then its extra rows in other tables, and call
 * the model's onSaved, onUpdated or onDeleted hook only when the main row was written. The raw
 * select methods turn cursor rows into maps from column name to string value. The bulk methods run
 * a whole list inside one transaction, and the model hooks get the same db so their writes join
 * it.
 */
package fr.zalritia.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBCrud;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class QueryExecutor {

	private static final String TAG = QueryExecutor.class.getSimpleName();

	/** Version "bas level" pour des requêtes hors contexte méta modèle. */

	public static void rawQuery(SQLiteDatabase db, String sql){
		LMBLog.d(TAG, "rawQuery : " +sql);
		// The statement's result is discarded; rawSelect and rawSelectById are the methods that
		// return rows.
		db.execSQL(sql);
	}

	public static long getCountOf(SQLiteDatabase db, LMBCrud model) {
		// A null where clause makes queryNumEntries count every row of the model's table.
		return getCountOf(db,model,null);
	}
	public static long getCountOf(SQLiteDatabase db, LMBCrud model,String where) {
		return DatabaseUtils.queryNumEntries(db, model.getSQLTable(),where);
	}

	public static long insert(SQLiteDatabase db, LMBCrud model) {
		String tableName=model.getSQLTable();
		ContentValues cv=model.getContentValues();
		LMBLog.d(TAG, "insert in "+tableName + " values "+cv);
		// db.insert returns -1 when the row can't be written, and that value is stored as the
		// model's key before the check below.
		long id=db.insert(tableName, null, cv);
		model.setKeyValue(id);

		// Extra rows are inserted whatever the main insert returned, and their own results are not
		// checked.
		List<LMBExtraInsert> extraInserts=model.getExtraInserts();
		for(int i=0,size=extraInserts.size();i<size;i++){
			LMBExtraInsert extraInsert=extraInserts.get(i);
			LMBLog.d(TAG, "extra insert in "+extraInsert.table + " values "+extraInsert.values);
			db.insert(extraInsert.table, null, extraInsert.values);
		}

		if(id != -1){
			model.onSaved(db,id);
		}else{
			LMBLog.w(TAG, "couldn't insert model in "+tableName + " with values "+cv);
		}
		return id;
	}

	public static boolean update(SQLiteDatabase db, LMBCrud model, boolean clearExtras) {
		boolean out;
		String tableName=model.getSQLTable();
		ContentValues cv=model.getContentValues();
		String keyName=model.getKeyName();
		long keyValue=model.getKeyValue();

		LMBLog.d(TAG, "update in "+tableName + " values "+cv+" where "+keyName+'='+keyValue);
		// The where clause is built inline from the key, e.g. key "id" with value 42 gives
		// "id=42"; rowAffected is the number of matched rows.
		int rowAffected=db.update(tableName, cv, keyName+'='+keyValue, null);

		// Gestion des extras (on supprime et on réinsert tout)
		if(clearExtras){
			// Holds the tables already cleared as ";table;" markers, so each extra table is
			// emptied only once, before its first insert. Extras for tables a, a, b give: delete
			// a, insert, insert (no second delete), delete b, insert, leaving ";a;;b;".
			String clearedTables="";
			List<LMBExtraUpdate> extraUpdates=model.getExtraUpdates();
			for(int i=0,size=extraUpdates.size();i<size;i++){
				LMBExtraUpdate extraUpdate=extraUpdates.get(i);
				LMBLog.d(TAG, "extra update in "+extraUpdate.table + " values "+extraUpdate.values);
				if(!clearedTables.contains(";" + extraUpdate.table + ";")){
					db.delete(extraUpdate.table, extraUpdate.getWhereClause(), null);
					clearedTables+=";"+extraUpdate.table+";";
				}
				db.insert(extraUpdate.table, null, extraUpdate.values);
			}
		}

		// The extras above have already been rewritten even when the main update matched no row;
		// only the hook depends on this result.
		out=rowAffected>0;

		if(out){
			model.onUpdated(db,clearExtras);
		}else{
			LMBLog.w(TAG, "couldn't update model in "+tableName + " with values "+cv + " where "+keyName+'='+keyValue);
		}
		return out;
	}

	public static boolean delete(SQLiteDatabase db, LMBCrud model) {
		boolean out;
		String tableName=model.getSQLTable();
		String keyName=model.getKeyName();
		long keyValue=model.getKeyValue();

		LMBLog.d(TAG, "delete in "+tableName + " where "+keyName+"="+keyValue);
		// The extra deletes below run whether or not this delete matched a row.
		int rowAffected=db.delete(tableName, keyName+"="+keyValue, null);

		// Gestion des extra
		List<LMBExtraDelete> extraUpdates=model.getExtraDeletes();
		for(int i=0,size=extraUpdates.size();i<size;i++){
			LMBExtraDelete extraDelete=extraUpdates.get(i);
			LMBLog.d(TAG, "extra delete in "+extraDelete.table + " values "+extraDelete.values);
			// Each extra is removed by its own key column and value, e.g. "model_id=42",
			// unqualified by table name.
			db.delete(extraDelete.table, extraDelete.extraKeyName+"="+extraDelete.extraKeyValue, null);
		}

		out=rowAffected>0;

		if(out){
			model.onDeleted(db);
		}else{
			LMBLog.w(TAG, "couldn't delete model in "+tableName + " where "+keyName+"="+keyValue);
		}
		return out;
	}

	public static HashMap<String, Object> rawSelectById(SQLiteDatabase db, String sql) {
		LMBLog.d(TAG, "rawSelectById : " + sql);
		// No bind arguments are used, so any values must already be written into sql.
		Cursor c=db.rawQuery(sql, new String[]{} );
		String[] columns=c.getColumnNames();
		int count=c.getColumnCount();

		HashMap<String, Object> out=new HashMap<>(count);

		// Only the first row is read and every column is fetched with getString whatever its
		// SQLite type; with no row the method returns null rather than an empty map.
		if(c.moveToFirst()){
			for(int i=0;i<count;i++){
				out.put(columns[i], c.getString(i));
			}
		}else{
			out=null;
		}
		c.close();

		return out;
	}

	public static List<HashMap<String, Object>> rawSelect(SQLiteDatabase db, String sql){
        List<HashMap<String, Object>> out;
		// A blank or null query is not sent to SQLite and yields an empty list.
		if (StringUtils.isBlank(sql)){
            LMBLog.e("QueryExecutor", "Blank query detected, aborting");
            out = new ArrayList<>(0);
        } else {
            LMBLog.d(TAG, "rawSelect : " + sql);
            Cursor c = db.rawQuery(sql, new String[]{});
            int size = c.getCount();
            LMBLog.d("QueryExecutor", "Executed query (" + size + " result(s)) : "+sql);

            if (size == 0) {// Aucun résultat
                out = new ArrayList<>(0);
                c.close();
            } else {
                out = new ArrayList<>(size);

                String[] columns = c.getColumnNames();
                int count = c.getColumnCount();

                // A fresh cursor sits before the first row, so moveToNext visits every row in
                // order, each becoming one map from column name to string value.
                while (c.moveToNext()) {
                    HashMap<String, Object> ligne = new HashMap<>(count);
                    for (int i = 0; i < count; i++) {
                        ligne.put(columns[i], c.getString(i));
                    }
                    out.add(ligne);
                }
                c.close();
            }
        }
		return out;
	}

	/** Version "haut level" : accepte un message en entrée*/

	public static List<Long> bulkInsert(SQLiteDatabase db, List<LMBMessageResult> crudList) {
		// The returned ids follow the order of crudList, with -1 for any row that couldn't be
		// inserted; onSaved is called for every entry with that id. An exception thrown anywhere
		// in the loop skips setTransactionSuccessful, so endTransaction rolls back every insert of
		// the batch.
		LMBLog.i(TAG, "bulk insert of "+crudList.size()+" crud objects");
		List<Long> ids = new ArrayList<Long>(crudList.size());
		db.beginTransaction();
		try{
			for(int i=0,size=crudList.size();i<size;i++){
				LMBMessageResult messageResult=crudList.get(i);
				LMBMetaModel crud=messageResult.getModel();
				Long id=db.insert(crud.getSQLTable(), null, crud.getContentValues());
				ids.add(id);
				crud.setKeyValue(id);

				List<LMBExtraInsert> extraInserts=crud.getExtraInserts();
				for(int e=0,eSize=extraInserts.size();e<eSize;e++){
					LMBExtraInsert extraInsert=extraInserts.get(e);
					db.insert(extraInsert.table, null, extraInsert.values);
				}
				crud.onSaved(db,id);
			}
			/*
			 * On déclare la transaction comme étant un succès afin que le
			 * commit soit effectué.
			 */
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}

		return ids;
	}

	public static void bulkExec(SQLiteDatabase db, List<String> sqlList) {
		// Blank strings are skipped. An SQLException from one statement is logged and swallowed,
		// so the remaining statements still run and the transaction is still marked successful,
		// committing the ones that succeeded.
		LMBLog.i(TAG, "bulk exec of "+sqlList.size()+" requests");
		db.beginTransaction();
		try{
			for(int i=0,size=sqlList.size();i<size;i++){
				String sql=sqlList.get(i);
				if(StringUtils.isNotBlank(sql)){
					try{
						db.execSQL(sql);
						LMBLog.i(TAG, "executed SQL transaction : "+sql);
					}catch(SQLException e){
						LMBLog.e(TAG, "couldn't execute raw SQL transaction : "+sql);
						LMBLog.exception(SQLException.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	public static void insertList(SQLiteDatabase db, List<LMBCrud> crudList) {
		// Unlike insert and bulkInsert, this writes only the main rows: it sets no key value and
		// inserts no extras, and onSaved receives the raw id, possibly -1.
		LMBLog.i(TAG, "insertion of "+crudList.size()+" objects");
		db.beginTransaction();
		try{
			for(int i=0,size=crudList.size();i<size;i++){
				LMBCrud crud=crudList.get(i);
				long id = db.insert(crud.getSQLTable(), null, crud.getContentValues());
				crud.onSaved(db,id);
			}
			/*
			 * On déclare la transaction comme étant un succès afin que le
			 * commit soit effectué.
			 */
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	public static void flagMessagesAsTraited(SQLiteDatabase db, List<LMBMessage> messages){
		LMBLog.i(TAG, "flagging of "+messages.size()+" message objects");
		// An empty list does nothing. Otherwise ids become a SQL list: keys 3 and 7 give "(3,7,"
		// and, after the trailing comma is dropped, "(3,7)".
		if(!messages.isEmpty()){
			StringBuilder ids=new StringBuilder("(");
			for(int i=0, size=messages.size();i<size;i++){
				LMBMessage message=messages.get(i);
				ids.append(message.getKeyValue());
				ids.append(",");
			}
			ids.deleteCharAt(ids.length()-1);
			ids.append(")");
			db.beginTransaction();
			try{
				// Table and key name come from the first message, so every message in the list
				// must belong to that table.
				db.execSQL("update "+messages.get(0).getSQLTable()+" set traited = '1' where "+messages.get(0).getKeyName()+" in "+ids.toString());
				db.setTransactionSuccessful();
			}catch(SQLiteException e){
				LMBLog.e(TAG, "Could not update messages as traited");
				LMBLog.exception("Exception", e.getMessage(), e);
			}finally{
				db.endTransaction();
			}
		}
	}

	public static void bulkUpdate(SQLiteDatabase db, List<LMBMessageResult> crudList) {
		LMBLog.i(TAG, "bulk update of "+crudList.size()+" crud objects");
		db.beginTransaction();
		try{
			for(int i=0,size=crudList.size();i<size;i++){
				LMBMessageResult messageResult=crudList.get(i);
				LMBMetaModel crud=messageResult.getModel();
				int rowAffected=db.update(crud.getSQLTable(), crud.getContentValues(), crud.getKeyName()+"="+crud.getKeyValue(), null);
				// A missing row or several matched rows are only logged; the entry is still
				// processed and its hook still called.
				if(rowAffected==0){
					LMBLog.w(TAG, "bulkUpdate couldn't update one entry : " + crud.getClass().getSimpleName());
					LMBLog.w(TAG, ""+crud.getAllDatas());
				}else if(rowAffected>1){
					LMBLog.w(TAG, "bulkUpdate updated more than one entry : " + crud.getClass().getSimpleName());
					LMBLog.w(TAG, ""+crud.getAllDatas());
				}

				// The message result type decides whether extras are replaced, using the same
				// clear-once-then-insert scheme as update.
				if(messageResult.getMessageResultType().mustClearExtras()){
					List<LMBExtraUpdate> extraUpdates=crud.getExtraUpdates();
					String clearedTables="";
					for(int e=0,eSize=extraUpdates.size();e<eSize;e++){
						LMBExtraUpdate extraUpdate=extraUpdates.get(e);
						if(!clearedTables.contains(";" + extraUpdate.table + ";")){
							db.delete(extraUpdate.table,extraUpdate.getWhereClause(),null);
							clearedTables+=";"+extraUpdate.table+";";
						}
						db.insert(extraUpdate.table, null, extraUpdate.values);
					}
				}
				crud.onUpdated(db,messageResult.getMessageResultType().mustClearExtras());
			}
			/*
			 * On déclare la transaction comme étant un succès afin que le
			 * commit soit effectué.
			 */
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	public static void bulkDelete(SQLiteDatabase db, List<LMBMessageResult> crudList) {
		LMBLog.i(TAG, "bulk delete of "+crudList.size()+" crud objects");
		db.beginTransaction();
		try{
			for(int i=0,size=crudList.size();i<size;i++){
				LMBMessageResult messageResult=crudList.get(i);
				LMBMetaModel crud=messageResult.getModel();
				int rowAffected=db.delete(crud.getSQLTable(), crud.getKeyName()+"="+crud.getKeyValue(), null);
				if(rowAffected==0){
					LMBLog.w(TAG, "bulkDelete couldn't delete one entry : " + crud.getClass().getSimpleName());
					LMBLog.w(TAG, ""+crud.getAllDatas());
				}else if(rowAffected>1){
					LMBLog.w(TAG, "bulkDelete deleted more than one entry : " + crud.getClass().getSimpleName());
					LMBLog.w(TAG, ""+crud.getAllDatas());
				}

				// Unlike delete, extras are removed only when the result type asks for it, and the
				// where clause is table-qualified, e.g. "t.model_id=5".
				if(messageResult.getMessageResultType().mustClearExtras()){
					List<LMBExtraDelete> extraDeletes=crud.getExtraDeletes();
					for(int e=0,eSize=extraDeletes.size();e<eSize;e++){
						LMBExtraDelete extraDelete=extraDeletes.get(e);
						db.delete(extraDelete.table, extraDelete.table+"."+extraDelete.extraKeyName+"="+extraDelete.extraKeyValue, null);
					}
				}
				crud.onDeleted(db);
			}
			/*
			 * On déclare la transaction comme étant un succès afin que le
			 * commit soit effectué.
			 */
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

}
