/*
 * Holds one action string, prefixed with the code's package name, that is used as an event filter.
 */
package com.velvotro.android.phoenix.utility;

public class PMConstants {
	public static final class eventFilters {
		public static final String CONFIG_TO_EDITORIAL_SECTION_CULL = "com.velvotro.android.phoenix.CONFIG_TO_EDITORIAL_SECTION_CULL";
	}
}
