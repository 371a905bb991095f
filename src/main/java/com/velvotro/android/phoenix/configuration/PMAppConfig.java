/*
 * Build-wide values: PMAnalyticsEngine takes its broadcast action from the package name, config
 * URLs use the shortname, and context is a static slot for the application context.
 */
package com.velvotro.android.phoenix.configuration;

import android.content.Context;

/**
 * Application-wide settings of this build: its package, its shortname on the config server, and
 * the application context that the splash hands in.
 */
public class PMAppConfig {
	public static Context context = null;
	public static final String APP_PACKAGE_NAME = "com.velvotro.android.pfwfantasylite";
	// Not final: PolarConfigEngine.runtimeSwap replaces it with the debug menu's shortname.
	public static String APP_SHORT_NAME = "pfwfantasy";
}
