/*
 * Opens one SQLite database per adapter, lazily. The first call that needs it builds an
 * SQLiteOpenHelper from the config's name and version, and onCreate hands table creation back to
 * the config. All reads and writes go through the synchronized getDatabase, and closeDatabase
 * drops the helper under the same lock.
 */
package com.velvotro.android.phoenix.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the database that a PMDatabaseConfig describes and runs statements on it. Table names hold
 * "::", so they are quoted here. After closeDatabase the next call opens the database again.
 */
public class PMDatabaseAdapter {
	private final PMDatabaseConfig _config;
	private final Context _context;
	private SQLiteOpenHelper _helper;

	public PMDatabaseAdapter(Context context, PMDatabaseConfig config) {
		_context = context;
		_config = config;
	}

	public PMDatabaseConfig getConfig() {
		return _config;
	}

	private synchronized SQLiteDatabase getDatabase() {
		if (_helper == null) {
			_helper = new SQLiteOpenHelper(_context, _config.getName(), null, _config.getVersion()) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					_config.createFromConfig(db, _context);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		// getWritableDatabase opens the file once per helper and returns the same open database
		// afterwards.
		return _helper.getWritableDatabase();
	}

	private static String quote(String table) {
		return "'" + table + "'";
	}

	/**
	 * Returns a cursor on the first row, or null when no row matches.
	 */
	public Cursor query(String sql, String[] args) {
		Cursor cursor = getDatabase().rawQuery(sql, args);
		// An empty result is closed here. A non-null result is already on its first row, so
		// callers read it before moving, and they must close it.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	/**
	 * Returns the new row id, or a value below 0 when the row could not be inserted (it exists).
	 */
	public long insert(String table, ContentValues values) {
		return getDatabase().insert(quote(table), null, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return getDatabase().update(quote(table), values, where, args);
	}

	public int delete(String table, String where, String[] args) {
		return getDatabase().delete(quote(table), where, args);
	}

	/**
	 * Every table of the config, by name, as an array of its rows.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject tables = new JSONObject();
		// Each table becomes a key holding its rows; a table with no rows gets an empty array
		// rather than null.
		for (String table : _config.getTableNames()) {
			Cursor rows = query("SELECT * FROM " + quote(table), null);
			tables.put(table, rows == null ? new JSONArray() : PMStringHelper.cursorToJSON(rows));
		}
		return tables;
	}

	public void destroyDatabase() {
		// Opens the database if needed, so onCreate may run just before the config clears it.
		_config.destroyFromConfig(getDatabase());
	}

	public synchronized void closeDatabase() {
		if (_helper != null) {
			_helper.close();
			_helper = null;
		}
	}
}
