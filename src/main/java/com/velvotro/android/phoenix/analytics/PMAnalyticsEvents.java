/*
 * Builds the JSON event objects that the analytics queue holds. Each carries a type string and a
 * millisecond timestamp, and a section-visit event also carries its section, its start and its
 * length.
 */
package com.velvotro.android.phoenix.analytics;

import com.velvotro.android.phoenix.utility.PMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the analytics events: each has its type and the time it happened.
 */
public class PMAnalyticsEvents {
	public static final String APP_OPEN = "appOpen";
	public static final String ROOT_NAV_END = "rootNavEnd";

	private static JSONObject makeEvent(String type, long time) {
		JSONObject event = new JSONObject();
		try {
			event.put("type", type);
			event.put("time", time);
		}
		catch (JSONException e) {
			// A failed put is only logged, so the event is still returned, possibly without its
			// fields.
			PMLog.e("PMAnalyticsEvents: Unable to build an event!", e);
		}
		return event;
	}

	public static JSONObject makeAppOpenEvent() {
		return makeEvent(APP_OPEN, System.currentTimeMillis());
	}

	/**
	 * The end of a visit to a section that started at startTime.
	 */
	public static JSONObject makeRootNavEndEvent(long startTime, int sectionId) {
		long now = System.currentTimeMillis();
		JSONObject event = makeEvent(ROOT_NAV_END, now);
		try {
			event.put("sectionId", sectionId);
			event.put("startTime", startTime);
			// Duration is in milliseconds: a visit that started at 1000 and ended at 4500 gives
			// 3500.
			event.put("duration", now - startTime);
		}
		catch (JSONException e) {
			PMLog.e("PMAnalyticsEvents: Unable to build an event!", e);
		}
		return event;
	}
}
