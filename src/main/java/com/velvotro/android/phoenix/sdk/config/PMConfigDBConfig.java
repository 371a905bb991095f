/*
 * Describes the SQLite config database to a generic database helper: its file name, version, dump
 * file name, a list of table names, and the SQL that builds or empties it. createFromConfig runs
 * six CREATE TABLE statements and then five trigger statements loaded from string resources, in
 * that order, so the tables exist before any trigger statement runs. destroyFromConfig empties the
 * same six tables with DELETE, which leaves the schema and triggers in place. The getters return
 * static constants and one static list shared by every instance.
 */
package com.velvotro.android.phoenix.sdk.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.utility.PMDatabaseConfig;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;

public class PMConfigDBConfig implements PMDatabaseConfig {

  // Name of the SQLite database file (should always end in extension "db")
  private static final String DATABASE_NAME = "config.db";

  // Current version of the database
  private static final int DATABASE_VERSION = 1;

  // Contains list of table names defined by this config
  public static ArrayList<String> tableNames;

  /** Database Schema Definition Version 1 ********************************/
  private static final String createTableConfigSection =
      "CREATE TABLE 'config::section' (_id INTEGER NOT NULL,name TEXT,href TEXT,driver_type TEXT,_parent TEXT,_ordinal INTEGER,icon TEXT,PRIMARY KEY (_id))";

  /**
   * Driver rows are keyed by _id, and type is the only other column that must be given on insert.
   */
  private static final String createTableConfigDriver =
      "CREATE TABLE 'config::driver' (_id INTEGER NOT NULL,type TEXT NOT NULL,view TEXT,showDate INTEGER,itemsOnCover INTEGER,itemsOnMore INTEGER,inbox INTEGER,more INTEGER,share INTEGER,contentHref TEXT,source_param TEXT,source_type TEXT,layout TEXT,url TEXT,PRIMARY KEY (_id))";

  /**
   * Keyed by name alone, so inserting a second placement with the same name fails with a
   * constraint error unless the insert uses a conflict clause.
   */
  private static final String createTableConfigAdSpecialPlacements =
      "CREATE TABLE 'config::ad::specialPlacements' (name TEXT NOT NULL,driverId INTEGER NOT NULL,PRIMARY KEY (name))";

  /**
   * The composite key allows at most one row per (sectionId, location) pair, so a section can hold
   * one row for each distinct location value.
   */
  private static final String createTableConfigAdSectionPlacements =
      "CREATE TABLE 'config::ad::sectionPlacements' (sectionId TEXT NOT NULL,location TEXT NOT NULL,driverId INTEGER NOT NULL,PRIMARY KEY (sectionId, location))";

  /**
   * Unlike the other tables, _id here is declared inline as INTEGER PRIMARY KEY, which makes it
   * SQLite's rowid alias, so an insert without an _id is given the next rowid automatically.
   */
  private static final String createTableConfigAdDrivers =
      "CREATE TABLE 'config::ad::driver' (_id INTEGER PRIMARY KEY,sectionId TEXT,location TEXT,name TEXT,type TEXT NOT NULL,site TEXT,zone TEXT,adUnitId TEXT,key TEXT,hasKeywords INTEGER)";

  /**
   * The composite key on (driverId, keyword) lets the same keyword appear under many drivers, but
   * only once per driver.
   */
  private static final String createTableConfigAdKeyword =
      "CREATE TABLE 'config::ad::keyword' (driverId INTEGER NOT NULL,keyword TEXT NOT NULL,PRIMARY KEY (driverId, keyword))";

  /** Data Destruction Routines *******************************************/
  private static final String destroyTableConfigSection = "DELETE FROM 'config::section'";
  private static final String destroyTableConfigDriver = "DELETE FROM 'config::driver'";
  private static final String destroyTableConfigAdSpecialPlacements =
      "DELETE FROM 'config::ad::specialPlacements'";
  private static final String destroyTableConfigAdSectionPlacements =
      "DELETE FROM 'config::ad::sectionPlacements'";
  private static final String destroyTableConfigAdDrivers = "DELETE FROM 'config::ad::driver'";
  private static final String destroyTableConfigAdKeyword = "DELETE FROM 'config::ad::keyword'";

