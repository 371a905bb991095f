/*
 * Queues analytics events in memory and uploads them as one JSON packet when the app broadcasts
 * the send action, then removes only the events that packet carried. initialize registers the
 * broadcast receiver and must run before getInstance is used. sendEvents snapshots the queue, post
 * uploads it on a background task, and dropEvents runs back on the UI thread after a success.
 * Events added during an upload, or kept after a failed one, go out with the next broadcast.
 */
package com.velvotro.android.phoenix.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the analytics events and uploads them, with the uid, to the config server's analytics
 * endpoint when the "<package>.sendAnalytics" broadcast arrives. Events are dropped only once
 * their upload succeeded.
 */
public class PMAnalyticsEngine {
	private static PMAnalyticsEngine _instance = null;
	/**
	 * Shared by addEvent, sendEvents and dropEvents, which all synchronize on the engine.
	 */
	private final List<JSONObject> _events = new ArrayList<JSONObject>();

	private PMAnalyticsEngine(Context context) {
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sendEvents();
			}
		}, new IntentFilter(PMAppConfig.APP_PACKAGE_NAME + ".sendAnalytics"));
	}

	public static void initialize(Context context) {
		_instance = new PMAnalyticsEngine(context);
	}

	public static PMAnalyticsEngine getInstance() {
		return _instance;
	}

	public synchronized void addEvent(JSONObject event) {
		_events.add(event);
	}

	/**
	 * Posts the activation time at once.
	 */
	public void activationPacket(long activationTime) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("activation", activationTime);
			// An empty event list is passed, so a successful activation post drops nothing from
			// the queue.
			post(packet, new ArrayList<JSONObject>());
		}
		catch (Exception e) {
			PMLog.e("PMAnalyticsEngine: Unable to build the activation packet!", e);
		}
	}

	private synchronized void sendEvents() {
		// The copy fixes which events this upload covers, while the live list may keep growing as
		// the upload runs.
		post(new JSONObject(), new ArrayList<JSONObject>(_events));
	}

	private synchronized void dropEvents(List<JSONObject> sent) {
		// removeAll matches by equals, which JSONObject doesn't override, so only the very objects
		// that were sent are removed.
		_events.removeAll(sent);
	}

	private void post(final JSONObject packet, final List<JSONObject> events) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					packet.put("uid", PolarConfigEngine.getInstance().getUID());
					packet.put("events", new JSONArray(events));
					InputStream response = PMNetworkUtils.networkPost(PolarConfigEngine.getBaseUrl(PMAppConfig.APP_SHORT_NAME)
							+ "/analytics", packet);
					// A null stream counts as a failed upload, so the events stay queued.
					if (response == null)
						return false;
					response.close();
					return true;
				}
				catch (Exception e) {
					PMLog.e("PMAnalyticsEngine: Unable to upload analytics!", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				if (sent)
					dropEvents(events);
			}
		}.execute();
	}
}
