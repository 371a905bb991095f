/*
 * Builds a section's screen from stored data: editorial items through PolarEditorialEngine, tweets
 * through PMTwitterDatabase, container sections from their children, and link sections as a
 * WebView. Each builder but the link one returns null when nothing is stored for the section.
 * withAds places the content between the two ad views and refreshes the ads.
 */
package com.velvotro.android.phoenix.views.utility;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.editorial.adapters.EditorialCursorAdapter;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.views.PMSectionHeader;
import com.velvotro.android.phoenix.views.PMTabButtonBar;
import com.velvotro.android.phoenix.views.PMViewMoreFooter;

import java.util.List;

/**
 * Builds the view of a section from what is stored for it, by its driver type. Each view but the
 * sub tabs has the section's ad boxes above and below its content.
 */
public class PMViewBuilder {

	private static View withAds(PMActivity activity, PMSection section, View content) {
		LinearLayout view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(section.getAdView(PMConfigConstants.adLocations.TOP));
		// A height of 0 with weight 1 lets the content take all the space left between the two ad
		// views.
		view.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		view.addView(section.getAdView(PMConfigConstants.adLocations.BOTTOM));
		// Refreshed only after both ad views are in the layout.
		section.refreshAds();
		return view;
	}

	private static EditorialCursorAdapter editorialAdapter(Context context, PMSection section) {
		Cursor items = PolarEditorialEngine.getInstance().getSectionItems(section.getHref());
		// A null cursor means the section has no stored items, and the builders treat that as no
		// view.
		return items == null ? null : new EditorialCursorAdapter(context, items, section.getDriver());
	}

	private static ListAdapter twitterAdapter(Context context, PMSection section) {
		Cursor tweets = PMTwitterDatabase.getInstance().getTweets(section.getId());
		if (tweets == null)
			return null;
		// The column order matches the view order: author goes into title, text into summary, and
		// created into date.
		return new SimpleCursorAdapter(context, R.layout.editorial_list_item, tweets,
				new String[] { "author", "text", "created" }, new int[] { R.id.title, R.id.summary, R.id.date });
	}

	/**
	 * The section's items, the first itemsOnCover of them, with a footer that shows the rest.
	 */
	public static View buildEditorialSectionView(boolean refresh, PMActivity activity, PMSection section) {
		EditorialCursorAdapter adapter = editorialAdapter(activity, section);
		if (adapter == null)
			return null;
		ListView list = new ListView(activity);
		// For example, with 15 stored items and itemsOnCover 10 the footer is added; with exactly
		// 10 it is not.
		if (adapter.getAllCount() > section.getDriver().getItemsOnCover())
			list.addFooterView(new PMViewMoreFooter(activity, adapter, section));
		// Set after the footer is added, because older ListView versions require footers before
		// the adapter.
		list.setAdapter(adapter);
		return withAds(activity, section, list);
	}

	/**
	 * Sub tabs of the children for the "tabs" layout; else each child's header over its items.
	 */
	public static View buildContainerSectionView(boolean refresh, PMActivity activity, PMSection section) {
		List<PMSection> children = section.getChildren();
		// With no children nothing is built, not even the ad views.
		if (children.isEmpty())
			return null;
		if ("tabs".equals(section.getDriver().getLayout())) {
			// Level 1 picks the sub-tab layouts from PMViewConfig, and this branch returns the bar
			// without ads.
			PMTabButtonBar subTabs = new PMTabButtonBar(activity, 1, children);
			subTabs.selectTab(0);
			return subTabs;
		}
		LinearLayout rows = new LinearLayout(activity);
		rows.setOrientation(LinearLayout.VERTICAL);
		for (PMSection child : children) {
			rows.addView(new PMSectionHeader(activity, child));
			// Twitter children read tweets, and every other driver type reads editorial items.
			ListAdapter adapter = PMConfigConstants.driverTypes.TWITTER_DRIVER.equals(child.getDriver().getType())
					? twitterAdapter(activity, child) : editorialAdapter(activity, child);
			// Each row view is built once from the adapter and added to the column, so the whole
			// column scrolls inside the one ScrollView; a null adapter adds nothing under the
			// header.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				rows.addView(adapter.getView(i, null, rows));
		}
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(rows);
		return withAds(activity, section, scroll);
	}

	/**
	 * The section's tweets: author, text and time.
	 */
	public static View buildTwitterSectionView(boolean refresh, PMActivity activity, PMSection section) {
		ListAdapter adapter = twitterAdapter(activity, section);
		if (adapter == null)
			return null;
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		return withAds(activity, section, list);
	}

	/**
	 * The driver's url in a WebView.
	 */
	public static View buildLinkSectionView(PMActivity activity, PMSection section) {
		WebView web = new WebView(activity);
		// Loads the driver's url with no stored data, so this builder never returns null.
		web.loadUrl(section.getDriver().getUrl());
		return withAds(activity, section, web);
	}
}
