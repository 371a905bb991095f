/*
 * Checks analytics uploads end to end: the app posts to the stub server, and the tests read what
 * the server recorded under "analytics". awaitPacket parses those records into a shared list until
 * one matches. upload forces a send by broadcast and waits for the app's background task to
 * finish.
 */
package com.velvotro.android.phoenix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.AppTestSupport;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

public class PMAnalyticsEngineTest extends AppTestSupport {
	/**
	 * Packets that have been read but not yet matched; every wait shares this list, and it is
	 * cleared after each one.
	 */
	private static final List<JSONObject> received = new ArrayList<JSONObject>();

	/** Waits until the stub has received a packet that the test accepts. */
	private static JSONObject awaitPacket(final Predicate<JSONObject> test) throws Exception {
		final JSONObject[] found = new JSONObject[1];
		waitFor(() -> {
			for (String packet : StubServer.records("analytics"))
				received.add(new JSONObject(packet));
			// When several packets match, the last one wins.
			for (JSONObject packet : received)
				if (test.test(packet))
					found[0] = packet;
			return found[0] != null;
		});
		// Cleared even on timeout, when found[0] stays null and the caller's next call on it
		// throws.
		received.clear();
		return found[0];
	}

	/**
	 * Sends the upload broadcast and waits until the app's upload task has finished and its
	 * onPostExecute has run. The app's tasks run one at a time on AsyncTask's serial executor, so a
	 * task queued behind them runs only once they are done.
	 */
	private static void upload() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PMAppConfig.APP_PACKAGE_NAME + ".sendAnalytics"));
		shadowOf(Looper.getMainLooper()).idle();
		final AtomicBoolean done = new AtomicBoolean();
		// A marker task that can run only after the upload task on the same serial executor.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		assertTrue(waitFor(done::get));
		// This second idle runs onPostExecute, which the finished task posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void splashAlarmDeliversQueuedAppOpenAndNavEndEvents() throws Exception {
		// Its result is discarded; the call is made before launch, ahead of the packets this test
		// waits for.
		StubServer.records("analytics");
		PMHomeActivity home = launchHome().get();
		assertTrue(awaitPacket(packet -> packet.has("activation")).getString("uid").length() > 0);
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tabbuttonholder);
		// A tab click adds navigation events to the queue that the alarm sends later.
		tabs.getChildAt(2).performClick();

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm must be due about 30 s from now, with 5 s either way.
		assertEquals(30000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 5000);
		// Firing the pending intent by hand runs the upload without waiting for real time.
		alarm.operation.send();

		JSONArray events = awaitPacket(packet -> packet.toString().contains("rootNavEnd")).getJSONArray("events");
		assertEquals(PMAnalyticsEvents.APP_OPEN, events.getJSONObject(0).getString("type"));
		assertEquals(1, events.getJSONObject(1).getInt("sectionId"));
	}

	@Test
	public void failedUploadKeepsEventsForTheNextOne() throws Exception {
		launchSplash();
		// An unreachable host makes this first upload fail after the splash has queued its
		// app-open event.
		PMConfigConstants.HOSTNAME = "http://down.example";
		StubServer.records("analytics");
		upload();

		PMConfigConstants.HOSTNAME = "http://config.example";
		upload();
		assertEquals(PMAnalyticsEvents.APP_OPEN, awaitPacket(packet -> packet.toString().contains("appOpen")).getJSONArray("events").getJSONObject(0).getString("type"));

		upload();
		// A third upload finds nothing queued, so its events array is empty.
		assertEquals(0, awaitPacket(packet -> !packet.has("activation")).getJSONArray("events").length());
	}
}
