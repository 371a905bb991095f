/*
 * Singleton over the config server and the config database; initialize must run before
 * getInstance. Each download method starts an async task with the context, the full URL and the
 * callback, and keeps that task so cancelRunningTasks can stop it. URLs are built from the static
 * hostname and shortname at call time, so runtimeSwap must run before the first download to take
 * effect.
 */
package com.velvotro.android.phoenix.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to the config server: activation, sitemap and ad network downloads, and the config
 * database and preferences they fill.
 */
public class PolarConfigEngine {
	private static PolarConfigEngine _instance = null;

	private final Context _context;
	private final PMDatabaseAdapter _db;
	/**
	 * Tasks stay listed after they finish; only cancelRunningTasks empties the list.
	 */
	private final List<AsyncTask<?, ?, ?>> _runningTasks = new ArrayList<AsyncTask<?, ?, ?>>();

	private PolarConfigEngine(Context context) {
		_context = context;
		_db = new PMDatabaseAdapter(context, new PMConfigDBConfig());
	}

	public static void initialize(Context context) {
		_instance = new PolarConfigEngine(context);
	}

	public static PolarConfigEngine getInstance() {
		return _instance;
	}

	/**
	 * Applies what the debug menu saved in the "runtimeStore" preferences.
	 */
	public void runtimeSwap(Context context) {
		SharedPreferences runtimeStore = context.getSharedPreferences("runtimeStore", Context.MODE_PRIVATE);
		String shortname = runtimeStore.getString("appShortname", null);
		// An empty saved shortname is ignored, and the built-in one is kept.
		if (shortname != null && shortname.length() > 0)
			PMAppConfig.APP_SHORT_NAME = shortname;
		String hostname = runtimeStore.getString("configHostname", null);
		// For the hostname only its presence is checked, not its length.
		if (hostname != null)
			PMConfigConstants.HOSTNAME = hostname;
	}

	/**
	 * The base of every config URL, e.g. http://config.example/v1.0.1/pfwfantasy
	 */
	public static String getBaseUrl(String shortname) {
		return PMConfigConstants.HOSTNAME + "/" + PMConfigConstants.CONFIG_VERSION + "/" + shortname;
	}

	public String getUID() {
		// Read fresh from the config preferences on each call.
		return getPreferences().getString(PMConfigConstants.modelAttributes.UID, "");
	}

	public SharedPreferences getPreferences() {
		return _context.getSharedPreferences(PMConfigConstants.CONFIG_PREFS, Context.MODE_PRIVATE);
	}

	public PMDatabaseAdapter getDBAdapter() {
		return _db;
	}

	public void activate(String shortname, ConfigCallback callback) {
		PMConfigActivateTask task = new PMConfigActivateTask();
		_runningTasks.add(task);
		// The three execute arguments are the context, the URL and the callback, in that order;
		// with format f, the URL ends in /activate.f.
		task.execute(_context, getBaseUrl(shortname) + "/activate." + PMConfigConstants.CONFIG_FORMAT, callback);
	}

	public void getSiteMap(String shortname, ConfigCallback callback) {
		PMConfigSitemapTask task = new PMConfigSitemapTask();
		_runningTasks.add(task);
		// The language segment sits between the shortname and the file, giving
		// base/language/sitemap.format.
		task.execute(_context, getBaseUrl(shortname) + "/" + PMConfigConstants.CONFIG_LANGUAGE + "/sitemap."
				+ PMConfigConstants.CONFIG_FORMAT, callback);
	}

	public void getAdNetwork(String shortname, String network, ConfigCallback callback) {
		PMConfigAdNetworkTask task = new PMConfigAdNetworkTask();
		_runningTasks.add(task);
		task.execute(_context, getBaseUrl(shortname) + "/ads/" + network + "." + PMConfigConstants.CONFIG_FORMAT, callback);
	}

	public void cancelRunningTasks() {
		for (AsyncTask<?, ?, ?> task : _runningTasks)
			task.cancel(true);
		_runningTasks.clear();
	}
}
