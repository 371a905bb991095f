/*
 * Robolectric tests that open the debug menu, click an option by its list position and check what
 * that option does. Positions 0 to 6 are: view logs, search databases, email database, email logs,
 * change shortname, force analytics and change server URL. tap builds the menu and clicks a row.
 * fillDialog fills in the dialog that the click opened and returns the message of the alert that
 * follows. Results that leave the app, such as mail and analytics, are read back from the stub
 * server's records. Reading those records also clears them, so each test drains them before it
 * acts.
 */
package com.velvotro.android.phoenix.debug.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.AppTestSupport;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class PMDebugActivityTest extends AppTestSupport {

	/** Opens the debug menu and taps the option at the position. */
	private static PMDebugActivity tap(int position) {
		// setup() takes the activity through create, start and resume, so the list adapter is
		// filled before a row is clicked.
		PMDebugActivity debug = Robolectric.buildActivity(PMDebugActivity.class).setup().get();
		ListView list = debug.getListView();
		// The view argument is null, and the position doubles as the row id, so the menu's
		// listener can only go by position.
		list.performItemClick(null, position, position);
		// Runs the work the click posted to the main looper, such as showing a dialog or starting
		// an activity, before the caller checks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return debug;
	}

	/** Types the text into the dialog's field and taps its button; returns the result message. */
	private static String fillDialog(int field, int button, String text) throws Exception {
		return fillDialog(ShadowDialog.getLatestDialog(), field, button, text);
	}

	/**
	 * Takes the dialog explicitly for callers that fill the same dialog twice. After the first
	 * result alert appears, getLatestDialog would return that alert instead of the input dialog.
	 */
	private static String fillDialog(Dialog dialog, int field, int button, String text) throws Exception {
		((EditText) dialog.findViewById(field)).setText(text);
		// Clears the previous alert so that the wait below succeeds only on an alert created by
		// this click.
		ShadowAlertDialog.reset();
		dialog.findViewById(button).performClick();
		// The result can arrive after a network round trip, so the latest alert is polled rather
		// than read at once.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static Map<String, String> sentMail(int option, String subject) throws Exception {
		launchHome();
		// The returned list is discarded. The call only drains mail kept from earlier tests, so
		// the size check below sees this send alone.
		StubServer.records("mail");
		tap(option);
		// The address is not empty, so the stub server keeps the post and answers 200.
		assertEquals("Email was sent successfully!", fillDialog(R.id.emailAddress, R.id.sendButton, "dev@example.com"));
		List<String> mails = StubServer.records("mail");
		assertEquals(1, mails.size());
		// The kept record is the raw form-encoded POST body, with newlines turned into spaces.
		// form() splits it on '&' and '=' and URL-decodes each side.
		Map<String, String> mail = StubServer.form(mails.get(0));
		assertEquals("dev@example.com", mail.get("address"));
		assertEquals("Android - pfwfantasy - " + subject, mail.get("subject"));
		return mail;
	}

	@Test
	public void viewLogsShowsAppInformationAndNewestLogFirst() throws Exception {
		launchHome();
		PMDebugActivity debug = tap(0);
		// This is the intent that the click on row 0 started. Passing it to buildActivity gives
		// the log viewer the same extras.
		Intent logs = shadowOf(debug).getNextStartedActivity();
		PMViewLogsActivity view = Robolectric.buildActivity(PMViewLogsActivity.class, logs).setup().get();
		WebView web = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("SHORTNAME: pfwfantasy"));
		assertTrue(html.contains("<style type=\"text/css\">body { font-family: monospace;"));
		// Newest-first order means a line logged later must appear earlier in the page. Here the
		// ad network line is expected above the sitemap line.
		assertTrue(html.indexOf("Ad network downloaded successful") < html.indexOf("Sitemap downloaded successful"));
	}

	@Test
	public void searchDatabasesListsRowsHoldingTheText() throws Exception {
		launchHome();
		PMDebugActivity debug = tap(1);
		PMSearchDatabasesActivity search = Robolectric.buildActivity(PMSearchDatabasesActivity.class,
				shadowOf(debug).getNextStartedActivity()).setup().get();
		EditText field = (EditText) search.findViewById(R.id.search_field);
		// The count is read right after setText with no looper idle, so the search has to run
		// during the text-change callback.
		field.setText("Injury report");
		assertEquals(1, search.getListAdapter().getCount());
		assertTrue(search.getListAdapter().getItem(0).toString().startsWith("editorial::article: _id=a2"));
		field.setText("Waiver Wire");
		assertTrue(search.getListAdapter().getItem(0).toString().startsWith("config::section: _id=42"));
		// Empty search text must clear the list rather than match every row.
		field.setText("");
		assertEquals(0, search.getListAdapter().getCount());
	}

	@Test
	public void emailDatabasePostsBothDatabasesAsJson() throws Exception {
		Map<String, String> mail = sentMail(2, "Database Dump");
		assertEquals("pfwfantasy_db_dump.json", mail.get("attachment_file_name"));
		// The mail's log field holds one JSON object per database. Each object maps a table name
		// to an array of its rows.
		JSONObject dump = new JSONObject(mail.get("log"));
		assertEquals("Top Stories", dump.getJSONObject("config_db").getJSONArray("config::section").getJSONObject(0).getString("name"));
		assertEquals(5, dump.getJSONObject("editorial_db").getJSONArray("editorial::article").length());
	}

	@Test
	public void emailLogsPostsTheHtmlLog() throws Exception {
		Map<String, String> mail = sentMail(3, "Debug Logs");
		assertEquals("pfwfantasy_debugLog.html", mail.get("attachment_file_name"));
		assertTrue(mail.get("log").contains("Sitemap downloaded successful"));
	}

	@Test
	public void changeShortnameResetsDataAndLoadsTheNewSitemapNextLaunch() throws Exception {
		launchHome();
		PMDebugActivity debug = tap(4);
		assertEquals(debug.getString(R.string.shortname_changed), fillDialog(R.id.shortname, R.id.okay_button, "pfwdemo"));
		assertEquals("", PolarConfigEngine.getInstance().getUID());
		// A null cursor means the query returned nothing at all, not even an empty cursor, once
		// the reset has run.
		assertEquals(null, PolarConfigEngine.getInstance().getDBAdapter().query("SELECT * FROM 'config::section'", null));

		// A fresh launch reads the new shortname. The second tab's title then comes from the
		// pfwdemo sitemap, not the pfwfantasy one.
		PMHomeActivity home = launchHome().get();
		assertEquals("pfwdemo", PMAppConfig.APP_SHORT_NAME);
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tabbuttonholder);
		assertEquals("Fantasy Search", ((TextView) tabs.getChildAt(1)).getText().toString());
	}

	@Test
	public void forceAnalyticsUploadsAtOnce() throws Exception {
		launchSplash();
		// Drains analytics packets kept by earlier launches, so only an upload triggered by row 5
		// can satisfy the wait.
		StubServer.records("analytics");
		tap(5);
		assertTrue(waitFor(() -> {
			for (String packet : StubServer.records("analytics"))
				if (packet.contains("\"appOpen\""))
					return true;
			return false;
		}));
	}

	@Test
	public void changeServerUrlIsUsedNextLaunchAndMalformedOneFails() throws Exception {
		launchSplash();
		PMDebugActivity debug = tap(6);
		// The input dialog is kept because, after the first result alert, it is no longer the
		// latest dialog.
		Dialog input = ShadowDialog.getLatestDialog();
		// A value without a scheme is rejected. The input dialog stays open for another try, as
		// the next assert shows.
		assertEquals(debug.getString(R.string.change_url_fail), fillDialog(input, R.id.serverUrl, R.id.okay_button, "config.example"));
		assertTrue(input.isShowing());

		assertEquals(debug.getString(R.string.change_url_change), fillDialog(input, R.id.serverUrl, R.id.okay_button, "http://localhost"));
		launchHome();
		assertEquals("http://localhost", PMConfigConstants.HOSTNAME);
		// A stored uid after relaunch shows that activation went through the new host. The stub
		// server answers activate with a uid.
		assertNotNull(PolarConfigEngine.getInstance().getPreferences().getString("uid", null));
	}

	@Test
	public void emailWithoutAddressIsUnsuccessful() throws Exception {
		launchSplash();
		tap(3);
		// With an empty address the stub server replies 400, and the app reports that the email
		// was unsuccessful.
		assertEquals("Email was unsuccessful.", fillDialog(R.id.emailAddress, R.id.sendButton, ""));
	}
}
