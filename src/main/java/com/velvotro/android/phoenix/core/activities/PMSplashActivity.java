/*
 * Runs the app's startup on the splash screen: it deletes three leftover storage files,
 * initializes the app-wide engines and logging, activates the install when no UID is stored, and
 * schedules an analytics broadcast. It then loads root sections from the config database into
 * PMSectionCache and requests the sitemap, then the "mocean" ad network, with nested callbacks
 * deciding whether to open PMHomeActivity. The _appIsAlive flag, cleared in onDestroy, is shared
 * with those callbacks so a late download does not start the home screen after this activity is
 * gone.
 */
package com.velvotro.android.phoenix.core.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.models.PMSectionCache;
import com.velvotro.android.phoenix.sdk.config.ConfigCallback;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.utility.PMSharedPreferences;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class PMSplashActivity extends PMActivity {
	private Context _appContext = null;
	private AtomicBoolean _appIsAlive = new AtomicBoolean(true);
	
	/**
	 * Removes each of three fixed paths under the package's data directory only if it exists;
	 * onCreate calls it before any engine is initialized, so it runs on every launch.
	 */
	public void clearOldFiles()
	{
		File universalDatabase = new File("/data/data/" + PMAppConfig.APP_PACKAGE_NAME + "/databases/universal_db.sqlite");
		if(universalDatabase.exists())
			universalDatabase.delete();
		File configPrefs = new File("/data/data/" + PMAppConfig.APP_PACKAGE_NAME + "/sharedPreferences/configPrefs.xml");
		if(configPrefs.exists())
			configPrefs.delete();
		File editorialDatabase = new File("/data/data/" + PMAppConfig.APP_PACKAGE_NAME + "/databases/editorial_db.sqlite");
		if(editorialDatabase.exists())
			editorialDatabase.delete();
	}
	
	@Override
    public void onCreate(final Bundle savedInstance)
    {
		super.onCreate(savedInstance);
		
		//initialize instance of the application context
		_appContext = getApplicationContext();
		
		//Delete old db and shared preferences file.
		clearOldFiles();
		
		//initialize PMAppConfig
		PMAppConfig.context = _appContext;

		//initialize PMAppInfo
		PMAppInfo.initialize(_appContext, PMAppConfig.APP_PACKAGE_NAME);

        //initialize the analytics engine
        PMAnalyticsEngine.initialize(_appContext);
        PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppOpenEvent());
        PMAppInfo.getInstance().setAppOpenTime(System.currentTimeMillis());
      
        //Set the view to our splash screen
        setContentView(R.layout.splash_screen);
		
		//Enable logging
		PMLog.LOGGING_ENABLED = true;
		PMLog.DEVICE_LOGGING_ENABLED = true;
		
	    //initialize PolarConfigEngine instance
        PolarConfigEngine.initialize(_appContext);
        
        //initialize PolarEditorialEngine instance
        PolarEditorialEngine.initialize(_appContext);
        
        //Initialize PMTwitterDatabase instance
        PMTwitterDatabase.initialize(_appContext);
        
        //initialize PMSharedPreferences instance
        PMSharedPreferences.initialize(_appContext);
        
        PMLog.CONFIG_ENVIRONMENT = PMConfigConstants.HOSTNAME;
        PMLog.CONFIG_VERSION = PMConfigConstants.CONFIG_VERSION;
        
        PolarConfigEngine.getInstance().runtimeSwap(_appContext);

		//Activate the app if it has no UID yet
		if(PolarConfigEngine.getInstance().getUID().equals(""))
		{
			PolarConfigEngine.getInstance().activate(PMAppConfig.APP_SHORT_NAME, new ConfigCallback()
			{
				public void onSuccessfulDownload(String resourceUrl)
				{
					String UID = PolarConfigEngine.getInstance().getUID();
					PMLog.v("PMSplashActivity/ActivationCallback: Activation successful! -> UID : " + UID);
					PMAnalyticsEngine.getInstance().activationPacket(System.currentTimeMillis());
				}
				public void onFailedDownload(String resourceUrl)
				{
					PMLog.e("PMSplashActivity/ActivationCallback: Activation unsuccessful!");
				}
			});
		}
		else
		{
			//If we've been activated previously, set the logs' UIDs.
			PMLog.SUB_HASH = PolarConfigEngine.getInstance().getUID();
		}

        // Schedules the analytics broadcast 30000 ms (30 s) from now.
        setupAlarm("30000", PMAppConfig.APP_PACKAGE_NAME + ".sendAnalytics", _appContext);
        
		//load the root sections
		fetchRootSections();
		
		//get the sitemap & the mocean ad network; then proceed to PMHomeActivity
		PolarConfigEngine.getInstance().getSiteMap(PMAppConfig.APP_SHORT_NAME, new ConfigCallback()
		{
			
			public void onSuccessfulDownload(String resourceUrl)
			{	
				// Computed before the ad network request so both of its callbacks use the same
				// result; false means the installed version is below the server minimum or could
				// not be parsed.
				final boolean versionResult = checkClientVersion(PMAppInfo.getInstance().getAppVersion());
				
				PMLog.v("PMSplashActivity/OnSitemapDownloaded: Sitemap downloaded successful!");
				
				PolarConfigEngine.getInstance().getAdNetwork(PMAppConfig.APP_SHORT_NAME, "mocean", new ConfigCallback()
				{
					
					public void onSuccessfulDownload (String resourceUrl)
					{
						PMLog.v("PMSplashActivity/getAdNetwork: Ad network downloaded successful!");
						// Rebuilds the cache once the sitemap has arrived, on both ad network
						// outcomes.
						fetchRootSections();
						//Launch the Activity.
						launchHome(versionResult);
					}	
					public void onFailedDownload (String resourceUrl)
					{
						PMLog.e("PMSplashActivity/getAdNetwork: Ad network download failed -> " + resourceUrl);
						fetchRootSections();
						//Launch the Activity.
						launchHome(versionResult);
					}
						
				});
			}
				
			public void onFailedDownload (String resourceUrl)
			{
				PMLog.e("PMSplashActivity/OnSitemapDownloaded: Sitemap download failed! -> " + resourceUrl);
				// A failed sitemap skips the version check and the reload, so home opens only if
				// the first fetchRootSections left a non-null root section list.
				launchHome(true);
			}
			
			//Hit the home activity.
			public void launchHome(boolean versionResult)
			{
				// The activity must not be destroyed, the version must be acceptable and a root
				// section list must exist; otherwise the user stays on the splash screen.
				if(_appIsAlive.get() && versionResult && PMSectionCache.getInstance().getRootSections() != null)
				{
					Intent homeActivity = new Intent(PMSplashActivity.this, PMHomeActivity.class);
					startActivity(homeActivity);
					finish();
				}	
			}
		});		
    }

	/**
	 * Clears PMSectionCache, then queries the config database with the bound argument "0" and
	 * registers every returned row both by id and as a root section; a null cursor leaves the
	 * cache empty.
	 */
	public void fetchRootSections()
	{
		//fetch db handles
		PMDatabaseAdapter configDB = PolarConfigEngine.getInstance().getDBAdapter();
		PMSectionCache.getInstance().clear();
		Cursor queryResults = configDB.query(this.getString(R.sqlquery.ConfigSelectChildSections),
        		new String[]{"0"});

        if(queryResults != null)
        {
    		for(int i = 0; i < queryResults.getCount(); i++)
			{
				// Each PMSection is built from the cursor's current row before moveToNext advances
				// it.
				PMSection rootSection = new PMSection(this, queryResults);
				PMSectionCache.getInstance().put(rootSection.getId(), rootSection);
				PMSectionCache.getInstance().addRootSection(rootSection);
				queryResults.moveToNext();
			}
    		queryResults.close();
		}
	}
	
	/**
	 * Returns true without checking when the current version, the "minClientVersion" preference or
	 * the "upgradeClientUrl" preference is missing.
	 */
	public boolean checkClientVersion(String currentVersion)
	{
		//Perform any version checking necessary.
		SharedPreferences configPrefs = PolarConfigEngine.getInstance().getPreferences();
		String marketUrl = configPrefs.getString("upgradeClientUrl", null);
		String minVersion = configPrefs.getString("minClientVersion", null);
		
		if(currentVersion != null && minVersion != null && marketUrl != null)
		{
			try
			{
				//Compare the two versions.
				String segCurrent[] = currentVersion.substring(1).split("\\.");
				String segMin[] = minVersion.substring(1).split("\\.");
		
				if(segCurrent.length > 3)
					throw new IllegalArgumentException("Current version length it greater than 3!");
				else if(segMin.length > 3)
					throw new IllegalArgumentException("Server version length it greater than 3!");
		
				//compare versions based on significance.
				for(int i = 0; i < segMin.length && i < segCurrent.length; i++)
				{
					int server = Integer.parseInt(segMin[i]);
					int client = Integer.parseInt(segCurrent[i]);
					//check if currentVersion is lower than server minimum version (re: force upgrade)
					if(server > client)
					{
						showUpdateDialog(marketUrl);
						return false;
					}
					else if(server < client)
					{
						return true;
					}
				}
			}
			catch(IllegalArgumentException iae)
			{
				PMLog.e(iae.toString());
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Same drop-first-character-and-split rule as checkClientVersion but with no length limit; a
	 * non-numeric segment throws NumberFormatException to the caller.
	 */
	public Integer[] parseVersion(String version) 
	{
		//break into seg sections
		String segCurrent[] = version.substring(1).split("\\.");
		Integer[] segConv = new Integer[segCurrent.length];
		
		for(int i = 0; i < segCurrent.length; i++)
		{
			//segConv[0] = major, segConv[1] = minor, segConv[2] = patch
			segConv[i] = new Integer(segCurrent[i]);
		}
		
		return segConv;
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        PolarConfigEngine.getInstance().cancelRunningTasks();
        // Once false, launchHome in any still-pending callback no longer starts PMHomeActivity.
        _appIsAlive.set(false);
    }

    /**
     * waitTime is parsed as milliseconds; the alarm uses the elapsed-realtime clock and wakes the
     * device. With request code 0 and the same action each time, a new call replaces the pending
     * alarm rather than adding another.
     */
    private void setupAlarm(String waitTime, String eventFilter, Context con) {
        AlarmManager mgr = (AlarmManager)con.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(eventFilter);
        PendingIntent pi = PendingIntent.getBroadcast(con, 0, i, 0);

        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+Long.valueOf(waitTime), pi);
    }
}
