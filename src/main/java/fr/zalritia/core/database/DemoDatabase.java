/*
 * Holds one lazily opened demo SQLite database whose schema and data come from an SQL script
 * bundled as a class-path resource. setLMBContext must be called before create, replace or
 * getInstance, since without a context they build nothing. Building the holder opens the database
 * for writing and then runs onCreate itself. onCreate loads the script when the
 * APP_DATABASE_DEMO_STATUS configuration flag is false or the stored version is below
 * DATABASE_VERSION, then sets the flag. clear drops the tables, resets the flag and forgets both
 * the holder and the context.
 */
package fr.zalritia.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.LMBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DemoDatabase {

	/**
	 * Context used to open the demo database. clear sets it back to null, so it must be set again
	 * before the next build.
	 */
	private static Context CONTEXT;

	public static boolean needLMBContext() {
		return (CONTEXT == null);
	}

	public static void setLMBContext(Context context) {
		CONTEXT = context;
	}


	private static DemoDatabaseHolder DATABASE;

	private static final String DATABASE_NAME = "lmb_demo.db";
	/**
	 * Passed to SQLiteOpenHelper, which runs onUpgrade when the stored file has an older version.
	 */
	private static final int DATABASE_VERSION = 13;

	public static class DemoDatabaseHolder extends SQLiteOpenHelper {

		private static final String DATABASE_RESOURCES = "/fr/zalritia/core/database/";
		private static final String DATABASE_FILENAME  = "database-demo.sql";

		private SQLiteDatabase database;

		public DemoDatabaseHolder(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			database = getWritableDatabase();
			// getWritableDatabase runs onCreate only for a new file. Calling it again here makes
			// the flag check run on every build, now with the database field set.
			onCreate(database);
		}

		public SQLiteDatabase getDatabase() {
			return database;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A true result means the demo script has already been loaded.
			boolean app_database_demo_status = new MappingManager().getVariableValue(RoverCashConfig.Variables.APP_DATABASE_DEMO_STATUS)? true : false;
			LMBLog.d("DemoDatabase", "onCreate - app database demo status is " + app_database_demo_status);
			// Loads when the flag is false, or when the opened database reports a version below
			// 13. During the helper's own onCreate call the database field is still null, so only
			// the flag counts.
			if (!app_database_demo_status || (getDatabase() != null && getDatabase().getVersion() < DATABASE_VERSION)) {
				LMBLog.d("DemoDatabase", "onCreate - creation of demo database");
				try {
					executeDemoSQLFile(db);
					// The flag is set only after the whole script has run. On an IOException or
					// SQLException it stays false, so a later onCreate loads the script again.
					new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_DATABASE_DEMO_STATUS, true);
				}
				catch (IOException | SQLException e) {
					LMBLog.exception("Exception", e.getMessage(), e);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drop existing tables in database
			try {
				// clear also sets the flag to false and nulls DATABASE and CONTEXT, so the
				// onCreate below reloads the script.
				clear(db);
			}
			catch (Exception e) {
				LMBLog.exception("Exception", e.getMessage(), e);
			}
			// Recreate the demo database
			try {
				onCreate(db);
			}
			catch (Exception e) {
				LMBLog.exception("Exception", e.getMessage(), e);
			}
		}

		/**
		 * Joins trimmed lines with single spaces until a trimmed line ends with ';', then runs the
		 * gathered statement. For example, the lines "CREATE TABLE t (" and "id INTEGER);" run as
		 * "CREATE TABLE t ( id INTEGER);". All statements share one transaction.
		 */
		private void executeDemoSQLFile(SQLiteDatabase db) throws IOException, SQLException {
			InputStream is = DemoDatabase.class.getResourceAsStream(DATABASE_RESOURCES + DATABASE_FILENAME);
			LMBLog.i("DemoDatabase", "Reading " + DATABASE_FILENAME + " file");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			StringBuilder requestBuilder = new StringBuilder("");
			int cpt = 0;
			db.beginTransaction();
			while ((line = br.readLine()) != null) {
				requestBuilder.append(line.trim());
				String request = requestBuilder.toString();
				if(request.endsWith(";")) {
					db.execSQL(request);
					cpt++;
					requestBuilder = new StringBuilder("");
				}
				else {
					requestBuilder.append(" ");
				}
			}
			// Marking success before endTransaction commits the statements; without this step
			// endTransaction would roll them back.
			db.setTransactionSuccessful();
			db.endTransaction();
			LMBLog.i("DemoDatabase", cpt + " executed queries");
		}
	}

	public static void create() {
		// Does nothing without a context or when a holder already exists.
		if (CONTEXT != null && DATABASE == null) {
			DATABASE = new DemoDatabaseHolder(CONTEXT, DATABASE_NAME, null, DATABASE_VERSION);
		}
	}

	/**
	 * Unlike create, this always builds a new holder when a context is set, which reruns
	 * onCreate's flag check.
	 */
	public static void replace() {
		if (CONTEXT != null) {
			DATABASE = new DemoDatabaseHolder(CONTEXT, DATABASE_NAME, null, DATABASE_VERSION);
		}
	}

	public static DemoDatabaseHolder getInstance() {
		if(CONTEXT != null && DATABASE == null) {
			DATABASE = new DemoDatabaseHolder(CONTEXT, DATABASE_NAME, null, DATABASE_VERSION);
		}
		return DATABASE;
	}

	/**
	 * Drops every table listed in sqlite_master except android_metadata, logging any table that
	 * fails to drop, then sets the status flag to false. Both static fields are reset even if the
	 * table listing fails.
	 */
	public static void clear(SQLiteDatabase demoDatabase) {
		LMBLog.i("DemoDatabase", "Clearing all data in the SQLiteDatabase");
		try {
			// Iterate through all the tables and drop them
			Cursor c = demoDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
			if (c.moveToFirst()) {
				while ( !c.isAfterLast() ) {
					String tableName = c.getString(c.getColumnIndex("name"));
					// Do not drop the Android metadata
					if (!tableName.equals("android_metadata")) {
						try {
							demoDatabase.execSQL("DROP TABLE '" + tableName + "'");
						}
						catch (SQLException e) {
							LMBLog.w("DemoDatabase", "Couldn't drop table " + tableName + " when clearing data");
						}
					}
					c.moveToNext();
				}
			}

			LMBLog.i("DemoDatabase", "SQLiteDatabase cleared");

			c.close();

			new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_DATABASE_DEMO_STATUS, false);
		}
		catch (SQLiteException e) {
			LMBLog.exception("Exception", e.getMessage(), e);
		}
        DATABASE = null;
        CONTEXT = null;
	}

	public static void lightDump(SQLiteDatabase db) {
		String showTables = "SELECT name FROM sqlite_master WHERE type='table'";
		Cursor tables = db.rawQuery(showTables, null);

		while (tables.moveToNext()) {
			LMBLog.d("DemoDatabase", "LtDump/table : " + tables.getString(0));

			String columnNames = "columns { ";
			Cursor columns = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null);

			if (columns.moveToFirst()) {
				do {
					columnNames += columns.getString(1) + " ";
				} while(columns.moveToNext());
			}
			columns.close();
			columnNames += "}";
			LMBLog.d("DemoDatabase", "LtDump/table : " + columnNames);
		}
		tables.close();
	}

}
