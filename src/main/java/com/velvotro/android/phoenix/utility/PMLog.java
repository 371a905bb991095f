package com.velvotro.android.phoenix.utility;

import android.util.Log;

import com.velvotro.android.phoenix.configuration.PMAppConfig;

import java.util.Vector;

/*
 * Purpose:		To Encapsulate the Log class with a flag
 */
public class PMLog {
	/* Flags for whether console logging and device logging should be active */
	public static boolean LOGGING_ENABLED = false;
	public static boolean DEVICE_LOGGING_ENABLED = false;
	
	/* Phoenix vars */
	public static String SUB_HASH = "";
	public static String CONFIG_ENVIRONMENT = "";
	public static String CONFIG_VERSION = "";
	
	/* Event Log For Device Debugging */
	private static Vector<String> appendLog = new Vector<String>();
	
	/* Verbose */
	public static void v(String msg) {
		// Console and device logging are switched independently, so a message may go to either,
		// both or neither.
		if (LOGGING_ENABLED) Log.v("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
		if (DEVICE_LOGGING_ENABLED) appendLog(msg, "verbose");
	}
	
	/* Error with a throwable */
	public static void e(String msg, Throwable e) {
		// Only the console output gets the stack trace; the device log entry keeps just msg.
		String _msg = msg + " " + Log.getStackTraceString(e);
		if (LOGGING_ENABLED) Log.e("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, _msg);
		if (DEVICE_LOGGING_ENABLED) appendLog(msg, "error");
	}
	
	/* Error */
	public static void e(String msg) {
		if (LOGGING_ENABLED) Log.e("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
		if (DEVICE_LOGGING_ENABLED) appendLog(msg, "error");
	}
	
	/* Warning */
	public static void w(String msg) {
		if (LOGGING_ENABLED) Log.w("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
		if (DEVICE_LOGGING_ENABLED) appendLog(msg, "warning");
	}
	
	/* Directive */
	public static void d(String msg) {
		if (LOGGING_ENABLED) Log.d("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
		if (DEVICE_LOGGING_ENABLED) appendLog(msg, "directive");
	}
	
	/* Information */
	public static void i(String msg) {
		if (LOGGING_ENABLED) Log.i("com.polarmobile." + PMAppConfig.APP_SHORT_NAME, msg);
		if (DEVICE_LOGGING_ENABLED) appendLog(msg, "information");
	}
	
	/**
	 * Adds the log being used to the event log for device debugging,
	 * keeping at most 1000 entries
	 * 
	 * @param log	the message to add
	 * @param css	the css class of the entry
	 */
	private static void appendLog(String log, String css) {
		// Time is cut to whole seconds because the string overload of getDate multiplies by 1000
		// again.
		String date = PMStringHelper.getDate(String.valueOf(System.currentTimeMillis()/1000), false);
		
		// At most 1000 entries: once full, the oldest entry at index 0 is dropped before each
		// append, so the log keeps the newest 1000.
		if (appendLog.size() < 1000) { 
			appendLog.add("<div class=\"" + css + "\">" + date + " " + log + "</div>\n");
		} else {
			appendLog.remove(0);
			appendLog.add("<div class=\"" + css + "\">" + date + " " + log + "</div>\n");
		}
	}
	
	/**
	 * Returns the event log
	 * 
	 * @return the event log entries
	 */
	public static Vector<String> getEventLog() {
		// Returns the live field, so later appends show up in the caller's vector.
		return appendLog;
	}

	/**
	 * Values are read at call time, so SUB_HASH, CONFIG_VERSION and CONFIG_ENVIRONMENT must be set
	 * before this header is built.
	 */
	public static String getAppInformation() {
		StringBuffer sb = new StringBuffer();
		sb.append("<div class=\"header\">Phoenix - Android</div>\n\n");
		sb.append("<div class=\"header\">PLATFORM VERSION: " + CONFIG_VERSION + "</div>\n");
		sb.append("<div class=\"header\">SHORTNAME: " + PMAppConfig.APP_SHORT_NAME + "</div>\n");
		sb.append("<div class=\"header\">ENVIRONMENT: " + CONFIG_ENVIRONMENT + "</div>\n");
		sb.append("<div class=\"header\">OS VERSION: " + PMAppInfo.getInstance().getOSVersion() + "</div>\n");
		sb.append("<div class=\"header\">DEVICE: " + PMAppInfo.getInstance().getDevice() + "</div>\n");
		sb.append("<div class=\"header\">SUBSCRIPTION HASH: " + SUB_HASH + "</div>\n");
		sb.append("<div class=\"seperator\"></div>");
		return sb.toString();
	}
}
