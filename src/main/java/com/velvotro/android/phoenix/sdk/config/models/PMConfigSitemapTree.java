/*
 * Jackson binding for the sitemap JSON, plus the code that writes it to storage. save puts the
 * three version fields into the config preferences, then walks the section tree depth first. For
 * each node it upserts a section row and a driver row, with the node's parent id and its position
 * among siblings. Unknown JSON keys are ignored at every level, and the caller's id set is trimmed
 * as sections are seen.
 */
package com.velvotro.android.phoenix.sdk.config.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvotro.android.phoenix.sdk.config.PMConfigConstants.modelAttributes;
import com.velvotro.android.phoenix.sdk.config.PMConfigDBConfig;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The sitemap JSON: client version limits and the tree of sections, each with its driver.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PMConfigSitemapTree {
	@JsonProperty(modelAttributes.MIN_CLIENT_VERSION)
	public String minClientVersion;
	@JsonProperty(modelAttributes.LATEST_CLIENT_VERSION)
	public String latestClientVersion;
	@JsonProperty(modelAttributes.UPGRADE_CLIENT_URL)
	public String upgradeClientUrl;
	@JsonProperty(modelAttributes.SECTIONS)
	public List<Section> sections = new ArrayList<Section>();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Section {
		@JsonProperty(modelAttributes._ID)
		public int id;
		@JsonProperty(modelAttributes.NAME)
		public String name;
		@JsonProperty(modelAttributes.HREF)
		public String href;
		@JsonProperty(modelAttributes.ICON)
		public String icon;
		@JsonProperty(modelAttributes.DRIVER)
		public Driver driver;
		@JsonProperty(modelAttributes.SECTIONS)
		public List<Section> sections = new ArrayList<Section>();
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Driver {
		@JsonProperty(modelAttributes.TYPE)
		public String type;
		@JsonProperty(modelAttributes.VIEW)
		public String view;
		/**
		 * This and the other primitive fields are left false or 0 when their key is missing.
		 */
		@JsonProperty(modelAttributes.SHOW_DATE)
		public boolean showDate;
		@JsonProperty(modelAttributes.ITEMS_ON_COVER)
		public int itemsOnCover;
		@JsonProperty(modelAttributes.ITEMS_ON_MORE)
		public int itemsOnMore;
		@JsonProperty(modelAttributes.INBOX)
		public boolean inbox;
		@JsonProperty(modelAttributes.MORE)
		public boolean more;
		@JsonProperty(modelAttributes.SHARE)
		public boolean share;
		@JsonProperty(modelAttributes.CONTENT_HREF)
		public String contentHref;
		@JsonProperty(modelAttributes.SOURCE_PARAM)
		public String sourceParam;
		@JsonProperty(modelAttributes.SOURCE_TYPE)
		public String sourceType;
		@JsonProperty(modelAttributes.LAYOUT)
		public String layout;
		@JsonProperty(modelAttributes.URL)
		public String url;
	}

	/**
	 * Stores the client version limits in the config preferences and every section with its
	 * driver, inserting new rows and updating known ones. Each saved id is taken out of
	 * currentSectionIds, so that what is left there are the sections this sitemap dropped.
	 */
	public void save(Context context, Set<Integer> currentSectionIds) {
		SharedPreferences.Editor editor = PolarConfigEngine.getInstance().getPreferences().edit();
		editor.putString(modelAttributes.MIN_CLIENT_VERSION, minClientVersion);
		editor.putString(modelAttributes.LATEST_CLIENT_VERSION, latestClientVersion);
		editor.putString(modelAttributes.UPGRADE_CLIENT_URL, upgradeClientUrl);
		// commit writes synchronously, so the limits are stored before any section row.
		editor.commit();

		// Root sections get the parent id "0".
		saveSections(PolarConfigEngine.getInstance().getDBAdapter(), sections, "0", currentSectionIds);
	}

	private void saveSections(PMDatabaseAdapter db, List<Section> children, String parentId, Set<Integer> currentSectionIds) {
		// The ordinal is the position among siblings, restarting at 0 under each parent.
		for (int ordinal = 0; ordinal < children.size(); ordinal++) {
			Section section = children.get(ordinal);
			String id = Integer.toString(section.id);

			ContentValues row = new ContentValues();
			row.put(modelAttributes._ID, section.id);
			row.put(modelAttributes.NAME, section.name);
			row.put(modelAttributes.HREF, section.href);
			// section.driver must be present; a section without a driver object fails here with a
			// NullPointerException.
			row.put(modelAttributes.DRIVER_TYPE, section.driver.type);
			row.put(modelAttributes.PARENT, parentId);
			row.put(modelAttributes.ORDINAL, ordinal);
			row.put(modelAttributes.ICON, section.icon);
			upsert(db, PMConfigDBConfig.tableNameConsts.SECTION_MODEL_TABLE, row, id);

			Driver driver = section.driver;
			ContentValues driverRow = new ContentValues();
			// The driver row uses the section's id as its own.
			driverRow.put(modelAttributes._ID, section.id);
			driverRow.put(modelAttributes.TYPE, driver.type);
			driverRow.put(modelAttributes.VIEW, driver.view);
			// Booleans are stored as 1 or 0, which PMDriver reads back with getInt.
			driverRow.put(modelAttributes.SHOW_DATE, driver.showDate);
			driverRow.put(modelAttributes.ITEMS_ON_COVER, driver.itemsOnCover);
			driverRow.put(modelAttributes.ITEMS_ON_MORE, driver.itemsOnMore);
			driverRow.put(modelAttributes.INBOX, driver.inbox);
			driverRow.put(modelAttributes.MORE, driver.more);
			driverRow.put(modelAttributes.SHARE, driver.share);
			driverRow.put(modelAttributes.CONTENT_HREF, driver.contentHref);
			driverRow.put(modelAttributes.SOURCE_PARAM, driver.sourceParam);
			driverRow.put(modelAttributes.SOURCE_TYPE, driver.sourceType);
			driverRow.put(modelAttributes.LAYOUT, driver.layout);
			driverRow.put(modelAttributes.URL, driver.url);
			upsert(db, PMConfigDBConfig.tableNameConsts.DRIVER_TABLE, driverRow, id);

			// section.id is boxed to an Integer, so this is Set.remove(Object) and drops that id;
			// ids not in the set are ignored.
			currentSectionIds.remove(section.id);
			// Children are saved depth first, after their parent's own rows. Example: root 7 with
			// child 9 writes 7 with parent "0" and ordinal 0, then 9 with parent "7" and ordinal
			// 0.
			saveSections(db, section.sections, id, currentSectionIds);
		}
	}

	private static void upsert(PMDatabaseAdapter db, String table, ContentValues row, String id) {
		// A negative result from insert turns this into an update of the row with this _id, and
		// the update's result isn't checked.
		if (db.insert(table, row) < 0)
			db.update(table, row, "_id = ?", new String[] { id });
	}
}