  /**
   * Returned by getDumpFilename; this class does not read or write the file itself.
   */
  private static final String DATABASE_DUMP_FILENAME = "config_db.json";

  /**
   * These names must match the ones quoted in the CREATE and DELETE statements above, because
   * other classes such as PMConfigSitemapTask pass them to delete by table name.
   */
  public static final class tableNameConsts {
    public static final String SECTION_MODEL_TABLE        			= "config::section";
    public static final String DRIVER_TABLE                     = "config::driver";
    public static final String AD_SPECIAL_PLACEMENTS            = "config::ad::specialPlacements";
    public static final String AD_SECTION_PLACEMENTS            = "config::ad::sectionPlacements";
    public static final String AD_DRIVER                        = "config::ad::driver";
    public static final String AD_KEYWORD                       = "config::ad::keyword";
  }

  /** Static Initializers ******************************************************/
  static {
    // Only the section and driver tables are registered, so getTableNames reports two of the six
    // tables; the list is built once when the class loads.
    tableNames = new ArrayList<String>();
    tableNames.add(tableNameConsts.SECTION_MODEL_TABLE);
    tableNames.add(tableNameConsts.DRIVER_TABLE);
  }

  /** Implementation of PMDatabaseConfig ***************************************************/
  public PMConfigDBConfig() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvotro.android.phoenix.utility.PMDatabaseConfig#createFromConfig()
   */
  public void createFromConfig(SQLiteDatabase db, Context context) {
    // Every statement shares one try block, so the first one that fails stops the rest, and the
    // error is only logged; the caller gets no exception and can be left with some tables but not
    // others.
    try {
      // all table creation statements
      db.execSQL(createTableConfigSection);
      db.execSQL(createTableConfigDriver);
      db.execSQL(createTableConfigAdSpecialPlacements);
      db.execSQL(createTableConfigAdSectionPlacements);
      db.execSQL(createTableConfigAdDrivers);
      db.execSQL(createTableConfigAdKeyword);

      // Create Triggers on each content tables
      db.execSQL(context.getString(R.sqlquery.ConfigSectionCascadeDelete));
      db.execSQL(context.getString(R.sqlquery.ConfigSectionAdKeywordCascade));
      db.execSQL(context.getString(R.sqlquery.ConfigSectionAdSectionPlacementCascade));
      db.execSQL(context.getString(R.sqlquery.ConfigSectionAdSpecialPlacementCascade));
      db.execSQL(context.getString(R.sqlquery.ConfigSectionAdKeywordCascadeUpdate));

    }
    catch (Exception e) {
      PMLog.e("PMConfigDatabaseConfig: Unable to create database!", e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvotro.android.phoenix.utility.PMDatabaseConfig#destroyFromConfig(SQLiteDatabase db
   * )
   */
  public void destroyFromConfig(SQLiteDatabase db) {
    // DELETE without a WHERE clause removes every row but keeps the tables and the triggers made
    // in createFromConfig; as there, the first failing statement skips the rest and is only
    // logged.
    try {
      db.execSQL(destroyTableConfigSection);
      db.execSQL(destroyTableConfigDriver);
      db.execSQL(destroyTableConfigAdSpecialPlacements);
      db.execSQL(destroyTableConfigAdSectionPlacements);
      db.execSQL(destroyTableConfigAdDrivers);
      db.execSQL(destroyTableConfigAdKeyword);

    }
    catch (Exception e) {
      PMLog.e("PMConfigDatabaseConfig: Unable to destroy database!", e);
    }
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.velvotro.android.phoenix.utility.PMDatabaseConfig#getName()
   */
  public String getName() {
    return DATABASE_NAME;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvotro.android.phoenix.utility.PMDatabaseConfig#getVersion()
   */
  public int getVersion() {
    return DATABASE_VERSION;
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.velvotro.android.phoenix.utility.PMDatabaseConfig#getDumpFilename()
   */
  public String getDumpFilename() {
    return DATABASE_DUMP_FILENAME;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvotro.android.phoenix.utility.PMDatabaseConfig#getTableNames()
   */
  public ArrayList<String> getTableNames() {
    // Returns the shared static list itself, so a caller that adds or removes names changes it for
    // every instance.
    return tableNames;
  }

}
