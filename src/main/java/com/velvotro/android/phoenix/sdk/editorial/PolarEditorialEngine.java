/*
 * Singleton over the editorial database. It downloads section feeds, turns each JSON item into a
 * row for its type's table, and keeps a link table that ties sections to the items they list.
 * Writes go through save, which falls back from insert to an update by the table's primary key,
 * and PMSection reads back through hasSectionItems.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMStringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point to the editorial content: section feeds and the editorial database they fill.
 */
public class PolarEditorialEngine {
	private static PolarEditorialEngine _instance = null;

	private final Context _context;
	/**
	 * Describes the tables for the database adapter, and save and toRow read primary keys and
	 * columns from it.
	 */
	private final PMEditorialDBConfig _config = new PMEditorialDBConfig();
	private final PMDatabaseAdapter _db;

	private PolarEditorialEngine(Context context) {
		_context = context;
		_db = new PMDatabaseAdapter(context, _config);
	}

	public static void initialize(Context context) {
		_instance = new PolarEditorialEngine(context);
	}

	public static PolarEditorialEngine getInstance() {
		return _instance;
	}

	public PMDatabaseAdapter getDBAdapter() {
		return _db;
	}

	/**
	 * Inserts the row, or else updates the row with the same primary key.
	 */
	public void save(String table, ContentValues row) {
		if (_db.insert(table, row) >= 0)
			return;
		ArrayList<String> keys = _config.getTablePrimaryKey(table);
		StringBuilder where = new StringBuilder();
		String[] args = new String[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			where.append(i == 0 ? "" : " AND ").append(keys.get(i)).append(" = ?");
			args[i] = row.getAsString(keys.get(i));
		}
		_db.update(table, row, where.toString(), args);
	}

	/**
	 * The values of a JSON item for the table's columns; the item's "id" is the "_id" column.
	 */
	public ContentValues toRow(String table, JSONObject item) {
		ContentValues row = new ContentValues();
		for (String column : _config.getTableColumnsForTable(table)) {
			String key = column.equals(PMEditorialConstants.modelAttributes._ID) ? PMEditorialConstants.modelAttributes.ID : column;
			// Absent or JSON-null keys are left out of the row, so an update keeps those columns
			// as they were.
			if (item.has(key) && !item.isNull(key))
				row.put(column, item.optString(key));
		}
		return row;
	}

	public boolean hasSectionItems(String sectionHref) {
		Cursor links = _db.query(_context.getString(R.sqlquery.EditorialSectionLinks), new String[] { sectionHref });
		// The check is only whether query returned a cursor; no rows are read.
		if (links == null)
			return false;
		links.close();
		return true;
	}

	/**
	 * The section's stored items, in feed order, or null when it has none.
	 */
	public Cursor getSectionItems(String sectionHref) {
		return _db.query(_context.getString(R.sqlquery.EditorialSectionItems), new String[] { sectionHref });
	}

	/**
	 * Downloads a section feed (a JSON array of item summaries), stores each item in the table of
	 * its type, links them to the section and drops the links that the feed no longer has. Blocks:
	 * call it off the UI thread.
	 */
	public void fetchSectionFeed(String sectionHref, String feedUrl) throws Exception {
		// Blocks on the network, and a body that isn't a JSON array throws before anything is
		// written.
		JSONArray items = new JSONArray(PMStringHelper.inputStreamToString(PMNetworkUtils.networkGetJSON(feedUrl)));

		List<String> staleLinks = new ArrayList<String>();
		Cursor links = _db.query(_context.getString(R.sqlquery.EditorialSectionLinks), new String[] { sectionHref });
		if (links != null) {
			do {
				// Column 0 of the link query must be the resource href, because it is later
				// compared with each item's href.
				staleLinks.add(links.getString(0));
			} while (links.moveToNext());
			links.close();
		}

		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// An item of type story is saved to editorial::story.
			String table = "editorial::" + item.getString(PMEditorialConstants.modelAttributes.TYPE);
			ContentValues row = toRow(table, item);
			// The item's position in this feed.
			row.put(PMEditorialConstants.modelAttributes.ORDINAL, i);
			save(table, row);

			String href = item.getString(PMEditorialConstants.modelAttributes.HREF);
			ContentValues link = new ContentValues();
			link.put(PMEditorialConstants.modelAttributes.SECTION_HREF, sectionHref);
			link.put(PMEditorialConstants.modelAttributes.RESOURCE_HREF, href);
			// The insert result is ignored.
			_db.insert(PMEditorialDBConfig.tableNameConsts.SECTION_TABLE, link);
			// Removes one occurrence, so the link for this href is kept by the delete loop below.
			staleLinks.remove(href);
		}

		// Only link rows are deleted, and the item rows themselves stay. If an item throws midway,
		// the loop stops: earlier items stay written and no stale link is removed.
		for (String href : staleLinks)
			_db.delete(PMEditorialDBConfig.tableNameConsts.SECTION_TABLE, "sectionHref = ? AND resourceHref = ?",
					new String[] { sectionHref, href });
	}
}
