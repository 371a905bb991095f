/*
 * Describes the editorial SQLite database for the shared database utility: its name, version, dump
 * file name, eight table names, each table's key and column lists, and the SQL that builds and
 * clears the tables. Two static blocks fill the name list and the key and column maps once at
 * class load, and the getters hand those structures out directly. createFromConfig runs the eight
 * CREATE statements and then five statements loaded from string resources. destroyFromConfig
 * empties every table with DELETE but keeps the tables.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.utility.PMDatabaseConfig;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMEditorialDBConfig implements PMDatabaseConfig {
	/**
	 * File name returned by getDumpFilename; this class only reports it and never reads it.
	 */
	private static final String DATABASE_DUMP_FILENAME = "editorial_db.json";
	private static final String DATABASE_NAME = "editorial.db";
	/**
	 * Version reported through getVersion; nothing in this class compares it or migrates between
	 * versions.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * For each table, the key column names in the same order as that table's PRIMARY KEY clause
	 * below.
	 */
	private static Hashtable<String, ArrayList<String>> tablesPrimaryKey;
	private static Hashtable<String, ArrayList<String>> tablesColumns;

	/**
	 * Public and mutable, and getTableNames returns this same list, so a change by any caller is
	 * seen by every later caller. The section table comes first and video rights last.
	 */
	public static ArrayList<String> tableNames;
	static {
		tableNames = new ArrayList<String>();
		tableNames.add(tableNameConsts.SECTION_TABLE);
		tableNames.add(tableNameConsts.ARTICLE_TABLE);
		tableNames.add(tableNameConsts.VIDEO_TABLE);
		tableNames.add(tableNameConsts.GALLERY_TABLE);
		tableNames.add(tableNameConsts.CONTENT_OBJECT_TABLE);
		tableNames.add(tableNameConsts.IMAGE_META_TABLE);
		tableNames.add(tableNameConsts.EMBED_TABLE);
		tableNames.add(tableNameConsts.VIDEO_RIGHTS_TABLE);
	}

	static {
		ArrayList<String> newTable;
		tablesPrimaryKey = new Hashtable<String, ArrayList<String>>();

		// Article key
		newTable = new ArrayList<String>();
		// Matches PRIMARY KEY(_id, href) in the article CREATE statement; the gallery and video
		// keys use the same pair.
		newTable.add("_id");
		newTable.add("href");
		tablesPrimaryKey.put(tableNameConsts.ARTICLE_TABLE, newTable);

		//Video Rights key
		newTable = new ArrayList<String>();
		// A pair key lets one item hold several rights, while a repeated item and right pair is
		// rejected.
		newTable.add("itemId");
		newTable.add("videoRight");
		tablesPrimaryKey.put(tableNameConsts.VIDEO_RIGHTS_TABLE, newTable);
		
		// Gallery key
		newTable = new ArrayList<String>();
		newTable.add("_id");
		newTable.add("href");
		tablesPrimaryKey.put(tableNameConsts.GALLERY_TABLE, newTable);

		// Video key
		newTable = new ArrayList<String>();
		newTable.add("_id");
		newTable.add("href");
		tablesPrimaryKey.put(tableNameConsts.VIDEO_TABLE, newTable);

		// Content Object key
		newTable = new ArrayList<String>();
		newTable.add("itemId");
		newTable.add("ordinal");
		tablesPrimaryKey.put(tableNameConsts.CONTENT_OBJECT_TABLE, newTable);

		// Image Meta key
		newTable = new ArrayList<String>();
		// Image metadata is keyed by href alone, so a second row with the same href conflicts with
		// the first.
		newTable.add("href");
		tablesPrimaryKey.put(tableNameConsts.IMAGE_META_TABLE, newTable);

		// Embed key
		newTable = new ArrayList<String>();
		newTable.add("itemId");
		newTable.add("ordinal");
		// Three parts, so one content item ordinal can carry several embeds, told apart by
		// embedId.
		newTable.add("embedId");
		tablesPrimaryKey.put(tableNameConsts.EMBED_TABLE, newTable);

		// Section key
		newTable = new ArrayList<String>();
		// Keyed by both hrefs, so one resource can be listed under several sections, and each pair
		// occurs only once.
		newTable.add("sectionHref");
		newTable.add("resourceHref");
		tablesPrimaryKey.put(tableNameConsts.SECTION_TABLE, newTable);

		/** Tables columns **/
		tablesColumns = new Hashtable<String, ArrayList<String>>();

		// Article columns
		newTable = new ArrayList<String>();
		// Lists the same 13 columns as the article CREATE statement but in a different order:
		// ordinal follows type here, while it follows _id in the SQL. Keep the two in step when
		// adding a column.
		newTable.add("_id");
		newTable.add("ut");
		newTable.add("type");
		newTable.add("ordinal");
		newTable.add("title");
		newTable.add("summary");
		newTable.add("author");
		newTable.add("pubDate");
		newTable.add("href");
		newTable.add("link");
		newTable.add("thumb");
		newTable.add("primaryImage");
		newTable.add("read");
		tablesColumns.put(tableNameConsts.ARTICLE_TABLE, newTable);

		//Video Rights columns
		newTable = new ArrayList<String>();
		newTable.add("itemId");
		newTable.add("videoRight");
		tablesColumns.put(tableNameConsts.VIDEO_RIGHTS_TABLE, newTable);
		
		// Gallery columns
		newTable = new ArrayList<String>();
		// The article columns minus primaryImage, 12 in all.
		newTable.add("_id");
		newTable.add("ut");
		newTable.add("type");
		newTable.add("ordinal");
		newTable.add("title");
		newTable.add("summary");
		newTable.add("author");
		newTable.add("pubDate");
		newTable.add("href");
		newTable.add("link");
		newTable.add("thumb");
		newTable.add("read");
		tablesColumns.put(tableNameConsts.GALLERY_TABLE, newTable);

		// Video columns
		newTable = new ArrayList<String>();
		// Has length and mediaHref and no author, unlike the article and gallery lists.
		newTable.add("_id");
		newTable.add("ut");
		newTable.add("type");
		newTable.add("ordinal");
		newTable.add("title");
		newTable.add("summary");
		newTable.add("pubDate");
		newTable.add("length");
		newTable.add("mediaHref");
		newTable.add("link");
		newTable.add("href");
		newTable.add("thumb");
		newTable.add("read");
		tablesColumns.put(tableNameConsts.VIDEO_TABLE, newTable);

		// Content Object Columns
		newTable = new ArrayList<String>();
		// Holds 5 columns; data and type appear in the opposite order to the CREATE statement.
		newTable.add("itemId");
		newTable.add("ordinal");
		newTable.add("type");
		newTable.add("data");
		newTable.add("href");
		tablesColumns.put(tableNameConsts.CONTENT_OBJECT_TABLE, newTable);

		// Image Meta Columns
		newTable = new ArrayList<String>();
		newTable.add("href");
		newTable.add("title");
		newTable.add("caption");
		newTable.add("attribution");
		newTable.add("_id");
		tablesColumns.put(tableNameConsts.IMAGE_META_TABLE, newTable);

		// Embed Columns
		newTable = new ArrayList<String>();
		newTable.add("itemId");
		newTable.add("ordinal");
		newTable.add("embedId");
		newTable.add("href");
		tablesColumns.put(tableNameConsts.EMBED_TABLE, newTable);

		// Section Columns
		newTable = new ArrayList<String>();
		newTable.add("sectionHref");
		newTable.add("resourceHref");
		tablesColumns.put(tableNameConsts.SECTION_TABLE, newTable);
	}

	/**
	 * The table names contain "::", so each statement wraps the name in single quotes rather than
	 * using it bare.
	 */
	private static final String createTableEditorialArticle = "CREATE TABLE '" 
			+ tableNameConsts.ARTICLE_TABLE + "' ( _id TEXT NOT NULL,"
			+ "ordinal INTEGER," + "ut TEXT," + "type TEXT NOT NULL,"
			+ "href TEXT," + "title TEXT," + "summary TEXT,"
			+ "pubDate TEXT," + "author TEXT," + "link TEXT," + "thumb TEXT,"
			+ "primaryImage TEXT," // Href for primary image
			+ "read INTEGER," + "PRIMARY KEY(_id, href))";

	/**
	 * DELETE FROM removes the rows but leaves the table and its schema in place.
	 */
	private static final String destroyTableEditorialArticle = "DELETE FROM '"
			+ tableNameConsts.ARTICLE_TABLE + "'";

	private static final String createTableEditorialGallery = "CREATE TABLE '" 
			+ tableNameConsts.GALLERY_TABLE + "' ( _id TEXT NOT NULL,"
			+ "ordinal INTEGER," + "ut TEXT," + "type TEXT NOT NULL,"
			+ "href TEXT," + "title TEXT," + "summary TEXT,"
			+ "pubDate TEXT," + "author TEXT," + "link TEXT," + "thumb TEXT,"
			+ "read INTEGER," + "PRIMARY KEY(_id, href))";
	
	private static final String createTableEditorialVideoRights = "CREATE TABLE '" 
			+ tableNameConsts.VIDEO_RIGHTS_TABLE + "' (itemId TEXT NOT NULL,"
			+ "videoRight TEXT," + "PRIMARY KEY(itemId, videoRight))";
	
	
	private static final String destroyTableEditorialVideoRights = "DELETE FROM '"
			+ tableNameConsts.VIDEO_RIGHTS_TABLE + "'";
	
	private static final String destroyTableEditorialGallery = "DELETE FROM '"
			+ tableNameConsts.GALLERY_TABLE + "'";

	private static final String createTableEditorialVideo = "CREATE TABLE '"
			+ tableNameConsts.VIDEO_TABLE + "' ( _id TEXT NOT NULL,"
			+ "ordinal INTEGER," + "ut TEXT," + "type TEXT NOT NULL,"
			+ "href TEXT," + "title TEXT," + "summary TEXT,"
			+ "pubDate TEXT," + "length INTEGER,"
			+ "link TEXT," + "thumb TEXT,"
			+ "mediaHref TEXT,"
			+ "read INTEGER,"
			+ "PRIMARY KEY(_id, href))";

	private static final String destroyTableEditorialVideo = "DELETE FROM '"
			+ tableNameConsts.VIDEO_TABLE + "'";

	private static final String createTableEditorialContentObject = "CREATE TABLE '"
			+ tableNameConsts.CONTENT_OBJECT_TABLE
			+ "' (" + "itemId TEXT NOT NULL," + "ordinal INTEGER NOT NULL,"
			+ "data TEXT," + "type TEXT NOT NULL," + "href TEXT," + "PRIMARY"
			+ " KEY(itemId, ordinal))";

	private static final String destroyTableEditorialContentObject = "DELETE FROM '"
			+ tableNameConsts.CONTENT_OBJECT_TABLE + "'";

	/**
	 * Single-column key on href, which is also the only NOT NULL column.
	 */
	private static final String createTableImageData= "CREATE TABLE '"
			+ tableNameConsts.IMAGE_META_TABLE + "' (" 
			+ "href TEXT NOT NULL," // Href
			+ "title TEXT," // Title
			+ "caption TEXT," // Caption
			+ "attribution TEXT," // Attribution
			+ "_id TEXT,"
			+ "PRIMARY KEY(href))";
	private static final String destroyTableImageData = "DELETE FROM '"
			+ tableNameConsts.IMAGE_META_TABLE + "'";

	private static final String createTableEditorialEmbed = "CREATE TABLE '" 
			+ tableNameConsts.EMBED_TABLE + "' (" 
			+ "itemId TEXT NOT NULL," // Id of the content item for this embed
			+ "ordinal INTEGER NOT NULL," // Ordinal of the content
											// item for this embed
			+ "embedId TEXT NOT NULL," 	// Id of the embed itself
			// (so we can have two of the same
			// embed types on one content item)
			+ "href TEXT," // The Href to do an expand
			+ "PRIMARY KEY(itemId, ordinal, embedId))";

	private static final String destroyTableEditorialEmbed = "DELETE FROM '"
			+ tableNameConsts.EMBED_TABLE + "'";

	/**
	 * Stores only the link between a section and a resource. Deleting by sectionHref, as the
	 * deletion receiver does, removes every link for that section.
	 */
	private static final String createTableEditorialSection = "CREATE TABLE '" 
			+ tableNameConsts.SECTION_TABLE + "' (" 
			+ "sectionHref TEXT NOT NULL,"
			+ "resourceHref TEXT," 
			+ "PRIMARY KEY(sectionHref, resourceHref))";
	
	private static final String destroyTableEditorialSection = "DELETE FROM '"
			+ tableNameConsts.SECTION_TABLE + "'";

	@Override
	public String getName() {
		return DATABASE_NAME;
	}

	@Override
	public int getVersion() {
		return DATABASE_VERSION;
	}

	@Override
	public ArrayList<String> getTableNames() {
		return tableNames;
	}

	/**
	 * Returns the stored list itself, not a copy, or null when the name is not one of the eight
	 * tables, for example a name without the "editorial::" prefix.
	 */
	public ArrayList<String> getTablePrimaryKey(String tableName) {
		return tablesPrimaryKey.get(tableName);
	}

	/**
	 * Same lookup against tablesColumns, with the same null result for an unknown name.
	 */
	public ArrayList<String> getTableColumnsForTable(String tableName) {
		return tablesColumns.get(tableName);
	}

	@Override
	public String getDumpFilename() {
		return DATABASE_DUMP_FILENAME;
	}

	@Override
	public void createFromConfig(SQLiteDatabase db, Context context) {
		try {
			db.execSQL(createTableEditorialArticle);
			db.execSQL(createTableEditorialVideo);
			db.execSQL(createTableEditorialGallery);
			db.execSQL(createTableEditorialContentObject);
			db.execSQL(createTableEditorialVideoRights);
			db.execSQL(createTableImageData);
			db.execSQL(createTableEditorialEmbed);
			db.execSQL(createTableEditorialSection);

			// CascadeDeletes
			db.execSQL(context.getString(R.sqlquery.EditorialSectionCascadeDelete));
			db.execSQL(context.getString(R.sqlquery.EditorialArticleCascadeDelete));
			db.execSQL(context.getString(R.sqlquery.EditorialGalleryCascadeDelete));
			db.execSQL(context.getString(R.sqlquery.EditorialVideoCascadeDelete));
			db.execSQL(context.getString(R.sqlquery.EditorialImageCascadeDelete));

		} 

		catch (Exception e) {
			PMLog.e ("PMEditorialDatabaseConfig: Unable to create database!",e);
		}
	}

	@Override
	public void destroyFromConfig(SQLiteDatabase db) {
		try {
			db.execSQL(destroyTableEditorialArticle);
			db.execSQL(destroyTableEditorialVideo);
			db.execSQL(destroyTableEditorialGallery);
			db.execSQL(destroyTableEditorialContentObject);
			db.execSQL(destroyTableEditorialVideoRights);
			db.execSQL(destroyTableImageData);
			db.execSQL(destroyTableEditorialEmbed);
			db.execSQL(destroyTableEditorialSection);
		}

		catch (Exception e) {
			PMLog.e ("PMEditorialDatabaseConfig: Unable to destroy database!",e);
		}
	}

	public static final class tableNameConsts {
		/**
		 * Every name carries the "editorial::" prefix, which is why the SQL above quotes it.
		 */
		public static final String ARTICLE_TABLE = "editorial::article";
		public static final String VIDEO_RIGHTS_TABLE = "editorial::videoRights";
		public static final String VIDEO_TABLE = "editorial::video";
		public static final String GALLERY_TABLE = "editorial::gallery";
		public static final String CONTENT_OBJECT_TABLE = "editorial::contentObject"; 
		public static final String IMAGE_META_TABLE = "editorial::imageMeta";
		public static final String EMBED_TABLE = "editorial::embed";
		public static final String SECTION_TABLE = "editorial::section";
	}
}
