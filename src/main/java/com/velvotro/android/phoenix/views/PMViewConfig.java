/*
 * Two parallel arrays indexed by tab level, giving a bar's layout and its button layout; an index
 * above 1 throws.
 */
package com.velvotro.android.phoenix.views;

import com.velvotro.android.pfwfantasylite.R;

/**
 * Layouts of the tab bars by tab level: 0 for the home tabs, 1 for sub tabs.
 */
public class PMViewConfig {
	public static final int[] TAB_LAYOUTS = { R.layout.tab_layout_home, R.layout.tab_layout_sub };
	public static final int[] TAB_WIDGETS = { R.layout.tab_button_home, R.layout.tab_button_sub };
}
