/*
 * Each implementation supplies the file name, the version, table creation and clearing, and the
 * list of tables that PMDatabaseAdapter.toJSON walks.
 */
package com.velvotro.android.phoenix.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Schema of one SQLite database that PMDatabaseAdapter opens.
 */
public interface PMDatabaseConfig {
	public void createFromConfig(SQLiteDatabase db, Context context);
	public void destroyFromConfig(SQLiteDatabase db);
	public String getName();
	public int getVersion();
	public String getDumpFilename();
	public ArrayList<String> getTableNames();
}
