/*
 * Runs the splash against the stub server and checks what lands in the config database and the
 * preferences. That covers the schema, the activation uid, sitemap sections and drivers,
 * ad-network placements and keywords, and the client-version gate with its update dialog. Most
 * tests first run a full launch so that the config engine is initialized. A few then download
 * again with another short name to see what gets replaced.
 */
package com.velvotro.android.phoenix.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.AppTestSupport;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.sdk.config.ConfigCallback;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PMSplashActivityTest extends AppTestSupport {

	private static PMDatabaseAdapter configDB() {
		return PolarConfigEngine.getInstance().getDBAdapter();
	}

	private static List<String> column(String sql, String... args) {
		List<String> values = new ArrayList<String>();
		// query returns null for no rows, or a cursor already on its first row, hence the null
		// check and a do-while rather than a plain while.
		Cursor rows = configDB().query(sql, args);
		if (rows != null) {
			do {
				values.add(rows.getString(0));
			} while (rows.moveToNext());
			rows.close();
		}
		return values;
	}

	/** Runs a config download as the splash does and waits for its callback. */
	private static boolean download(boolean sitemap, String shortname) throws Exception {
		// An array cell lets the anonymous callback write the outcome; it stays null until a
		// callback runs.
		final Boolean[] result = new Boolean[1];
		ConfigCallback callback = new ConfigCallback() {
			public void onSuccessfulDownload(String url) {
				result[0] = true;
			}

			public void onFailedDownload(String url) {
				result[0] = false;
			}
		};
		if (sitemap)
			PolarConfigEngine.getInstance().getSiteMap(shortname, callback);
		else
			PolarConfigEngine.getInstance().getAdNetwork(shortname, "mocean", callback);
		// If no callback arrives within the wait, unboxing the null result throws and the test
		// fails.
		waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void enginesStartWithDeviceValuesAndSchema() throws Exception {
		launchSplash();
		assertEquals("v1.2.0", PMAppInfo.getInstance().getAppVersion());
		assertTrue(PMAppInfo.getInstance().getDisplayWidth() > 0);
		// Counts the triggers that the config schema creates; five are expected.
		assertEquals(5, column("SELECT name FROM sqlite_master WHERE type = 'trigger'").size());
	}

	@Test
	public void activationStoresUidAndIsSkippedOnceActivated() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-1");
		launchSplash();
		String uid = PolarConfigEngine.getInstance().getUID();
		// A 32-character lowercase hex string.
		assertTrue(uid.matches("[0-9a-f]{32}"));

		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-2");
		// With the stored uid removed and a different ANDROID_ID, the next launch must produce a
		// different uid.
		PolarConfigEngine.getInstance().getPreferences().edit().remove("uid").commit();
		launchSplash();
		assertFalse(uid.equals(PolarConfigEngine.getInstance().getUID()));

		PolarConfigEngine.getInstance().getPreferences().edit().putString("uid", "known-uid").commit();
		// A uid already in the preferences counts as activated and is kept as it is.
		launchSplash();
		assertEquals("known-uid", PolarConfigEngine.getInstance().getUID());
	}

	@Test
	public void sitemapSavesNestedSectionsDriversAndVersions() throws Exception {
		launchSplash();
		// Root sections have parent 0 and come back in sitemap order through _ordinal.
		assertEquals("[Top Stories, Teams, Videos, Columns, Twitter, Scores]",
				column("SELECT name FROM 'config::section' WHERE _parent = ? ORDER BY _ordinal", "0").toString());
		assertEquals("[AFC, NFC Galleries]",
				column("SELECT name FROM 'config::section' WHERE _parent = ? ORDER BY _ordinal", "2").toString());
		assertEquals("[tabs]", column("SELECT layout FROM 'config::driver' WHERE _id = ?", "2").toString());
		assertEquals(10, column("SELECT _id FROM 'config::driver'").size());
		// The sitemap also stores the minimum client version in the preferences.
		assertEquals("v1.0", PolarConfigEngine.getInstance().getPreferences().getString("minClientVersion", null));
	}

	@Test
	public void versionBelowMinimumKeepsSplashWithUpdateDialog() throws Exception {
		// With this short name the splash is expected to stay open on the update dialog;
		// restoreSettings resets the name afterwards.
		PMAppConfig.APP_SHORT_NAME = "pfwlegacy";
		final ActivityController<PMSplashActivity> splash = Robolectric.buildActivity(PMSplashActivity.class).setup();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
		assertFalse(splash.get().isFinishing());
		// No started activity means the home screen was not opened.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(splash.get().getString(R.string.update_required), shadowOf(dialog).getMessage().toString());
		// Pressing the positive button must open the store page for the app's package.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals("market://details?id=com.velvotro.android.pfwfantasylite", market.getDataString());
	}

	@Test
	public void adNetworkStoresPlacementsDriversAndKeywords() throws Exception {
		launchSplash();
		assertEquals("[interstitial]", column("SELECT name FROM 'config::ad::specialPlacements'").toString());
		// location DESC puts "top" before "bottom" within a section, so section 1 gives 1top and
		// then 1bottom.
		assertEquals("[1top, 1bottom, 3top]",
				column("SELECT sectionId || location FROM 'config::ad::sectionPlacements' ORDER BY sectionId, location DESC").toString());
		// Keywords are reached through the ad driver whose zone is 90011, and are sorted.
		assertEquals("[fantasy, football]",
				column("SELECT keyword FROM 'config::ad::keyword' k JOIN 'config::ad::driver' d ON d._id = k.driverId WHERE d.zone = ? ORDER BY keyword", "90011").toString());
	}

	@Test
	public void homeOpensWithOneTabPerRootSectionAndKeepsStoredSectionsWhenSitemapFails() throws Exception {
		PMHomeActivity home = launchHome().get();
		LinearLayout tabs = (LinearLayout) home.findViewById(R.id.tabbuttonholder);
		assertEquals(6, tabs.getChildCount());
		assertEquals("Top Stories", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertTrue(tabs.getChildAt(0).isSelected());

		// With the host unreachable the sitemap download fails, yet the second home screen still
		// shows the six sections stored by the first launch.
		PMConfigConstants.HOSTNAME = "http://down.example";
		home = launchHome().get();
		tabs = (LinearLayout) home.findViewById(R.id.tabbuttonholder);
		assertEquals("Scores", ((TextView) tabs.getChildAt(5)).getText().toString());
	}

	@Test
	public void checkClientVersionComparesSegmentsInOrder() throws Exception {
		PMSplashActivity splash = launchSplash().get();
		PolarConfigEngine.getInstance().getPreferences().edit().putString("minClientVersion", "v1.5").commit();
		// Segments are compared in order against v1.5: v2.0 passes on its first segment, and
		// v1.5.1 matches 1 and 5 and passes.
		assertTrue(splash.checkClientVersion("v2.0"));
		assertTrue(splash.checkClientVersion("v1.5.1"));
		assertFalse(splash.checkClientVersion("v1.4.9"));
		assertFalse(splash.checkClientVersion("v1.2.3.4"));
		// A null version counts as passing.
		assertTrue(splash.checkClientVersion(null));
	}

	@Test
	public void queryGivesNullWhenNothingMatches() throws Exception {
		launchSplash();
		// No row with _id 999 gives null, not an empty cursor.
		assertNull(configDB().query("SELECT * FROM 'config::section' WHERE _id = ?", new String[] { "999" }));
		assertNotNull(configDB().query("SELECT * FROM 'config::section' WHERE _id = ?", new String[] { "1" }));
	}

	@Test
	public void secondSitemapCullsDroppedSections() throws Exception {
		launchSplash();
		// The pfwdemo sitemap keeps sections 1, 7 and 8; the sections and drivers it drops are
		// deleted.
		assertTrue(download(true, "pfwdemo"));
		assertEquals("[1, 7, 8]", column("SELECT _id FROM 'config::section' ORDER BY _id").toString());
		assertEquals("[1, 7, 8]", column("SELECT _id FROM 'config::driver' ORDER BY _id").toString());
	}

	@Test
	public void secondAdNetworkDropsStalePlacements() throws Exception {
		launchSplash();
		// The pfwdemo ad network replaces the whole set: one placement, one driver zone, and no
		// special placements or keywords.
		assertTrue(download(false, "pfwdemo"));
		assertEquals("[1top]", column("SELECT sectionId || location FROM 'config::ad::sectionPlacements'").toString());
		assertEquals("[]", column("SELECT name FROM 'config::ad::specialPlacements'").toString());
		assertEquals("[70011]", column("SELECT zone FROM 'config::ad::driver'").toString());
		assertEquals("[]", column("SELECT keyword FROM 'config::ad::keyword'").toString());
	}
}
