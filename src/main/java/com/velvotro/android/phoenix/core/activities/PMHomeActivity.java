/*
 * Home screen that builds a tab bar over the cached root sections, opens the first tab, and
 * refreshes the current section or the ads on demand.
 */
package com.velvotro.android.phoenix.core.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.models.PMSectionCache;
import com.velvotro.android.phoenix.views.PMTabButtonBar;

/**
 * The home screen: one tab per root section, the first selected, and a refresh control.
 */
public class PMHomeActivity extends PMActivity {
	/** Start of the running analytics period, ended by a manual refresh. */
	public static long _analyticsStartTime;

	private PMTabButtonBar _tabBar;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.home_screen);
		// Reset on every creation, so a recreated activity starts a new analytics period.
		_analyticsStartTime = System.currentTimeMillis();

		// getRootSections gives null when the cache has no roots, and that value is passed to the
		// tab bar as is.
		_tabBar = new PMTabButtonBar(this, 0, PMSectionCache.getInstance().getRootSections());
		((FrameLayout) findViewById(R.id.home_content)).addView(_tabBar);
		_tabBar.selectTab(0);

		findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_tabBar.refreshCurrentSection(true);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Ads are reread each time the screen comes back to the front.
		_tabBar.refreshAds();
	}
}
