package com.velvotro.android.phoenix.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This is a singleton to get the shared preferences of phoenix
 * 
 */
public class PMSharedPreferences {
	private static PMSharedPreferences _instance = null;
	private static Context _appContext = null;
	
	/*
	 * Constructor
	 */
	private PMSharedPreferences(Context context) {
		// The context lives in a static field, so the last initialize call decides which context
		// every caller uses.
		_appContext = context;
	}
	
	/*
	 * Called to instantiate the singleton instance
	 */
	public static void initialize(Context context) {
		_instance = new PMSharedPreferences(context);
	}
	
	/**
	 * Returns the singleton instance
	 * @return PMSharedPreferences instance
	 */
	public static PMSharedPreferences getInstance() {
		// Null until initialize has run; each initialize call replaces the instance.
		return _instance;
	}
	
	/*
	 * Called to return a pointer to the shared preferences
	 */
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return _appContext.getSharedPreferences(name, mode);
	}
}
