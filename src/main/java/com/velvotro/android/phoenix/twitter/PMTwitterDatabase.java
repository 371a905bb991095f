/*
 * Keeps downloaded tweets in their own SQLite database, in one table whose rows are keyed by
 * section id and ordinal. initialize must run before getInstance returns anything but null. It
 * builds a PMDatabaseAdapter that calls back into this config to create the table on first open.
 * fetchTweets downloads a timeline and rewrites one section's rows, getTweets reads them back in
 * download order, and clearTweets empties the table for every section.
 */
package com.velvotro.android.phoenix.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMDatabaseConfig;
import com.velvotro.android.phoenix.utility.PMStringHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tweets of the Twitter sections, by section id, in their own database.
 */
public class PMTwitterDatabase implements PMDatabaseConfig {
	private static final String TABLE = "twitter::tweet";
	private static PMTwitterDatabase _instance = null;
	private final PMDatabaseAdapter _db;

	private PMTwitterDatabase(Context context) {
		_db = new PMDatabaseAdapter(context, this);
	}

	public static void initialize(Context context) {
		_instance = new PMTwitterDatabase(context);
	}

	public static PMTwitterDatabase getInstance() {
		return _instance;
	}

	public void createFromConfig(SQLiteDatabase db, Context context) {
		// Runs only when the database file is first created; the table name holds "::", so it is
		// quoted.
		db.execSQL("CREATE TABLE '" + TABLE + "' (sectionId INTEGER NOT NULL, ordinal INTEGER NOT NULL, author TEXT, text TEXT, created TEXT)");
	}

	public void destroyFromConfig(SQLiteDatabase db) {
		// Deletes the rows but keeps the table, so clearTweets leaves an empty table ready for the
		// next fetch.
		db.execSQL("DELETE FROM '" + TABLE + "'");
	}

	public String getName() {
		return "twitter.db";
	}

	public int getVersion() {
		return 1;
	}

	public String getDumpFilename() {
		return "twitter_db.json";
	}

	public ArrayList<String> getTableNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add(TABLE);
		return names;
	}

	public void clearTweets() {
		_db.destroyDatabase();
	}

	public void closeDatabase() {
		_db.closeDatabase();
	}

	public boolean hasTweets(int sectionId) {
		// getTweets gives null when there are no rows, so a non-null cursor means at least one
		// tweet; it is closed at once because only its existence matters.
		Cursor tweets = getTweets(sectionId);
		if (tweets == null)
			return false;
		tweets.close();
		return true;
	}

	/**
	 * The section's tweets (author, text, time) in timeline order, or null when it has none.
	 */
	public Cursor getTweets(int sectionId) {
		// rowid is exposed as _id because the SimpleCursorAdapter that PMViewBuilder builds on
		// this cursor needs that column.
		return _db.query("SELECT rowid AS _id, author, text, created FROM '" + TABLE + "' WHERE sectionId = ? ORDER BY ordinal",
				new String[] { Integer.toString(sectionId) });
	}

	/**
	 * Downloads the driver's timeline (its url, with its source type and parameter) and replaces
	 * the section's tweets with it. Blocks: call it off the UI thread.
	 */
	public void fetchTweets(int sectionId, PMDriver driver) throws Exception {
		String url = Uri.parse(driver.getUrl()).buildUpon()
				.appendQueryParameter("source_type", driver.getSourceType())
				.appendQueryParameter("source_param", driver.getSourceParam()).build().toString();
		JSONArray tweets = new JSONArray(PMStringHelper.inputStreamToString(PMNetworkUtils.networkGetJSON(url)));

		String[] section = new String[] { Integer.toString(sectionId) };
		// The old rows go first, so the section then holds exactly the new timeline; an empty
		// array leaves it with no tweets.
		_db.delete(TABLE, "sectionId = ?", section);
		for (int i = 0; i < tweets.length(); i++) {
			JSONObject tweet = tweets.getJSONObject(i);
			ContentValues row = new ContentValues();
			row.put("sectionId", sectionId);
			row.put("ordinal", i);
			row.put("author", tweet.optString("author"));
			row.put("text", tweet.optString("text"));
			row.put("created", PMStringHelper.getDate(tweet.optString("created"), true));
			_db.insert(TABLE, row);
		}
	}
}
